/*
 * Shows the interface settings screen as a list and saves each change through DBHelperSettings.
 * onCreate opens a Realm, loads the stored Settings, builds the list from a raw resource, and then
 * copies switch states and the theme label onto the rows. A tap on a row toggles a setting or
 * opens a theme dialog. Each write gets a callback that rebuilds the rows from the settings and
 * swaps in a fresh adapter. The Realm opened in onCreate is closed in onDestroy.
 */
package com.rb.notifykeeper.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.adapters.SettingsAdapter;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.menu.MSettings;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FInterfaceSettings extends BaseActivity {

    private Realm realm;
    /**
     * Holds the simple class name, which getTAG exposes.
     */
    private String tag = getClass().getSimpleName();
    public String getTAG() {
        return tag;
    }
    private Settings settings;
    private AppCompatActivity activity;
    private Integer[] delays;
    private RecyclerView recyclerView;
    private SettingsAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Row models for the list; the adapters receive this same list object, so rows added or
     * changed here show after the next refreshAdapter.
     */
    private List<MSettings> settingsList = new ArrayList<>();

    public static final String ID_EFFECTS = "effects";
    public static final String ID_SHOW_PACKAGE_NAME = "show_package_name";
    public static final String ID_CHOOSE_THEME = "choose_theme";
    public static final String ID_EFFECTS_ICONS = "effects_icons";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_interface_settings);
        // Must come before setUpActionBar and initRecyclerView, which both read the activity
        // field.
        this.activity = this;
        setUpActionBar();
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);
        delays = NotificationHelper.delays;
        // The recycler and adapter are built while settingsList is still empty; the rows that
        // follow reach the screen through the refreshAdapter call at the end of initSettingsViews.
        initRecyclerView();
        Utils.addItemsFromJSONRAW(settingsList, R.raw.interface_settings_layout);

        initSettingsViews();

    }

    private void initSettingsViews() {
        // Turns the stored theme mode into a position in themeEntryArray, and that position picks
        // the label in themeListArray; this relies on the stored mode being one of the entries.
        int selectedThemeMode = Arrays.asList(ThemeHelper.themeEntryArray).indexOf(settings.getThemeMode());
        for (int i = 0; i < settingsList.size(); i++) {
            MSettings setting = settingsList.get(i);
            // Rows whose id matches no case, such as ID_EFFECTS_ICONS, keep the values they were
            // loaded with.
            switch (setting.getId()) {
                case ID_EFFECTS:
                    setting.setSwitchOn(settings.isEffectsOn());
                    break;
                case ID_SHOW_PACKAGE_NAME:
                    setting.setSwitchOn(settings.isShowPackageName());
                    break;
                case ID_CHOOSE_THEME:
                    setting.setSubtitle(ThemeHelper.themeListArray[selectedThemeMode]);
                    break;
            }
        }
        refreshAdapter();

    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(activity);
        adapter = new SettingsAdapter(settingsList, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(
                new RecyclerTouchListener(activity, recyclerView, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        // A position of -1 means the touch did not land on an item; rows marked
                        // blocked also ignore taps.
                        if (position != -1) {
                            MSettings setting = settingsList.get(position);
                            if (!setting.getBlocked()) {
                                onSettingClicked(setting);
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));
    }

    private boolean onEffectsUpdated() {
        initSettingsViews();
        return true;
    }

    private boolean onShowPackageNameUpdated() {
        initSettingsViews();
        return true;
    }


    /**
     * Rebuilds the rows both before and after applying the theme, so the subtitle shows the newly
     * stored mode.
     */
    private boolean onThemeApplied(int selectedThemeMode) {
        initSettingsViews();
        ThemeHelper.applyTheme(ThemeHelper.themeEntryArray[selectedThemeMode]);
        initSettingsViews();
        return true;
    }

    private void onThemeChosen(DialogInterface dialogInterface, int selectedThemeMode) {
        // Saves the entry value at the chosen index; the theme is applied only in the completion
        // callback.
        DBHelperSettings.setThemeMode(ThemeHelper.themeEntryArray[selectedThemeMode],
                () -> onThemeApplied(selectedThemeMode)
        );
        // Closes the dialog as soon as an item is picked, so a single tap both chooses the theme
        // and dismisses it.
        dialogInterface.cancel();
    }

    private void onSettingClicked(MSettings setting) {
        switch (setting.getId()) {
            case ID_EFFECTS:
                // Writes the opposite of the current value; the callback then redraws the rows so
                // the switch matches what was stored.
                DBHelperSettings.setEffects(!settings.isEffectsOn(), () -> onEffectsUpdated());
                break;
            case ID_SHOW_PACKAGE_NAME:
                DBHelperSettings.setShowPackageName(!settings.isShowPackageName(), () -> onShowPackageNameUpdated());
                break;
            case ID_CHOOSE_THEME:
                showThemeDialog();
                break;
        }
    }


    private void refreshAdapter() {
        // Builds a new adapter over the same list rather than notifying the old one; swapAdapter
        // with false does not force the old views to be removed and recycled.
        adapter = new SettingsAdapter(settingsList, false);
        recyclerView.swapAdapter(adapter, false);
    }

    private void showThemeDialog(){
        final String items[]= ThemeHelper.themeListArray;
        // Preselects the stored theme in the dialog, using the same index lookup as
        // initSettingsViews.
        int selectedThemeMode = Arrays.asList(ThemeHelper.themeEntryArray).indexOf(settings.getThemeMode());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.choose_theme));
        builder.setCancelable(true);
        builder.setSingleChoiceItems(items, selectedThemeMode, (dialogInterface, which) -> {
            onThemeChosen(dialogInterface, which);
        });
        builder.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm opened in onCreate, unless it is already closed.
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
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.interface_settings));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
