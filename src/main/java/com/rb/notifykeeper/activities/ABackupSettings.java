/*
 * Lets the user edit the automatic backup settings through a list of MSettings rows shown in a
 * RecyclerView. A tap on an unblocked row either stores a flipped flag through DBHelperSettings or
 * opens a dialog or the time picker. Every write's callback calls initSettingsViews, which rereads
 * the Settings object obtained through this screen's Realm and rewrites each row's subtitle,
 * switch and blocked state before redrawing. Only changes to auto backup, time or repeat period
 * set settingsChanged, which decides whether onDestroy restarts the backup alarm. onCreate keeps a
 * fixed order: set the activity field, read settings through the opened Realm, build the adapter,
 * load the rows, then fill them.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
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
import com.rb.notifykeeper.database.RealmBackupRestore;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.menu.MSettings;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen for the automatic cloud backup settings. Its rows are loaded from a raw JSON layout and
 * found by their string ids. The backup alarm is rescheduled on exit when auto backup, its time or
 * its repeat period changed.
 */
public class ABackupSettings extends BaseActivity implements TimePickerFragment.OnTimeSetListener {

    public static final String ID_ENABLE_AUTO_BACKUP = "enable_auto_backup";
    public static final String ID_TIME = "time";
    public static final String ID_REPEAT_PERIOD = "repeat_period";
    public static final String ID_ENABLE_AUTO_CLEAN = "enable_auto_clean";
    public static final String ID_MAX_BACKUP_COUNT = "max_backups_count";

    private AppCompatActivity activity;
    private Settings settings;
    private Realm realm;
    private String tag = getClass().getSimpleName();
    /**
     * Weekly is 7 × 86,400,000 = 604,800,000 ms and monthly 30 days = 2,592,000,000 ms, which fits
     * only because both fields are long. The stored repeat is matched to a label and a dialog
     * choice by exact equality with these values.
     */
    private long weeklyRepeatMillis = AlarmManager.INTERVAL_DAY * 7;
    private long monthlyRepeatMillis = AlarmManager.INTERVAL_DAY * 30;
    /**
     * Set by the auto-backup, time and repeat-period callbacks. onDestroy restarts the alarm only
     * when it is true.
     */
    private boolean settingsChanged = false;

    /**
     * Renders the stored backup time as 24-hour hours and minutes, such as 07:30 or 21:05.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    // Settings list
    private List<MSettings> settingsList = new ArrayList<>();
    /**
     * Shows settingsList, whose rows initSettingsViews changes in place and then redraws through
     * notifyDataSetChanged.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * which is the tapped index in showRepeatPeriodDialog's items, so 0 stores one hour, 1 one
     * day, 2 the weekly and 3 the 30-day period. Any other index writes nothing, but the dialog is
     * still closed. Each write's callback redraws the rows and marks the alarm for restart.
     */
    private void onRepeatPicked(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                DBHelperSettings.setCloudAutoBackupRepeat(AlarmManager.INTERVAL_HOUR, this::onHourlyRepeatSet);
                break;
            case 1:
                DBHelperSettings.setCloudAutoBackupRepeat(AlarmManager.INTERVAL_DAY, this::onDailyRepeatSet);
                break;
            case 2:
                DBHelperSettings.setCloudAutoBackupRepeat(weeklyRepeatMillis, this::onWeeklyRepeatSet);
                break;
            case 3:
                DBHelperSettings.setCloudAutoBackupRepeat(monthlyRepeatMillis, this::onMonthlyRepeatSet);
                break;
        }
        dialog.cancel();
    }

    /**
     * Flipping auto backup changes which rows are blocked, so the rows are redrawn and the alarm
     * is marked for rescheduling on exit.
     */
    private boolean onAutoBackupToggled() {
        initSettingsViews();
        settingsChanged = true;
        return true;
    }

    /** The time picker's callback, also after the picker was recreated with the screen. */
    @Override
    public boolean onChanged() {
        initSettingsViews();
        settingsChanged = true;
        return true;
    }

    /**
     * Auto clean and its maximum count only redraw the rows and leave settingsChanged alone, so
     * changing only them does not restart the alarm in onDestroy.
     */
    private boolean onAutoCleanToggled() {
        initSettingsViews();
        return true;
    }

    private boolean onMaxCountChanged() {
        initSettingsViews();
        return true;
    }

    /**
     * values is the same array the dialog items were built from, so which maps straight to a
     * count: picking the sixth item (which 5) stores 10.
     */
    private void onMaxCountPicked(int[] values, DialogInterface dialog, int which) {
        DBHelperSettings.setCloudAutoBackupAutoCleanMaxCount(values[which], this::onMaxCountChanged);
        dialog.cancel();
    }

    private boolean onHourlyRepeatSet() {
        initSettingsViews();
        settingsChanged = true;
        return true;
    }

    private boolean onDailyRepeatSet() {
        initSettingsViews();
        settingsChanged = true;
        return true;
    }

    private boolean onWeeklyRepeatSet() {
        initSettingsViews();
        settingsChanged = true;
        return true;
    }

    private boolean onMonthlyRepeatSet() {
        initSettingsViews();
        settingsChanged = true;
        return true;
    }

    public String getTAG() {
        return tag;
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks every row and sets its state by id from the current settings; rows whose id matches no
     * constant keep their loaded state. The time and repeat rows are blocked while auto backup is
     * off, and the count row while auto clean is off, so taps on them are ignored. One adapter
     * refresh at the end redraws all rows.
     */
    public void initSettingsViews() {
        for (int i = 0; i < settingsList.size(); i++) {
            MSettings setting = settingsList.get(i);

            switch (setting.getId()) {
                case ID_TIME:
                    setting.setBlocked(!settings.isCloudAutoBackup());
                    setting.setSubtitle(timeFormat.format(settings.getCloudAutoBackupTime()));
                    break;
                case ID_REPEAT_PERIOD:
                    setting.setBlocked(!settings.isCloudAutoBackup());
                    // Hourly is the default label and the checks below overwrite it, so a stored
                    // period that equals none of the four values is shown as hourly.
                    setting.setSubtitle(getResources().getString(R.string.hourly));
                    if (settings.getCloudAutoBackupRepeat() == AlarmManager.INTERVAL_DAY) {
                        setting.setSubtitle(getResources().getString(R.string.daily));
                    }
                    if (settings.getCloudAutoBackupRepeat() == weeklyRepeatMillis) {
                        setting.setSubtitle(getResources().getString(R.string.weekly));
                    }
                    if (settings.getCloudAutoBackupRepeat() == monthlyRepeatMillis) {
                        setting.setSubtitle(getResources().getString(R.string.every_30_days));
                    }
                    break;
                case ID_MAX_BACKUP_COUNT:
                    if (!settings.isCloudAutoBackupAutoClean()) {
                        setting.setBlocked(true);
                    } else {
                        setting.setBlocked(false);
                    }
                    setting.setSubtitle(String.valueOf(settings.getCloudAutoBackupAutoCleanMaxCount()));
                    break;
                case ID_ENABLE_AUTO_BACKUP:
                    setting.setSwitchOn(settings.isCloudAutoBackup());
                    break;
                case ID_ENABLE_AUTO_CLEAN:
                    setting.setSwitchOn(settings.isCloudAutoBackupAutoClean());
                    break;
            }
        }
        refreshAdapter();
    }

    /**
     * Reached only for rows that are not blocked. Each toggle stores the negation of the value
     * held now, and its callback redraws the rows.
     */
    private void handleSettingClick(MSettings clickedSetting) {
        switch (clickedSetting.getId()) {
            case ID_ENABLE_AUTO_BACKUP:
                DBHelperSettings.setCloudAutoBackup(!settings.isCloudAutoBackup(), this::onAutoBackupToggled);
                break;
            case ID_TIME:
                // The callback redraws the rows after the picker reports a change.
                new TimePickerFragment(this).show(getSupportFragmentManager(), "TimePicker");
                break;
            case ID_ENABLE_AUTO_CLEAN:
                DBHelperSettings.setCloudAutoBackupAutoClean(!settings.isCloudAutoBackupAutoClean(), this::onAutoCleanToggled);
                break;
            case ID_REPEAT_PERIOD:
                showRepeatPeriodDialog();
                break;
            case ID_MAX_BACKUP_COUNT:
                showMaxBackupsDialog();
                break;
        }
    }

    private void showMaxBackupsDialog() {
        // The counts on offer; the stored count is matched against them by exact value.
        int[] values = {1, 2, 3, 4, 5, 10, 50, 100};
        // Stays 0, preselecting "1", when the stored count is not in the list, for example 7.
        int currentChoice = 0;

        for (int i = 0; i < values.length; i++) {
            if (settings.getCloudAutoBackupAutoCleanMaxCount() == values[i])
                currentChoice = i;
        }

        // "[1, 2, 3]" -> {"1", "2", "3"}
        String[] items = Arrays.toString(values).split("[\\[\\]]")[1].split(", ");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder
                .setTitle(getResources().getString(R.string.max_backups_count))
                .setCancelable(true)
                .setSingleChoiceItems(items, currentChoice,
                        (dialogInterface, which) -> onMaxCountPicked(values, dialogInterface, which))
                .create();

        dialog.show();
    }

    private void showRepeatPeriodDialog() {
        String[] items = new String[]{
                getResources().getString(R.string.hourly),
                getResources().getString(R.string.daily),
                getResources().getString(R.string.weekly),
                getResources().getString(R.string.every_30_days)};
        // Mirrors the subtitle logic in initSettingsViews: hourly (0) unless the stored period
        // equals one day, the weekly value or the 30-day value.
        int currentChoice = 0;
        if (settings.getCloudAutoBackupRepeat() == AlarmManager.INTERVAL_DAY)
            currentChoice = 1;
        if (settings.getCloudAutoBackupRepeat() == weeklyRepeatMillis)
            currentChoice = 2;
        if (settings.getCloudAutoBackupRepeat() == monthlyRepeatMillis)
            currentChoice = 3;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder
                .setTitle(getResources().getString(R.string.repeat_period))
                .setCancelable(true)
                .setSingleChoiceItems(items, currentChoice,
                        (dialogInterface, which) -> onRepeatPicked(dialogInterface, which))
                .create();

        dialog.show();
    }

    private void setUpRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Created while settingsList is still empty; onCreate adds the rows afterwards, and
        // initSettingsViews then calls notifyDataSetChanged.
        adapter = new SettingsAdapter(settingsList, false);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity,
                recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // -1 equals RecyclerView.NO_POSITION and is ignored. Blocked rows are skipped too,
                // which keeps the time, repeat and count rows inert while their switch is off.
                if (position != -1) {
                    MSettings currSetting = settingsList.get(position);
                    if (!currSetting.getBlocked()) {
                        handleSettingClick(currSetting);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_cloud_setings);

        // Must be set before setUpActionBar and the dialogs, which read this field.
        activity = this;
        setUpActionBar();

        // Settings is read through this Realm and stays in use for the screen's whole life; the
        // Realm is closed in onDestroy.
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);

        setUpRecyclerView();
        // Rows come from a raw JSON resource; only rows whose ids equal the ID_ constants are
        // updated or react to taps.
        Utils.addItemsFromJSONRAW(settingsList, R.raw.backup_settings_layout);

        initSettingsViews();
    }

    @Override
    protected void onDestroy() {
        // The restart is handed settings before the Realm is closed below.
        if (settingsChanged) {
            new RealmBackupRestore().restartAlarmManager(activity, settings);
        }
        // Skips the close if the Realm was already closed.
        if(!realm.isClosed()){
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

    public void setUpActionBar() {
        // Set up your ActionBar
        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.autobackup_settings));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
