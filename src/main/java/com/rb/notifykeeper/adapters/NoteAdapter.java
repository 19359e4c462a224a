/*
 * Binds Realm-backed Note records to card rows of a RecyclerView, tinting the sticky and undying
 * icons by each note's flags and the card background by a list of selected note ids. Filtering
 * goes through a Filter whose background step does nothing; on publish, filterResults lowercases
 * and trims the text, asks DBHelper for a fresh result set and passes it to updateData. The notes
 * field and the base collection are replaced together, and item ids are note ids with stable ids
 * on, so selection and row animations follow the note rather than its position.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.model.Note;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RealmRecyclerViewAdapter<Note, NoteAdapter.NoteViewHolder> implements Filterable {

	private String tag = this.getClass().getSimpleName();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
	private List<Long> selectedIds = new ArrayList<>();
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private OrderedRealmCollection<Note> notes;
	private Context context;
	private Boolean clickable;

	public NoteAdapter(OrderedRealmCollection<Note> notes, Context context, Boolean clickable) {
		// Passing true lets the base adapter redraw rows by itself when the Realm collection
		// changes.
		super(notes, true);
		this.notes = notes;
		this.context = context;
		this.clickable = clickable;
		// Stable ids rely on getItemId returning the note id, so each id must be unique within the
		// collection.
		this.setHasStableIds(true);
	}

	public void filterResults(String text) {

		// A null query becomes empty; any other is normalised, so "  Mail " is sent as "mail".
		if (text == null) {
			text = "";
		} else {
			text = text.toLowerCase().trim();
		}
		// The field must be replaced as well as the base data, because getItemCount and getItem
		// read this field rather than the base collection.
		notes = DBHelper.getAllNotesAsync(text, -1, false);
		updateData(notes);
	}

	@Override
	public Filter getFilter() {
		return new NoteFilter(this);
	}

	@Override
	public int getItemCount() {
		// A null collection shows zero rows.
		return notes == null ? 0 : notes.size();
	}

	@Override
	public long getItemId(int index) {
		return notes.get(index).getNoteId();
	}

	public List<Long> getSelectedIds() {
		return selectedIds;
	}

	public String getTAG() {
		return tag;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to it show up on the next bind; only
	 * the one row at position is redrawn.
	 */
	public void setSelectedIds(List<Long> selectedIds, int position) {
		this.selectedIds = selectedIds;
		notifyItemChanged(position);
	}

	@Override
	public Note getItem(int index) {
		// Gives null for an empty collection or an index at or past the end, and onBindViewHolder
		// then leaves that row unchanged.
		if (notes.iterator().hasNext() && index < notes.size())
			return notes.get(index);
		else return null;
	}

	@Override
	public void onBindViewHolder(final NoteViewHolder holder, int position) {

		Note note = getItem(position);
		if (note != null) {

			holder.titleView.setText(note.getTitle());
			// Every occurrence of the title is cut from the body; title "Hi" and text "Hi there"
			// give "there", and a body that is empty after trimming hides the text view.
			String text = note.getText().replace(note.getTitle(), "");
			text = text.trim();
			if (!text.isEmpty()) {
				holder.textView.setText(text);
				holder.textView.setVisibility(View.VISIBLE);
			} else {
				holder.textView.setVisibility(View.GONE);
			}
			holder.timeView.setText(Utils.sdfTimeDate.format(note.getPostTime()));
			// colorIcon marks a set flag and colorSecondIcon a cleared one; both branches set a
			// colour so a recycled row never keeps the previous note's tint.
			if (note.getOngoing()) {
				holder.ongoingButton.setColorFilter(ContextCompat.getColor(context, R.color.colorIcon), PorterDuff.Mode.SRC_IN );
			} else {
				holder.ongoingButton.setColorFilter(ContextCompat.getColor(context, R.color.colorSecondIcon), PorterDuff.Mode.SRC_IN );
			}
			if (note.getUndead()) {
				holder.undeadButton.setColorFilter(ContextCompat.getColor(context, R.color.colorIcon), PorterDuff.Mode.SRC_IN );
			} else {
				holder.undeadButton.setColorFilter(ContextCompat.getColor(context, R.color.colorSecondIcon), PorterDuff.Mode.SRC_IN );
			}
			// Selection is checked by note id, so the highlight stays on the right note after the
			// list is reordered.
			if (selectedIds.contains(note.getNoteId())) {
				holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewSelected));
			} else {
				holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewBackground));
			}
			if (clickable) {
				holder.cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
			}
			TooltipCompat.setTooltipText(holder.ongoingButton, context.getString(R.string.sticky));
			TooltipCompat.setTooltipText(holder.undeadButton, context.getString(R.string.undying));

		}
	}

	@Override
	public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
		return new NoteViewHolder(itemView);
	}

	public void setSelectedIds(List<Long> selectedIds) {
		this.selectedIds = selectedIds;
		notifyDataSetChanged();
	}

	/**
	 * Does no work off the main thread; all querying happens in publishResults on the UI thread.
	 */
	private class NoteFilter extends Filter {

		private final NoteAdapter adapter;

		private NoteFilter(NoteAdapter adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			adapter.filterResults(constraint.toString());
			// Redraws every row after the data swap.
			notifyDataSetChanged();
		}

	}

	/**
	 * Looks up the row's child views once, so binding does not search the layout again.
	 */
	class NoteViewHolder extends RecyclerView.ViewHolder {

		private TextView titleView;
		private TextView textView;
		private TextView timeView;
		private ImageButton ongoingButton;
		private ImageButton undeadButton;
		private CardView cardView;

		public NoteViewHolder(View itemView) {
			super(itemView);

			titleView = itemView.findViewById(R.id.title_text_view);
			textView = itemView.findViewById(R.id.text_text_view);
			timeView = itemView.findViewById(R.id.when_text_view);
			ongoingButton = itemView.findViewById(R.id.button_ongoing);
			undeadButton = itemView.findViewById(R.id.button_undead);
			cardView = itemView.findViewById(R.id.cardViewNote);
		}
	}

}
