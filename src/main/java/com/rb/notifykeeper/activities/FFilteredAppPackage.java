/*
 * Shows the app-filter list and stores the user's choices. onCreate opens a Realm kept for the
 * screen's whole life, reads Settings, and builds the adapter over a live query result. It can
 * then narrow the list to one app. Each row view that attaches gets click listeners, and each
 * listener maps the tapped control to one DBHelperSettings setter. Settings must be read before
 * setUpRecyclerView, because the extended mode picks which query feeds the adapter. The Realm
 * stays open until onDestroy because the results being shown come from it.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.adapters.FilteredAppPackageAdapter;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * The app filter: the installed apps that DBService task 2 lists, each with its record checkbox
 * and its status bar, notification and widget switches. With the extra "packageName" only that
 * app is shown.
 */
public class FFilteredAppPackage extends BaseActivity {

    private String tag = getClass().getSimpleName();
    private AppCompatActivity activity;
    private Realm realm;
    private Settings settings;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FilteredAppPackageAdapter adapter;

    public String getTAG() {
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_interface_settings);
        activity = this;
        setUpActionBar();
        // Held open until onDestroy, so the rows the adapter shows stay live.
        realm = Realm.getDefaultInstance();
        // setUpRecyclerView dereferences settings, so the settings row must exist by the time this
        // screen opens.
        settings = DBHelperSettings.getSettings(realm);
        setUpRecyclerView();

        String packageName = getIntent().getStringExtra("packageName");
        // Narrows by the app's display name: the package's filter row is looked up first and its
        // appName is passed to filterResults. If the package has no row, the full list stays.
        if (packageName != null) {
            FilteredAppPackage filteredAppPackage = DBHelper.getFilteredAppPackagesByPackageName(packageName);
            if (filteredAppPackage != null) {
                adapter.filterResults(filteredAppPackage.getAppName());
            }
        }
    }

    private void setUpRecyclerView() {
        // The extended mode lists apps without a launcher activity too. Mode 0 sorts by app name,
        // ascending.
        boolean fullList = settings.isExtendFilterMode();
        // Both queries use sort mode 0 ascending. The extended query adds the apps that have no
        // launcher activity.
        RealmResults<FilteredAppPackage> filteredAppPackages = fullList ?
                DBHelper.getAllFilteredAppPackagesFullList(0, true) :
                DBHelper.getAllFilteredAppPackages(0, true);
        adapter = new FilteredAppPackageAdapter(filteredAppPackages, fullList, 0, true);
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The adapter binds the stored values only; the taps on a row's checkbox and switches are
        // stored from here.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                setUpRowListeners(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private void setUpRowListeners(View row) {
        // Every control that stores a value must be listed here; a control missing from this array
        // is shown but its taps are never saved.
        int[] ids = {R.id.checkBoxAppFilterF, R.id.switchAppFilterNotif, R.id.switchAppFilterCSB, R.id.switchAppFilterWidget};
        for (int id : ids) {
            // A click listener, not a change listener: binding a row sets the stored values
            // without storing them again.
            row.findViewById(id).setOnClickListener(v -> onFilterClicked(row, v.getId(), ((CompoundButton) v).isChecked()));
        }
    }

    private void onFilterClicked(View row, int id, boolean checked) {
        // getChildAdapterPosition returns NO_POSITION (-1) while a row has no adapter position,
        // for example during removal. The null check below covers any item getItem cannot supply.
        FilteredAppPackage item = adapter.getItem(recyclerView.getChildAdapterPosition(row));
        if (item == null) return;
        // The adapter updates itself from the list when the write commits.
        switch (id) {
            case R.id.checkBoxAppFilterF:
                // The record checkbox passes the whole item. The three switches below pass only
                // the package name and a callback that just returns true.
                DBHelperSettings.setAppPackageFilter(item, checked);
                break;
            case R.id.switchAppFilterNotif:
                DBHelperSettings.setAppPackageNotificationFilter(item.getPackageName(), checked, () -> true);
                break;
            case R.id.switchAppFilterCSB:
                DBHelperSettings.setAppPackageCSBFilter(item.getPackageName(), checked, () -> true);
                break;
            case R.id.switchAppFilterWidget:
                DBHelperSettings.setAppPackageWidgetFilter(item.getPackageName(), checked, () -> true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // After this, the adapter's results and the settings object are no longer usable; the
        // check avoids closing twice.
        if (!realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void setUpActionBar() {
        // Reads the activity field, which onCreate sets before calling this method.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.applications));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
