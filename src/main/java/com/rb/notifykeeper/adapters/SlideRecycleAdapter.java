/*
 * Shows images from an id-to-path map in a RecyclerView, and an adapter position indexes the map's
 * iteration order for both keys and paths. Each bind looks up the Notifi stored under the key at
 * that position, loads the matching path through ImageHelper, and tints the view when the id is in
 * the selection list. A Realm change listener is attached once per id, tracked in watchedIds, and
 * rebinds whichever position holds that id when the object changes. remove and both setSelectedIds
 * overloads change the shared map or selection and then post the matching notify call.
 */
package com.rb.notifykeeper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.libs.ImageHelper;
import com.rb.notifykeeper.model.Notifi;

import io.realm.ObjectChangeSet;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class SlideRecycleAdapter extends RecyclerView.Adapter<SlideRecycleAdapter.ViewHolder> {

    /**
     * When true, each bind installs a click listener on the image view.
     */
    private boolean clickable;
    /**
     * Passed unchanged to ImageHelper.loadImageAsync on every bind.
     */
    private Boolean fullSize;
    /**
     * The constructor replaces this initial map with the caller's instance by reference, so
     * changes the caller makes to it are seen here too.
     */
    private Map<Long, String> pathsById = new LinkedHashMap<>();
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Ids that already have a change listener, so rebinding the same id adds no second listener.
     */
    private Set<Long> watchedIds = new HashSet<>();

    public SlideRecycleAdapter(Map<Long, String> pathsById, boolean fullSize, boolean clickable) {

        this.fullSize = fullSize;
        this.pathsById = pathsById;
        this.clickable = clickable;
    }

    public int getItemCount() {

        return pathsById.size();
    }

    /**
     * Copies the keys on each call, so the cost grows with map size; with keys {7, 3, 9}, position
     * 2 gives 9. Returns -1 if the map changes during the copy.
     */
    @Override
    public long getItemId(int position) {

        long id = -1;
        try {
            id = new ArrayList<>(pathsById.keySet()).get(position);
        } catch (ConcurrentModificationException e) {

            e.printStackTrace();

        }
        return id;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Removes by key and notifies the position the caller passes, which has to be the slot the id
     * held before removal for the following rows to shift correctly.
     */
    public void remove(Long id, int adapterPosition) {

        pathsById.remove(id);
        notifyItemRemoved(adapterPosition);

    }

    /**
     * Replaces the selection by reference and rebinds only this position, so other rows keep their
     * old tint until they are next bound.
     */
    public void setSelectedIds(List<Long> ids, int position) {

        this.selectedIds = ids;
        notifyItemChanged(position);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        try {

            final Context context = holder.photoView.getContext();

            // The key at this position in iteration order. If no stored Notifi exists, the
            // holder is cleared of its previous image and tint.
            Notifi notifi = DBHelper.getNotifiById(new ArrayList<>(pathsById.keySet()).get(position));

            if (notifi != null) {
                // Added at the object's first bind; any change to it rebinds the position that
                // holds it then.
                final Long notifiID = notifi.getNotifiID();
                if (watchedIds.add(notifiID)) {
                    notifi.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
                        @Override
                        public void onChange(RealmModel model, @Nullable ObjectChangeSet changeSet) {
                            // The map is only changed on this (the main) thread.
                            int current = new ArrayList<>(pathsById.keySet()).indexOf(notifiID);
                            if (current != -1) {
                                notifyItemChanged(current);
                            }
                        }
                    });
                }

                // Values come out in the same order as the keys, so listPath.get(position) is the
                // path for the key looked up above; the size check skips loading if the map has
                // shrunk.
                ArrayList<String> listPath = new ArrayList<>(pathsById.values());

                if (listPath.size() > position)
                    ImageHelper.loadImageAsync(context, listPath.get(position), holder.photoView, fullSize);

                if (selectedIds.contains(notifi.getNotifiID())) {
                    holder.photoView.setColorFilter(ContextCompat.getColor(context, R.color.imageSelected));
                } else {
                    holder.photoView.setColorFilter(ContextCompat.getColor(context, R.color.transperent));
                }
            } else {
                // Clearing the Glide request keeps a recycled holder from showing the image of the
                // item it held before.
                Glide.with(context).clear(holder.photoView);
                holder.photoView.setColorFilter(ContextCompat.getColor(context, R.color.transperent));
            }

        } catch (ConcurrentModificationException e) {
            // A change to the map during the copies abandons the rest of this bind, leaving the
            // image and tint as they were.
            e.printStackTrace();
        }

        if (clickable)
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.slideimage_item, parent, false);

        return new ViewHolder(inflatedView);
    }

    /**
     * Replaces the selection and rebinds every row, unlike the positional overload.
     */
    public void setSelectedIds(List<Long> ids) {

        this.selectedIds = ids;
        this.notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private PhotoView photoView;

        public ViewHolder(View itemView) {

            super(itemView);

            photoView = itemView.findViewById(R.id.photoView);
        }
    }

}
