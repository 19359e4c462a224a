/*
 * Renders a list of MSettings entries as four row kinds picked by each entry's type string: items
 * with a title, subtitle, icon, switch and blocker overlay, category headers, info lines and image
 * rows. A title, subtitle or icon is first looked up with Utils.getResId against R.string or
 * R.drawable, and when that gives -1 the raw text is used instead. getItemViewType maps the type
 * string to codes 1 to 4, and both onCreateViewHolder and onBindViewHolder switch on those same
 * codes, so the holder cast in bind always matches the inflated layout. setSettings only swaps the
 * list, so the caller must notify the adapter afterwards.
 */
package com.rb.notifykeeper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.model.menu.MSettings;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

	private String tag = getClass().getSimpleName();
	private boolean rightAligned;
	private List<MSettings> settings;

	public SettingsAdapter(List<MSettings> settings, boolean rightAligned) {
		this.settings = settings;
		this.rightAligned = rightAligned;
	}

	@Override
	public int getItemCount() {
		return settings.size();
	}

	@Override
	public long getItemId(int index) {
		// Setting ids come from their layout ids.
		return settings.get(index).getLayoutId();
	}

	/**
	 * Return the view type of the item at <code>position</code> for the purposes
	 * of view recycling.
	 *
	 * <p>The default implementation of this method returns 0, making the assumption of
	 * a single view type for the adapter. Unlike ListView adapters, types need not
	 * be contiguous. Consider using id resources to uniquely identify item view types.
	 *
	 * @param position position to query
	 * @return integer value identifying the type of the view needed to represent the item at
	 * <code>position</code>. Type codes need not be contiguous.
	 */
	@Override
	public int getItemViewType(int position) {
		String type = settings.get(position).getType();
		// "item" and any unknown type both map to 1; the type must not be null, because a switch
		// on a null string throws.
		switch (type) {
			case "info":
				return 3;
			case "category":
				return 2;
			case "image":
				return 4;
			case "item":
			default:
				return 1;
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		Context context = holder.itemView.getContext();
		MSettings setting = settings.get(position);
		int type = getItemViewType(position);
		switch (type) {
			case 4:
				ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
				// A name that matches a drawable wins, an empty name shows ic_blank, and any other
				// text is parsed as a numeric resource id, which throws for non-numeric text.
				if (Utils.getResId(setting.getIcon(), R.drawable.class) != (-1)) {
					imageViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(Utils.getResId(setting.getIcon(), R.drawable.class)));
				} else if (setting.getIcon().isEmpty()) {
					imageViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_blank));
				} else {
					imageViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(Integer.parseInt(setting.getIcon())));
				}
				break;
			case 3:
				InfoViewHolder infoViewHolder = (InfoViewHolder) holder;
				// Info and category rows show only a title, resolved as a string resource name or
				// else shown as written.
				if (Utils.getResId(setting.getTitle(), R.string.class) != -1) {
					infoViewHolder.titleView.setText(Utils.getResId(setting.getTitle(), R.string.class));
				} else {
					infoViewHolder.titleView.setText(setting.getTitle());
				}
				break;
			case 2:
				CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
				if (Utils.getResId(setting.getTitle(), R.string.class) != -1) {
					viewHolder.titleView.setText(Utils.getResId(setting.getTitle(), R.string.class));
				} else {
					viewHolder.titleView.setText(setting.getTitle());
				}
				break;
			case 1:
				ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
				if (Utils.getResId(setting.getTitle(), R.string.class) != -1) {
					itemViewHolder.titleView.setText(Utils.getResId(setting.getTitle(), R.string.class));
				} else {
					itemViewHolder.titleView.setText(setting.getTitle());
				}
				// An empty literal subtitle hides the view; any other subtitle shows it.
				if (Utils.getResId(setting.getSubtitle(), R.string.class) != -1) {
					itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
					itemViewHolder.subtitleView.setText(Utils.getResId(setting.getSubtitle(), R.string.class));
				} else {
					if (setting.getSubtitle().isEmpty()) {
						itemViewHolder.subtitleView.setVisibility(View.GONE);
					} else {
						itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
						itemViewHolder.subtitleView.setText(setting.getSubtitle());
					}
				}
				// An empty icon name, or one that names no drawable, ends up showing ic_blank.
				if (!(setting.getIcon().isEmpty())) {
					if (Utils.getResId(setting.getIcon(), R.drawable.class) != -1) {
						itemViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(Utils.getResId(setting.getIcon(), R.drawable.class)));
					} else {
						itemViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_blank));
					}
				} else {
					if (setting.getIcon().isEmpty()) {
						itemViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_blank));
					} else {
						itemViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(Integer.parseInt(setting.getIcon())));
					}
					itemViewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_blank));
				}
				// Only text that Boolean.parseBoolean reads as true (for example "true" or "TRUE")
				// shows the switch; empty or other text hides it.
				if (!setting.getSwitchExist().isEmpty()) {
					if (Boolean.parseBoolean(setting.getSwitchExist())) {
						itemViewHolder.toggle.setVisibility(View.VISIBLE);
					} else {
						itemViewHolder.toggle.setVisibility(View.GONE);
					}
				} else {
					itemViewHolder.toggle.setVisibility(View.GONE);
				}
				// The checked state is set even when the switch is hidden, so a recycled row never
				// keeps another setting's state.
				if (setting.getSwitchOn()) {
					itemViewHolder.toggle.setChecked(true);
				} else {
					itemViewHolder.toggle.setChecked(false);
				}
				// The blocker frame is shown over rows whose setting is blocked.
				if (setting.getBlocked()) {
					itemViewHolder.blocker.setVisibility(View.VISIBLE);
				} else {
					itemViewHolder.blocker.setVisibility(View.GONE);
				}

				break;
		}

	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v;
		// Uses the same codes as getItemViewType; item rows use the right-aligned layout when the
		// adapter was built with rightAligned.
		switch (viewType) {
			case 4:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_image, parent, false);
				return new ImageViewHolder(v);
			case 3:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_info, parent, false);
				return new InfoViewHolder(v);
			case 2:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_category, parent, false);
				return new CategoryViewHolder(v);
			case 1:
			default:
				if (rightAligned) {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_right, parent, false);
					return new ItemViewHolder(v);
				} else {
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false);
					return new ItemViewHolder(v);
				}
		}
	}

	/**
	 * Does not notify the adapter, so the visible rows change only after the caller calls a notify
	 * method.
	 */
	public void setSettings(List<MSettings> settings) {
		this.settings = settings;
	}


	/**
	 * Holds the views of an item row; the blocker frame is shown or hidden during binding.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder{

		private TextView titleView;
		private TextView subtitleView;
		private ImageView iconView;
		private Switch toggle;
		private FrameLayout blocker;

		ItemViewHolder(@NonNull View itemView){
			super(itemView);

			titleView = itemView.findViewById(R.id.title_text_view);
			subtitleView = itemView.findViewById(R.id.subtitle_text_view);
			iconView = itemView.findViewById(R.id.icon);
			toggle = itemView.findViewById(R.id.aSwitch);
			blocker = itemView.findViewById(R.id.blocker);
		}
	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder{

		private TextView titleView;

		CategoryViewHolder(@NonNull View itemView){
			super(itemView);

			titleView = itemView.findViewById(R.id.title_text_view);
		}
	}

	public static class InfoViewHolder extends RecyclerView.ViewHolder{

		private TextView titleView;

		InfoViewHolder(@NonNull View itemView){
			super(itemView);

			titleView = itemView.findViewById(R.id.title_text_view);
		}
	}

	public static class ImageViewHolder extends RecyclerView.ViewHolder{

		private ImageView iconView;

		ImageViewHolder(@NonNull View itemView){
			super(itemView);
			iconView = itemView.findViewById(R.id.icon);
		}
	}
}
