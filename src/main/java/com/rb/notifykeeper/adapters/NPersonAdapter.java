/*
 * Shows stored person records in a RecyclerView backed by a live Realm collection, one row per
 * person with name, key and icon. Rows use person ids as stable ids, so Realm-driven refreshes
 * match rows to persons. Binding falls back to a platform icon when the stored bytes don't decode.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.model.NPerson;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class NPersonAdapter extends RealmRecyclerViewAdapter<NPerson, RecyclerView.ViewHolder> {
    private String tag = getClass().getSimpleName();
    private OrderedRealmCollection<NPerson> persons;

    public NPersonAdapter(OrderedRealmCollection<NPerson> data) {
        // True makes Realm changes refresh the adapter.
        super(data, true);
        this.persons = data;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null, no longer valid or empty collection.
        return persons == null || !persons.isValid() || persons.isEmpty() ? 0 : persons.size();
    }

    @Override
    public long getItemId(int index) {
        return persons.get(index).getPersonID();
    }

    @Override
    public NPerson getItem(int index) {
        // Returns null when the collection has no elements or the index is at or past its end, and
        // the bind then does nothing.
        return persons.iterator().hasNext() && index < persons.size() ? persons.get(index) : null;
    }

    class PersonViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView keyText;
        private ImageView icon;

        @SuppressLint("ClickableViewAccessibility")
        public PersonViewHolder(@NonNull View v) {
            super(v);

            nameText = v.findViewById(R.id.text_text_view);
            keyText = v.findViewById(R.id.text_view_sub_text);
            icon = v.findViewById(R.id.personIcon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        @SuppressLint("InflateParams")
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.person_item, parent, false);
        return new PersonViewHolder(v);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Drops any long-click listener before the holder returns to the pool.
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    public String getTAG() {
        return tag;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final NPerson item = getItem(position);

        if (item != null) {
            final PersonViewHolder personHolder = (PersonViewHolder) holder;

            personHolder.nameText.setText(item.getName());
            personHolder.keyText.setText(item.getKey());
            Bitmap icon = Utils.bytes2Bitmap(item.getIcon());

            // The stored icon is shown when its bytes decode to a bitmap, else the layout's default.
            if (icon != null) {
                personHolder.icon.setImageBitmap(icon);
            } else {
                personHolder.icon.setImageResource(android.R.drawable.ic_menu_myplaces);
            }
        }
    }
}
