/*
 * Shows the widget settings as a list of rows and stores each change through
 * DBHelperWidgetSettings. onCreate opens a Realm and reads the WidgetSettings record, then builds
 * the RecyclerView over settingsList. It then fills settingsList from a raw JSON resource, and
 * initSettingsViews copies the record's values into each row's subtitle or switch. A tap goes to
 * onSettingClicked, which either writes the negated boolean or opens a dialog; every write passes
 * a callback that reruns initSettingsViews, and that method swaps in a fresh adapter. Both widget
 * managers reconfigure their widgets on pause and on destroy, and the Realm is closed on destroy.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.adapters.SettingsAdapter;
import com.rb.notifykeeper.database.DBHelperWidgetSettings;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.model.WidgetSettings;
import com.rb.notifykeeper.model.menu.MSettings;
import com.rb.notifykeeper.widget.notes.NotesAppWidgetManager;
import com.rb.notifykeeper.widget.notifications.NotificationsAppWidgetManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FWidgetSettings extends BaseActivity {

    /**
     * Simple class name, returned by getTAG.
     */
    private String tag = this.getClass().getSimpleName();

    /**
     * Always this activity, assigned in onCreate; used as the context for dialogs, inflaters and
     * string lookups.
     */
    private AppCompatActivity hostActivity;
    /**
     * Opened in onCreate and closed in onDestroy; widgetSettings is read through it.
     */
    private Realm realm;

    /**
     * Row ids compared with MSettings.getId() in onSettingClicked and initSettingsViews; a row
     * whose id matches none of them is neither handled on tap nor refreshed.
     */
    public static final String ID_NOTIFICATIONS_HEADER = "notif_header";
    public static final String ID_NOTIFICATIONS_SORT = "notif_sort";
    public static final String ID_NOTIFICATIONS_ALPHA = "notif_alpha";
    public static final String ID_NF_MAX_COUNT = "nf_maxcount";
    public static final String ID_NOTIFICATIONS_MEDIA = "notif_media";
    public static final String ID_NOTIFICATIONS_HIDE_READ = "notif_hide_read";
    public static final String ID_NOTIFICATIONS_COMPACT_VIEW = "notif_compact_view";
    public static final String ID_NOTIFICATIONS_ONGOING = "notif_ongoing";
    public static final String ID_NOTIFICATIONS_CHOOSE_THEME = "notif_choose_theme";

    public static final String ID_NOTE_HEADER = "note_header";
    public static final String ID_NOTE_SORT = "note_sort";
    public static final String ID_NOTE_ALPHA = "note_alpha";
    public static final String ID_NOTE_CHOOSE_THEME = "note_choose_theme";

    public static final String ID_EFFECTS_ICON = "effects_icons";

    /**
     * Fetched once in onCreate; every toggle, dialog preselection and subtitle reads its current
     * values from this object.
     */
    private WidgetSettings widgetSettings;

    /**
     * Rows are added from R.raw.widget_settings_layout after the first adapter is built on this
     * same list; each refresh wraps it in a new adapter.
     */
    private List<MSettings> settingsList = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SettingsAdapter settingsAdapter;

    private NotificationsAppWidgetManager notificationsWidgetManager;
    private NotesAppWidgetManager notesWidgetManager;

    public static final String PARAM_NOTES = "param_notes";

    public String getTAG() {
        return tag;
    }


    /**
     * Completion callback for a DBHelperWidgetSettings setter; re-renders the rows and always
     * returns true, as do the other refreshAfter methods.
     */
    private boolean refreshAfterNotificationHeader() {
        initSettingsViews();
        return true;
    }

    private boolean refreshAfterEffectsIcons() {
        initSettingsViews();
        return true;
    }

    private boolean refreshAfterNotesTheme() {
        initSettingsViews();
        return true;
    }

    /**
     * item indexes the labels in themeListArrayWidget, and the entry at the same index of
     * themeEntryArrayWidget is stored, so both arrays must list the themes in the same order; the
     * dialog closes right after the choice.
     */
    private void onNotesThemeSelected(DialogInterface dialog, int item) {
        DBHelperWidgetSettings.setWSNotesTheme(ThemeHelper.themeEntryArrayWidget[item],
                this::refreshAfterNotesTheme);
        dialog.cancel();
    }

    private boolean refreshAfterNotificationTheme() {
        initSettingsViews();
        return true;
    }

    /**
     * Same index mapping as the notes theme, written to the notification theme instead.
     */
    private void onNotificationThemeSelected(DialogInterface dialog, int item) {
        DBHelperWidgetSettings.setWSNotificationTheme(ThemeHelper.themeEntryArrayWidget[item],
                this::refreshAfterNotificationTheme);
        dialog.cancel();
    }

    /**
     * Boolean rows are toggled by writing the negation of the value currently in widgetSettings;
     * other rows open a dialog whose OK or choice does the write.
     */
    private void onSettingClicked(MSettings setting) {
        switch (setting.getId()) {
            case ID_NOTIFICATIONS_HEADER:
                // If the header flag is true, false is written, and the callback then redraws the
                // rows.
                DBHelperWidgetSettings.setWSNotificationHeader(!widgetSettings.iswNotificationHeader(),
                        this::refreshAfterNotificationHeader);
                break;
            case ID_NOTIFICATIONS_SORT:
                showNotificationsSortDialog();
                break;
            case ID_NOTIFICATIONS_ALPHA:
                showNotificationsAlphaDialog();
                break;
            case ID_NF_MAX_COUNT:
                showNotificationsCountDialog();
                break;
            case ID_NOTIFICATIONS_MEDIA:
                DBHelperWidgetSettings.setWSNotificationMedia(!widgetSettings.iswNotificationMedia(),
                        this::refreshAfterMedia);
                break;
            case ID_NOTIFICATIONS_HIDE_READ:
                DBHelperWidgetSettings.setwNotificationHideRead(!widgetSettings.getwNotificationHideRead(),
                        this::refreshAfterHideRead);
                break;
            case ID_NOTIFICATIONS_COMPACT_VIEW:
                DBHelperWidgetSettings.setWSNotificationCompactView(!widgetSettings.getwNotificationCompactView(),
                        this::refreshAfterCompactView);
                break;
            case ID_NOTIFICATIONS_ONGOING:
                DBHelperWidgetSettings.setwNotificationOngoing(!widgetSettings.iswNotificationOngoing(),
                        this::refreshAfterOngoing);
                break;

            case ID_EFFECTS_ICON:
                DBHelperWidgetSettings.setWidgetEffectsIcons(!widgetSettings.getEffectsIcons(),
                        this::refreshAfterEffectsIcons);
                break;

            case ID_NOTIFICATIONS_CHOOSE_THEME:
                showNotificationThemeDialog();
                break;

            // A tap on this row takes no action.
            case ID_NOTE_HEADER:
                break;
            case ID_NOTE_SORT:
                showNotesSortDialog();
                break;
            case ID_NOTE_ALPHA:
                showNotesAlphaDialog();
                break;
            case ID_NOTE_CHOOSE_THEME:
                showNotesThemeDialog();
                break;

        }
    }

    /**
     * Called from onPause and onDestroy so that both widget kinds pick up changes made here.
     */
    private void updateWidgets() {
        notificationsWidgetManager.reconfigureWidgets();
        notesWidgetManager.reconfigureWidgets();
    }

    private void updateSettingsAdapter() {
        // A new adapter over the same list forces every row to rebind; false keeps the existing
        // views instead of removing and recycling them.
        settingsAdapter = new SettingsAdapter(settingsList, false);
        recyclerView.swapAdapter(settingsAdapter, false);
    }

    private void showNotificationsCountDialog() {

        // The same array gives the dialog's labels and the value stored for a choice, so label and
        // value always match.
        Integer[] optionsArray = WidgetSettings.notificationsCountArray;

        // If the stored count is not in the array (for example 7 when no option equals 7), indexOf
        // gives -1 and the first option is preselected.
        int checkedItem = Arrays.asList(optionsArray).indexOf(widgetSettings.getNotificationsCount());
        if (checkedItem == -1) checkedItem = 0;
        // "[a, b, c]" -> {"a", "b", "c"}
        String[] countItems = Arrays.toString(optionsArray).split("[\\[\\]]")[1].split(", ");

        AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
        alert.setTitle(getResources().getString(R.string.items_count_in_notification))
                .setCancelable(true)
                .setSingleChoiceItems(countItems, checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The index the user picks reads back from
                                // notificationsCountArray, so the value saved equals the label
                                // shown.
                                DBHelperWidgetSettings.setWidgetNotificationsCount(
                                        WidgetSettings.notificationsCountArray[item],
                                        this::refreshSettings);
                                dialog.cancel();
                            }

                            private boolean refreshSettings() {
                                initSettingsViews();
                                return true;
                            }
                        }

                );

        alert.show();

    }

    /**
     * Preselects the stored notes theme; a null or invalid record, a null theme or an unknown
     * entry all fall back to index 0.
     */
    private void showNotesThemeDialog() {

        String[] items = ThemeHelper.themeListArrayWidget;

        int checkedItem = -1;
        if (widgetSettings != null
                && widgetSettings.isValid()
                && widgetSettings.getwNotesTheme() != null)
            checkedItem = Arrays.asList(ThemeHelper.themeEntryArrayWidget).indexOf(widgetSettings.getwNotesTheme());
        if (checkedItem == -1) checkedItem = 0;

        AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
        alert.setTitle(getResources().getString(R.string.choose_theme))
                .setCancelable(true)
                .setSingleChoiceItems(items, checkedItem, this::onNotesThemeSelected);

        alert.show();

    }

    private void showNotificationThemeDialog() {

        String[] items = ThemeHelper.themeListArrayWidget;

        int checkedItem = -1;
        if (widgetSettings != null
                && widgetSettings.isValid()
                && widgetSettings.getwNotificationTheme() != null)
            checkedItem = Arrays.asList(ThemeHelper.themeEntryArrayWidget)
                    .indexOf(widgetSettings.getwNotificationTheme());
        if (checkedItem == -1) checkedItem = 0;

        AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
        alert.setTitle(getResources().getString(R.string.choose_theme))
                .setCancelable(true)
                .setSingleChoiceItems(items, checkedItem, this::onNotificationThemeSelected);

        alert.show();

    }


    /**
     * The text next to the SeekBar follows the slider, but the alpha is only written when OK is
     * pressed; cancelling discards the change.
     */
    private void showNotesAlphaDialog() {

        LayoutInflater inflater = (LayoutInflater) hostActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog supplies it when setView attaches the
        // view.
        @SuppressLint("InflateParams")
        final View dialogView = inflater.inflate(R.layout.widget_alpha, null, false);
        final TextView valueTxt = dialogView.findViewById(R.id.value);
        final SeekBar bar = dialogView.findViewById(R.id.seekBar);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
        dialogBuilder.setTitle(getString(R.string.widget_settings_alpha));

        // The dialog opens with the stored notes alpha as both the label and the slider position.
        valueTxt.setText(String.valueOf(widgetSettings.getwNotesAlpha()));
        bar.setProgress(widgetSettings.getwNotesAlpha());

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueTxt.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stores the slider position at the moment OK is pressed, then re-renders the rows
                // through the callback.
                DBHelperWidgetSettings.setWSNotesAlpha(bar.getProgress(), this::refreshSettings);
            }

            private boolean refreshSettings() {
                initSettingsViews();
                return true;
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Computes both theme indexes first, then writes one subtitle or switch per known row id, and
     * finally swaps the adapter so the list redraws.
     */
    private void initSettingsViews() {

        int notesThemeIndex = -1;
        int notificationThemeIndex = -1;
        // The theme indexes stay -1 when the record is null, invalid or has no theme, and the
        // theme rows then keep the subtitle they already had.
        if (widgetSettings != null && widgetSettings.isValid()) {
            if (widgetSettings.getwNotesTheme() != null)
                notesThemeIndex = Arrays.asList(ThemeHelper.themeEntryArrayWidget)
                        .indexOf(widgetSettings.getwNotesTheme());
            if (widgetSettings.getwNotificationTheme() != null)
                notificationThemeIndex = Arrays.asList(ThemeHelper.themeEntryArrayWidget)
                        .indexOf(widgetSettings.getwNotificationTheme());
        }

        for (int i = 0; i < settingsList.size(); i++) {
            MSettings setting = settingsList.get(i);
            switch (setting.getId()) {
                case ID_NOTIFICATIONS_SORT:
                    // Subtitle is the text Utils.getStringByName returns for the stored sort
                    // field, then " | ", then the ascending or descending label, e.g. "<field
                    // text> | <sort_asc>".
                    setting.setSubtitle(Utils.getStringByName(hostActivity,
                            widgetSettings.getwNotificationsSortBy())
                            + " | " + ((widgetSettings.iswNotificationsSortAsc()) ?
                            getResources().getString(R.string.sort_asc) :
                            getResources().getString(R.string.sort_desc))
                    );
                    break;
                case ID_NOTIFICATIONS_ALPHA:
                    setting.setSubtitle(String.valueOf(widgetSettings.getwNotificationAlpha()));
                    break;
                case ID_NF_MAX_COUNT:
                    setting.setSubtitle(String.valueOf(widgetSettings.getNotificationsCount()));
                    break;
                case ID_NOTIFICATIONS_MEDIA:
                    setting.setSwitchOn(widgetSettings.iswNotificationMedia());
                    break;
                case ID_NOTIFICATIONS_HEADER:
                    setting.setSwitchOn(widgetSettings.iswNotificationHeader());
                    break;
                case ID_NOTIFICATIONS_HIDE_READ:
                    setting.setSwitchOn(widgetSettings.getwNotificationHideRead());
                    break;
                case ID_NOTIFICATIONS_COMPACT_VIEW:
                    setting.setSwitchOn(widgetSettings.getwNotificationCompactView());
                    break;
                case ID_NOTIFICATIONS_ONGOING:
                    setting.setSwitchOn(widgetSettings.iswNotificationOngoing());
                    break;

                case ID_EFFECTS_ICON:
                    setting.setSwitchOn(widgetSettings.getEffectsIcons());
                    // This subtitle is always the fixed performance note, whatever the switch
                    // state.
                    setting.setSubtitle(hostActivity.getResources().getString(R.string.may_reduce_performance));
                    break;
                case ID_NOTIFICATIONS_CHOOSE_THEME:
                    // The subtitle shows the theme label at the same index as the stored entry in
                    // themeEntryArrayWidget.
                    if (notificationThemeIndex != -1) {
                        setting.setSubtitle(ThemeHelper.themeListArrayWidget[notificationThemeIndex]);
                    }
                    break;

                case ID_NOTE_SORT:
                    setting.setSubtitle(Utils.getStringByName(hostActivity,
                            widgetSettings.getwNotesSortBy())
                            + " | " + ((widgetSettings.iswNotesSortAsc()) ?
                            getResources().getString(R.string.sort_asc) :
                            getResources().getString(R.string.sort_desc))
                    );
                    break;
                case ID_NOTE_ALPHA:
                    setting.setSubtitle(String.valueOf(widgetSettings.getwNotesAlpha()));
                    break;
                case ID_NOTE_CHOOSE_THEME:
                    if (notesThemeIndex != -1) {
                        setting.setSubtitle(ThemeHelper.themeListArrayWidget[notesThemeIndex]);
                    }
                    break;

            }
        }
        // Without the swap, the changed MSettings values would not be rebound to the visible rows.
        updateSettingsAdapter();
    }

    /**
     * Same flow as the notes alpha dialog, reading and writing the notification alpha instead.
     */
    private void showNotificationsAlphaDialog() {

        LayoutInflater inflater = (LayoutInflater) hostActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        final View dialogView = inflater.inflate(R.layout.widget_alpha, null, false);
        final TextView valueTxt = dialogView.findViewById(R.id.value);
        final SeekBar bar = dialogView.findViewById(R.id.seekBar);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
        dialogBuilder.setTitle(getString(R.string.widget_settings_alpha));

        valueTxt.setText(String.valueOf(widgetSettings.getwNotificationAlpha()));
        bar.setProgress(widgetSettings.getwNotificationAlpha());

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueTxt.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DBHelperWidgetSettings.setWSNotificationAlpha(bar.getProgress(), this::refreshSettings);
            }

            private boolean refreshSettings() {
                initSettingsViews();
                return true;
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Stored field "title" or "postTime" selects its radio button; any other stored value leaves
     * none selected, and OK then saves "title".
     */
    private void showNotesSortDialog() {

        LayoutInflater inflater = (LayoutInflater) hostActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        final View dialogView = inflater.inflate(R.layout.note_sort, null, false);

        final CheckBox checkBoxAsc = dialogView.findViewById(R.id.checkBoxAsc);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.fieldsRadioGroup);
        RadioButton nameRadioButton = dialogView.findViewById(R.id.nameRadioButton);
        RadioButton timeRadioButton = dialogView.findViewById(R.id.timeRadioButton);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
        dialogBuilder.setTitle(getString(R.string.sort_by));

        if (widgetSettings.getwNotesSortBy().equals("title")) nameRadioButton.setChecked(true);
        if (widgetSettings.getwNotesSortBy().equals("postTime")) timeRadioButton.setChecked(true);
        checkBoxAsc.setChecked(widgetSettings.iswNotesSortAsc());

        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // getCheckedRadioButtonId gives -1 when no button is selected, which falls through
                // to the "title" default.
                int checkedId = radioGroup.getCheckedRadioButtonId();
                // actions when chose sort by title
                String field;
                if (checkedId == R.id.nameRadioButton) {
                    field = "title";
                }
                // actions when chose sort by time
                else if (checkedId == R.id.timeRadioButton) {
                    field = "postTime";
                } else field = "title";

                // Sort direction comes from the checkbox state at the moment OK is pressed.
                DBHelperWidgetSettings.setWSNotesSort(field, checkBoxAsc.isChecked(),
                        this::refreshSettings);
            }

            private boolean refreshSettings() {
                initSettingsViews();
                return true;
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Three sort fields are offered, "title", "text" and "postTime"; as in the notes dialog, OK
     * with no match saves "title".
     */
    private void showNotificationsSortDialog() {

        LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.notif_sort, null, false);

        final CheckBox checkBoxAsc = dialogView.findViewById(R.id.checkBoxAsc);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.fieldsRadioGroup);
        RadioButton titleRadioButton = dialogView.findViewById(R.id.titleRadioButton);
        RadioButton contentRadioButton = dialogView.findViewById(R.id.contentRadioButton);
        RadioButton timeRadioButton = dialogView.findViewById(R.id.timeRadioButton);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity);
        dialogBuilder.setTitle(getString(R.string.sort_by));

        // Only one of these matches, so at most one radio button starts checked.
        if (widgetSettings.getwNotificationsSortBy().equals("title")) titleRadioButton.setChecked(true);
        if (widgetSettings.getwNotificationsSortBy().equals("text")) contentRadioButton.setChecked(true);
        if (widgetSettings.getwNotificationsSortBy().equals("postTime")) timeRadioButton.setChecked(true);
        checkBoxAsc.setChecked(widgetSettings.iswNotificationsSortAsc());

        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                // actions when chose sort by title
                String field;

                if (checkedId == R.id.titleRadioButton) {
                    field = "title";
                }
                // actions when chose sort by content
                else if (checkedId == R.id.contentRadioButton) {
                    field = "text";
                }
                // actions when chose sort by time
                else if (checkedId == R.id.timeRadioButton) {
                    field = "postTime";
                } else field = "title";

                DBHelperWidgetSettings.setWSNotificationSort(field, checkBoxAsc.isChecked(),
                        this::refreshSettings);
            }

            private boolean refreshSettings() {
                initSettingsViews();
                return true;
            }

        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Builds the adapter while settingsList is still empty; the touch listener maps a tapped
     * position back to its row in settingsList.
     */
    private void initRecyclerView() {

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(hostActivity);

        settingsAdapter = new SettingsAdapter(settingsList, false);
        recyclerView.setAdapter(settingsAdapter);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(hostActivity, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // -1 is RecyclerView.NO_POSITION, reported when the tap does not land on a bound
                // item.
                if (position != -1) {
                    MSettings setting = settingsList.get(position);
                    // Blocked rows ignore taps, so their settings cannot be changed from this
                    // screen.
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

    private boolean refreshAfterCompactView() {
        initSettingsViews();
        return true;
    }

    private boolean refreshAfterOngoing() {
        initSettingsViews();
        return true;
    }

    private boolean refreshAfterMedia() {
        initSettingsViews();
        return true;
    }

    private boolean refreshAfterHideRead() {
        initSettingsViews();
        return true;
    }

    /**
     * Order matters: the Realm and record must exist before rows are filled, and initRecyclerView
     * must run before initSettingsViews because updateSettingsAdapter calls swapAdapter on
     * recyclerView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_widget_settings);

        // Set before setUpActionBar and the widget managers, which use it.
        hostActivity = this;
        notificationsWidgetManager = new NotificationsAppWidgetManager(hostActivity);
        notesWidgetManager = new NotesAppWidgetManager();

        setUpActionBar();

        realm = Realm.getDefaultInstance();
        widgetSettings = DBHelperWidgetSettings.getWidgetSettings(realm);


        initRecyclerView();

        Utils.addItemsFromJSONRAW(settingsList, R.raw.widget_settings_layout);
        initSettingsViews();

        // Set up front, so the caller receives RESULT_OK however the activity is closed.
        setResult(RESULT_OK);

    }

    /**
     * Widgets are reconfigured before the Realm is closed, and close is skipped if the Realm is
     * already closed.
     */
    @Override
    protected void onDestroy() {

        updateWidgets();
        if (!realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }

    /**
     * Reconfiguring on every pause shows changes on the home screen even while this activity stays
     * alive.
     */
    @Override
    protected void onPause() {
        updateWidgets();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Handle action bar actions click
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Relies on hostActivity, so it may only be called after onCreate assigns it; the subtitle is
     * cleared to an empty string.
     */
    public void setUpActionBar() {

        ActionBar actionBar = hostActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.widget_settings));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

}
