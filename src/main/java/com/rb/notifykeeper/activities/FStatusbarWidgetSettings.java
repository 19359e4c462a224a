/*
 * Shows the status-bar widget settings as a list and saves each change into the Realm-backed
 * Settings record through DBHelperSettings. The list rows are loaded from a raw JSON resource into
 * settingsItems, which every adapter instance shares. A tap on a row goes through
 * handleSettingClick: switch rows flip a boolean, and the other rows open single-choice dialogs.
 * Each saved change calls back into initSettingsViews, which rebuilds the switch states, subtitles
 * and blocked flags from settings and then swaps in a new adapter. The Realm instance is opened in
 * onCreate, settings is read from it, and it is closed in onDestroy.
 */
package com.rb.notifykeeper.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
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
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.menu.MSettings;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class FStatusbarWidgetSettings extends BaseActivity {
    public static final String ID_SHOW_TEXT = "show_text";
    public static final String ID_SHOW_ONGOING = "show_ongoing";
    public static final String ID_INTENT = "intent";
    public static final String ID_NOTIFICATION_TYPE = "notification_type";
    public static final String ID_ITEMS_COUNT = "items_count_in_notification";
    /**
     * Returned by getTAG as the tag for this screen.
     */
    private String className = getClass().getSimpleName();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SettingsAdapter settingsAdapter;
    /**
     * Filled after the adapter is created and passed by reference to each adapter, so item changes
     * made in initSettingsViews show once the adapter is swapped.
     */
    private List<MSettings> settingsItems = new ArrayList<>();
    private AppCompatActivity activity;
    private Integer[] delays;
    private Realm realm;
    private Settings settings;

    public String getTAG() {
        return className;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_interface_settings);
        activity = this;
        setUpActionBar();
        realm = Realm.getDefaultInstance();
        // Every later read of switch and subtitle state uses this one object, which comes from the
        // realm opened just above.
        settings = DBHelperSettings.getSettings(realm);
        delays = NotificationHelper.delays;
        // The recycler and its adapter must exist before initSettingsViews runs, because it ends
        // with refreshAdapter, which uses recyclerView.
        setUpRecyclerView();
        Utils.addItemsFromJSONRAW(settingsItems, R.raw.statusbar_widget_settings_layout);
        initSettingsViews();
    }

    @Override
    protected void onDestroy() {
        // The check stops the Realm from being closed twice if it was already closed.
        if (!realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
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
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void handleSettingClick(MSettings setting) {
        // Each case matches an id from the JSON layout, and rows with any other id do nothing. The
        // switch rows save the negation of their current value, and their callbacks re-render the
        // list.
        switch (setting.getId()) {
            case ID_SHOW_TEXT:
                DBHelperSettings.setNotificationShowText(!settings.isShowNotifTextInAppNotif(),
                        () -> onShowTextChanged());
                break;
            case ID_SHOW_ONGOING:
                DBHelperSettings.setCsbWrapOngoing(!settings.isCsbWrapOngoing(),
                        () -> onOngoingChanged());
                break;
            case ID_INTENT:
                showIntentDialog();
                break;
            case ID_NOTIFICATION_TYPE:
                showNotificationTypeDialog();
                break;
            case ID_ITEMS_COUNT:
                showItemsCountDialog();
                break;
        }
    }

    private void showIntentDialog() {
        String[] intent_types = new String[]{getResources().getString(R.string.open_application),
                getResources().getString(R.string.open_summary)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A stored true marks "open application" (index 0) as checked and false marks "open
        // summary" (index 1); onIntentSelected maps index 0 back to true.
        builder.setTitle(getResources().getString(R.string.intent)).setCancelable(true)
                .setSingleChoiceItems(intent_types, settings.isCsbTryToOpenApp() ? 0 : 1,
                        (dialog, which) -> onIntentSelected(dialog, which));
        builder.show();
    }

    private void onIntentSelected(DialogInterface dialog, int selected) {
        // The dialog is cancelled right after the choice is saved, so one tap both selects and
        // closes.
        DBHelperSettings.setCsbTryToOpenApp(selected == 0,
                () -> onTryToOpenAppChanged());
        dialog.cancel();
    }

    private void showNotificationTypeDialog() {
        String[] notification_types = new String[]{getResources().getString(R.string.notification_settings_list),
                getResources().getString(R.string.notification_settings_last)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.notification_type)).setCancelable(true)
                .setSingleChoiceItems(notification_types, settings.isCsbNotificationTypeLog() ? 0 : 1,
                        (dialog, which) -> onNotificationTypeSelected(dialog, which));
        builder.show();
    }

    private void onNotificationTypeSelected(DialogInterface dialog, int selected) {
        DBHelperSettings.setCsbNotificationTypeLog(selected == 0,
                () -> onNotificationTypeChanged());
        dialog.cancel();
    }

    private void showItemsCountDialog() {
        String[] items = new String[]{"1", "2", "3", "4", "5"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.items_count_in_notification)).setCancelable(true)
                .setSingleChoiceItems(items, settings.getLogNotifCount() - 1,
                        (dialog, which) -> onItemsCountSelected(dialog, which));
        builder.show();
    }

    private void onItemsCountSelected(DialogInterface dialog, int selected) {
        // The index maps back to a count by adding 1, so the fifth entry (index 4) saves 5.
        DBHelperSettings.setNotificationCount(selected + 1,
                () -> onNotificationCountChanged());
        // This refresh runs right away, whatever the callback does.
        initSettingsViews();
        dialog.cancel();
    }

    private boolean onNotificationCountChanged() {
        initSettingsViews();
        return true;
    }

    private boolean onTryToOpenAppChanged() {
        initSettingsViews();
        return true;
    }

    private boolean onNotificationTypeChanged() {
        initSettingsViews();
        return true;
    }

    private void setUpRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(activity);
        settingsAdapter = new SettingsAdapter(settingsItems, false);
        recyclerView.setAdapter(settingsAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A position of -1 means the touch did not resolve to a row, so the list is never
                // indexed with it.
                if (position == -1) {
                    return;
                }
                MSettings setting = settingsItems.get(position);
                // Blocked rows ignore taps, so settings that do not apply to the current
                // notification type cannot be changed.
                if (!setting.getBlocked())
                    handleSettingClick(setting);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    public void setUpActionBar() {
        // The action bar can be null when the theme has none, so title and up navigation are only
        // set if it exists.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.status_bar_widget_settings));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Blocked flags follow the notification type. When isCsbNotificationTypeLog is true, show text
     * and items count are enabled and intent is blocked, and when it is false the reverse holds.
     * For example, after the last-notification type is chosen, only intent, ongoing and type stay
     * tappable.
     */
    private void initSettingsViews() {
        for (int i = 0; i < settingsItems.size(); i++) {
            MSettings setting = settingsItems.get(i);
            switch (setting.getId()) {
                case ID_SHOW_ONGOING:
                    setting.setSwitchOn(settings.isCsbWrapOngoing());
                    break;
                case ID_SHOW_TEXT:
                    setting.setBlocked(!settings.isCsbNotificationTypeLog());
                    setting.setSwitchOn(settings.isShowNotifTextInAppNotif());
                    break;
                case ID_INTENT:
                    setting.setBlocked(settings.isCsbNotificationTypeLog());
                    setting.setSubtitle(settings.isCsbTryToOpenApp()
                            ? getString(R.string.open_application)
                            : getString(R.string.open_summary));
                    break;
                case ID_NOTIFICATION_TYPE:
                    setting.setSubtitle(
                            settings.isCsbNotificationTypeLog()
                                    ? getResources().getString(R.string.notification_settings_list)
                                    : getResources().getString(R.string.notification_settings_last));
                    break;
                case ID_ITEMS_COUNT:
                    setting.setBlocked(!settings.isCsbNotificationTypeLog());
                    // The subtitle shows the raw stored count, such as "3".
                    setting.setSubtitle(String.valueOf(settings.getLogNotifCount()));
                    break;
            }
        }
        refreshAdapter();
    }

    private void refreshAdapter() {
        // A fresh adapter is built over the same list, and swapAdapter with false keeps the
        // existing item views instead of removing and recycling them.
        settingsAdapter = new SettingsAdapter(settingsItems, false);
        recyclerView.swapAdapter(settingsAdapter, false);
    }

    /**
     * Like the other change callbacks, this re-renders every row from settings and returns true.
     */
    private boolean onShowTextChanged() {
        initSettingsViews();
        return true;
    }

    private boolean onOngoingChanged() {
        initSettingsViews();
        return true;
    }
}
