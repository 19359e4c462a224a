/*
 * Lists app filter entries stored in Realm, one card per app with its name, an optional package
 * name, its icon, a filter checkbox and three switches for notifications, widget and CSB. A switch
 * is enabled only when the entry is filtered (CSB also needs the CSB setting), and an overlay
 * blocker is shown over each disabled switch. Tapping a card expands or collapses the switch area
 * and rotates its arrow. Search goes through getFilter: publishResults calls filterResults, which
 * queries DBHelper again, for every entry when the text is empty or by text otherwise, and
 * replaces both the local items and the base adapter's data. Settings read once in the constructor
 * decide whether the package name shows, which effects flag is passed to the icon loader, and
 * whether CSB can be switched.
 */
package com.rb.notifykeeper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.libs.ImageHelper;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Settings;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.List;

public class FilteredAppPackageAdapter extends RealmRecyclerViewAdapter<FilteredAppPackage, FilteredAppPackageAdapter.FilteredAppPackageViewHolder> implements Filterable {
    private String tag = getClass().getSimpleName();
    /**
     * Kept apart from the base adapter's data so getItem and getItemCount read it; filterResults
     * replaces both together.
     */
    private OrderedRealmCollection<FilteredAppPackage> items;
    private Realm realm;
    private Settings settings;

    private int sortMode;
    private boolean includeHidden;
    /**
     * Chooses between the full-info and the short DBHelper queries, both for the unfiltered list
     * and for text search.
     */
    private boolean fullList;

    public FilteredAppPackageAdapter(OrderedRealmCollection<FilteredAppPackage> data, boolean fullList, int sortMode, boolean includeHidden) {
        // The second argument turns on Realm auto-update, so the base adapter listens to the
        // collection and notifies the RecyclerView when it changes.
        super(data, true);

        this.items = data;
        this.fullList = fullList;
        this.sortMode = sortMode;
        this.includeHidden = includeHidden;

        // The Realm instance is held in this field and the settings are read from it only once,
        // here; every later bind uses this same settings object.
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);

        // Stable ids come from getItemId, which returns each entry's FilteredAppPackageID, so
        // those ids must be unique within the list.
        setHasStableIds(true);
    }

    @Nullable
    @Override
    public FilteredAppPackage getItem(int index) {
        // Returns null when the collection is empty or the index is at or past its end, for
        // example after a new query returned fewer rows; the bind step then sets nothing on that
        // row.
        if (items.iterator().hasNext() && index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public FilteredAppPackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_item, parent, false);
        return new FilteredAppPackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FilteredAppPackageViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        final FilteredAppPackage item = getItem(position);


        if (item != null) {
            // The package-name line is shown or hidden on every bind, so recycled rows follow the
            // setting.
            if (settings.isShowPackageName()) {
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            holder.title.setText(item.getAppName());                                                    // App name
            if (item.getPackageName() != null) {
                holder.subtitle.setText(item.getPackageName());                                         // Package name
            } else {
                holder.subtitle.setText("");
            }

            if (item.getAppIcon() != null) {
                // The fourth argument is the effects setting; when the app has no icon, nothing is
                // loaded here.
                ImageHelper.loadImageAsync(context, item.getAppIcon(), holder.appIcon, settings.isEffectsOn());
            }

            // A filtered entry hides the notification and widget blockers and enables those
            // switches with the stored values; the CSB switch is enabled only when CSB is also on
            // in the settings, and otherwise stays disabled under its blocker.
            if (item.isFiltered()) {
                holder.notifBlocker.setVisibility(View.GONE);                                           // unblock notification switch

                holder.widgetBlocker.setVisibility(View.GONE);                                          // unblock widget switch
                holder.filterCheckBox.setChecked(true);                                                 // select checkBox

                holder.notifSwitch.setChecked(item.isFilteredShowInNotif());
                holder.notifSwitch.setEnabled(true);

                holder.widgetSwitch.setChecked(item.isFilteredShowInWidget());
                holder.widgetSwitch.setEnabled(true);

                if (settings.isCsbEnabled()) {
                    holder.csbBlocker.setVisibility(View.GONE);
                    holder.csbSwitch.setChecked(item.isFilteredCSB());
                    holder.csbSwitch.setEnabled(true);
                } else {
                    holder.csbBlocker.setVisibility(View.VISIBLE);
                    holder.csbSwitch.setChecked(item.isFilteredCSB());
                    holder.csbSwitch.setEnabled(false);
                }
            } else {
                // An unfiltered entry shows every blocker and disables every switch, but the
                // switches still show the stored values, so they reappear unchanged once the entry
                // is filtered again.
                holder.notifBlocker.setVisibility(View.VISIBLE);                                        // block notification switch

                holder.widgetBlocker.setVisibility(View.VISIBLE);                                       // block widget switch
                holder.csbBlocker.setVisibility(View.VISIBLE);
                holder.filterCheckBox.setChecked(false);                                                // deselect checkBox

                holder.notifSwitch.setChecked(item.isFilteredShowInNotif());
                holder.notifSwitch.setEnabled(false);

                holder.csbSwitch.setChecked(item.isFilteredCSB());
                holder.csbSwitch.setEnabled(false);

                holder.widgetSwitch.setChecked(item.isFilteredShowInWidget());
                holder.widgetSwitch.setEnabled(false);
            }

            // The expanded state lives only in the views, not in the entry, so a recycled holder
            // keeps whichever state it was last left in; the listener is replaced on each bind.
            holder.baseCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.switchLayout.getVisibility() == View.VISIBLE) {                          // if layout is visible
                        holder.switchLayout.setVisibility(View.GONE);
                        // 0 degrees marks the collapsed arrow and 180 the expanded one, each
                        // animated over 300 ms.
                        holder.expandIcon.animate().rotation(0).setDuration(300);
                    } else {                                                                            // if layout is closed
                        holder.switchLayout.setVisibility(View.VISIBLE);
                        holder.expandIcon.animate().rotation(180).setDuration(300);                     // Change icon state
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null collection counts as an empty list, not as an error.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int index) {
        //noinspection ConstantConditions
        return items.get(index).getFilteredAppPackageID();
    }

    /**
     * Returns the same collection object the adapter reads from, so it reflects the latest
     * filterResults call.
     */
    public List<FilteredAppPackage> getList() {
        return items;
    }

    public String getTAG() {
        return tag;
    }

    class FilteredAppPackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView subtitle;
        private ImageView appIcon;
        private ImageView expandIcon;
        private CheckBox filterCheckBox;
        private Switch notifSwitch, csbSwitch, widgetSwitch;

        private RelativeLayout mainLayout;
        private RelativeLayout switchLayout;
        private CardView baseCard;

        private FrameLayout csbBlocker;
        private FrameLayout notifBlocker;
        private FrameLayout widgetBlocker;

        public FilteredAppPackageViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title_text_viewF);
            subtitle = itemView.findViewById(R.id.text_text_viewF);
            appIcon = itemView.findViewById(R.id.small_icon_image_viewF);
            filterCheckBox = itemView.findViewById(R.id.checkBoxAppFilterF);
            csbSwitch = itemView.findViewById(R.id.switchAppFilterCSB);
            notifSwitch = itemView.findViewById(R.id.switchAppFilterNotif);
            widgetSwitch = itemView.findViewById(R.id.switchAppFilterWidget);
            mainLayout = itemView.findViewById(R.id.mainRelativeLayoutFilter);
            switchLayout = itemView.findViewById(R.id.relativeLayout_switchF);
            baseCard = itemView.findViewById(R.id.cardViewBaseGroupF);
            expandIcon = itemView.findViewById(R.id.expandF);
            csbBlocker = itemView.findViewById(R.id.csb_switch_blocker);
            notifBlocker = itemView.findViewById(R.id.show_in_notif_switch_blocker);
            widgetBlocker = itemView.findViewById(R.id.show_in_widget_switch_blocker);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    public void filterResults(String text) {
        // Lower-cases and trims the text, so null, "" and "   " all lead to the full list, while "
        // Mail " is searched as "mail".
        String newText = text == null ? null : text.toLowerCase().trim();

        if (newText == null || "".equals(newText)) {
            // Get all apps
            RealmResults<FilteredAppPackage> allFilteredAppPackages = null;
            if (fullList) {
                allFilteredAppPackages = DBHelper.getAllFilteredAppPackagesFullList(sortMode, includeHidden);                    // Get all apps list, full info
            } else {
                allFilteredAppPackages = DBHelper.getAllFilteredAppPackages(sortMode, includeHidden);                          // Not full info
            }
            // items is set before updateData so that, when the base adapter notifies, getItem and
            // getItemCount already use the new results.
            items = allFilteredAppPackages;
            updateData(allFilteredAppPackages);
        } else {
            // Filter apps
            RealmResults<FilteredAppPackage> foundedFilteredAppPackages = null;
            if (fullList) {
                // A text search ignores sortMode and includeHidden; only the empty-text branch
                // passes them.
                foundedFilteredAppPackages = DBHelper.getFilteredAppPackagesByTextFullList(newText);   // Get all apps list, full info
            } else {
                foundedFilteredAppPackages = DBHelper.getFilteredAppPackagesByText(newText);                 // Not full info
            }
            items = foundedFilteredAppPackages;
            updateData(foundedFilteredAppPackages);
        }
    }

    @Override
    public Filter getFilter() {
        return new FilteredAppPackageFilter(this);
    }

    private class FilteredAppPackageFilter extends Filter {

        private final FilteredAppPackageAdapter adapter;

        private FilteredAppPackageFilter(FilteredAppPackageAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        /**
         * No work is done in the background step: it returns empty results, and the real query
         * runs later in publishResults on the UI thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The constraint's text goes straight to filterResults; the results object from
            // performFiltering is not used.
            adapter.filterResults(constraint.toString());
            // Calls the enclosing adapter, which is the same instance getFilter passed in, so
            // every row is rebound after the data changes.
            notifyDataSetChanged();
        }
    }
}
