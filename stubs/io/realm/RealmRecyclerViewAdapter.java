// Stand-in for io.realm.RealmRecyclerViewAdapter (Realm's android-adapters): a RecyclerView
// adapter over an OrderedRealmCollection. With autoUpdate, while attached to a RecyclerView, it
// redraws whenever its RealmResults change.
package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    @Nullable
    private OrderedRealmCollection<T> adapterData;
    /**
     * Every change redraws the whole list here, while the library adapter passes the changed
     * ranges of each commit to the notifyItemRange calls.
     */
    private final RealmChangeListener<RealmResults<T>> listener = results -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }

    private void listen(OrderedRealmCollection<T> data, boolean on) {
        // Only RealmResults get a listener here, while the library adapter also listens to a
        // RealmList.
        if (!(data instanceof RealmResults)) return;
        if (on) ((RealmResults<T>) data).addChangeListener(listener);
        else ((RealmResults<T>) data).removeChangeListener(listener);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate && isDataValid()) listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (autoUpdate && isDataValid()) listen(adapterData, false);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    @Nullable
    public T getItem(int index) {
        return isDataValid() ? adapterData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    /** Replaces the data (moving the change listener to it) and redraws. */
    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        if (autoUpdate) {
            if (isDataValid()) listen(adapterData, false);
            if (data != null) listen(data, true);
        }
        this.adapterData = data;
        notifyDataSetChanged();
    }
}
