/*
 * Shows notification images in a RecyclerView from a map of notification id to image path, where
 * position n is the nth key and the nth path in the map's iteration order. Each bind looks up the
 * notification through DBHelper, attaches a Realm change listener once per id that finds the id's
 * current position and refreshes that row, loads the image, and marks selection with a tint and a
 * check icon and favourites with a star. The caller owns the selection list through
 * setSelectedIds, and remove deletes an id from the map and notifies the position the caller
 * gives.
 */
package com.rb.notifykeeper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.libs.ImageHelper;
import com.rb.notifykeeper.libs.MyImageView;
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

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    /**
     * The constructor replaces this map with the caller's, and that map's iteration order fixes
     * every position.
     */
    private Map<Long, String> imagePaths = new LinkedHashMap<>();
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Ids that already have a change listener; this set is never cleared, so a listener is added
     * at most once per id for the life of the adapter.
     */
    private Set<Long> watchedIds = new HashSet<>();

    private boolean clickable;

    private Boolean loadFullSize;

    public GalleryAdapter(Map<Long, String> imagePaths, boolean loadFullSize, boolean clickable) {
        this.loadFullSize = loadFullSize;
        this.imagePaths = imagePaths;
        this.clickable = clickable;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        try {
            Context context = holder.itemView.getContext();

            // Copies the keys to a list on every bind to turn a position into an id; the copy
            // throws ConcurrentModificationException if the map changes during iteration, which
            // the outer catch handles.
            final Notifi notifi = DBHelper.getNotifiById(new ArrayList<>(imagePaths.keySet()).get(position));

            if (notifi != null) {
                // A listener is added at the notification's first bind and refreshes the row that
                // holds it whenever it changes, such as a favourite toggle.
                final Long notifiID = notifi.getNotifiID();
                // Set.add returns false for an id already present, so binding the same
                // notification again adds no second listener.
                if (watchedIds.add(notifiID)) {
                    notifi.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
                        @Override
                        public void onChange(RealmModel realmModel, @Nullable ObjectChangeSet changeSet) {
                            // The map is only changed on this (the main) thread.
                            int current = new ArrayList<>(imagePaths.keySet()).indexOf(notifiID);
                            // The index is looked up again at change time because removals shift
                            // positions; -1 means the id has left the map, so nothing is
                            // refreshed.
                            if (current != -1) {
                                notifyItemChanged(current);
                            }
                        }
                    });
                }

                ArrayList<String> values = new ArrayList<>(imagePaths.values());

                // The paths are read in the same order as the keys, so the value at this position
                // belongs to this notification; the size check guards against a map that shrank.
                if (values.size() > position) {
                    ImageHelper.loadImageAsync(context, values.get(position), holder.image, loadFullSize);
                }

                // Selection is matched by notification id rather than by position, so it stays
                // correct after removals shift the rows.
                if (selectedIds.contains(notifi.getNotifiID())) {
                    holder.image.setColorFilter(ContextCompat.getColor(context, R.color.imageSelected));
                    holder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.image.setColorFilter(ContextCompat.getColor(context, R.color.transperent));
                    holder.checkIcon.setVisibility(View.GONE);
                }

                if (notifi.isInFavorites()) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.GONE);
                }

                if (clickable) {
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            } else {
                // A notification no longer stored leaves an empty, unmarked tile.
                Glide.with(context).clear(holder.image);
                holder.image.setColorFilter(ContextCompat.getColor(context, R.color.transperent));
                holder.checkIcon.setVisibility(View.GONE);
                holder.favoriteIcon.setVisibility(View.GONE);
            }
        } catch (ConcurrentModificationException e) {
            // The exception is only printed; the row keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private MyImageView image;
        private ImageView favoriteIcon, checkIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            favoriteIcon = itemView.findViewById(R.id.inFavorites);
            checkIcon = itemView.findViewById(R.id.check);
        }

    }

    @Override
    public long getItemId(int position) {
        // Stays -1 when copying the keys fails.
        long id = -1;
        try {
            id = new ArrayList<>(imagePaths.keySet()).get(position);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return id;
    }

    public void remove(Long id, int position) {
        // The caller must pass the position the id held; later entries then move up one, so
        // removing the third of five ids (position 2) makes the old position 3 become 2.
        imagePaths.remove(id);
        notifyItemRemoved(position);
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        // The list is kept by reference, so later changes the caller makes to it show at the next
        // bind; this overload refreshes every row.
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    public void setSelectedIds(List<Long> selectedIds, int position) {
        this.selectedIds = selectedIds;
        // Refreshes only the given row, which is enough when a single item's selection changed.
        notifyItemChanged(position);
    }
}
