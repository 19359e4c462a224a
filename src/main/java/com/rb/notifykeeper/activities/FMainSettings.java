/*
 * Runs a settings screen whose rows come from a raw JSON resource and are shown in a RecyclerView,
 * with their state taken from a Settings object read from Realm. Tapping a row that is not blocked
 * is routed by the row's id. Toggles are written through DBHelperSettings with a callback that
 * calls initSettingsViews. The count, storage-level and clean rows open dialogs instead. Premium
 * status arrives from a BillingViewModel LiveData and sets the entitled flag, which gates turning
 * on the big-picture option and choosing counts past the first four. onCreate fills settingItems
 * and opens realm before initSettingsViews, which needs both.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.PHeldler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.adapters.SettingsAdapter;
import com.rb.notifykeeper.billing.BillingViewModel;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.menu.MSettings;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FMainSettings extends BaseActivity{

    // ui key values constants
    public final static String ID_DB_MAX = "db_maxcount";
    /**
     * These ids are matched against MSettings.getId() of the rows loaded from the raw layout; a
     * row whose id matches none of them is still shown but ignored by both the click switch and
     * the refresh switch.
     */
    public final static String ID_DATA_STORAGE_LEVEL = "data_storage_level";
    public final static String ID_IGNORE_MESSAGES = "ignore_messages";
    public final static String ID_IGNORE_DIALOG = "ignore_dialog";
    public final static String ID_KEEP_NOTIF = "keep_notifications";
    public final static String ID_FORCE_CLEAN = "force_clean";

    /**
     * Holds this activity so that anonymous listeners and dialogs can reach it without qualifying
     * the outer instance.
     */
    private AppCompatActivity activity;

    private String tag = this.getClass().getSimpleName();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    // data
    private List<MSettings> settingItems = new ArrayList<>();
    /**
     * Read once in onCreate and never reassigned; every refresh calls its getters again to rebuild
     * the row states.
     */
    private Settings settings;

    private Realm realm;
    private PHeldler premiumHelper;

    private BillingViewModel billingViewModel;

    /**
     * Stays false until the premium LiveData delivers a status, so early taps on premium options
     * show the purchase prompt.
     */
    private Boolean entitled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_main_settings);

        activity = this;

        premiumHelper = new PHeldler(activity);

        observePremiumStatus();

        setUpRecyclerView();

        // The adapter already holds this same list, so rows added here become visible once
        // initSettingsViews notifies the adapter.
        addItemsFromRaw();

        setUpActionBar();

        // Opened here and closed in onDestroy; settings is read from this instance.
        realm = Realm.getDefaultInstance();

        settings = DBHelperSettings.getSettings(realm);

        initSettingsViews();

    }

    @Override
    protected void onDestroy() {
        // Checks isClosed first so that a second close is avoided if the instance is already shut.
        if (!realm.isClosed()) realm.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * A full rebind is used because one refresh can change the switch, subtitle and blocked state
     * of several rows at once.
     */
    private void notifyAdapterChanged(){
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public String getTAG(){
        return this.tag;
    }

    public void setUpActionBar() {

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.main_settings));

            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    private void addItemsFromRaw(){

        Utils.addItemsFromJSONRAW(settingItems, R.raw.main_settings_layout);

    }

    private void setUpRecyclerView(){

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SettingsAdapter(settingItems, false);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Taps that land between rows or during a layout change report NO_POSITION, and
                // those are skipped so that get() is never called with -1.
                if (position != RecyclerView.NO_POSITION){

                    MSettings item = settingItems.get(position);

                    // Rows flagged blocked by initSettingsViews, such as the clean and keep rows
                    // when the count is unlimited, do nothing when tapped.
                    if (!item.getBlocked()) onSettingClicked(item);

                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

    }

    private void onSettingClicked(MSettings item){

        switch (item.getId()){
            case ID_IGNORE_MESSAGES:

                // Writes the inverse of the stored value, so each tap flips it; the callback then
                // re-syncs the row.
                DBHelperSettings.setSaveMessages(
                        !settings.isSaveMessages(),
                        this::afterSaveMessagesChanged
                );

                break;

            case ID_IGNORE_DIALOG:

                DBHelperSettings.setSaveInboxStyle(
                        !settings.isSaveInboxStyle(),
                        this::afterInboxStyleSaved
                );

                break;

            case ID_KEEP_NOTIF:

                // Turning the option off is always allowed, even without premium; only turning it
                // on from off requires the entitled flag.
                if (entitled || settings.isKeepBigPictures()){

                    DBHelperSettings.setKeepNotificationWithBigPicture(
                            !settings.isKeepBigPictures(),
                                    this::afterKeepNotificationSaved
                    );

                } else premiumHelper.showBuyPremium(() -> false);


                break;

            case ID_DB_MAX:

                showMaxCountDialog();

                break;

            case ID_FORCE_CLEAN:

                showForceCleanDialog();

                break;

            case ID_DATA_STORAGE_LEVEL:

                showDataStorageDialog();

                break;

            default: break;

        }
    }

    @SuppressLint("SetTextI18n")
    private void showDataStorageDialog(){

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.data_storage_alert_setting, null, false);

        TextView textPosition = view.findViewById(R.id.value);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        CheckBox bigPicturesCheckbox = view.findViewById(R.id.checkBox);
        TextView warningText = view.findViewById(R.id.textWarning);
        TextView dataText = view.findViewById(R.id.textSize);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(getString(R.string.data_storage_level));

        // The stored value is an index into dataStorageLevelsArray; the level value found there
        // drives the labels, the size text and the warning.
        int storageLevel = Settings.dataStorageLevelsArray[settings.getDataStorageLevel()];

        updateWarningVisibility(warningText, storageLevel, settings.isDataStorageBigPictures());
        setDataSizeText(dataText, storageLevel, settings.isDataStorageBigPictures());

        bigPicturesCheckbox.setChecked(settings.isDataStorageBigPictures());

        textPosition.setText(getDataStorageLabel(storageLevel));

        // Setting the maximum to length minus one lets progress index the array directly; for
        // example, three levels give progress values 0 to 2.
        seekBar.setMax(Settings.dataStorageLevelsArray.length - 1);
        seekBar.setProgress(settings.getDataStorageLevel());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Each update re-reads progress and recomputes the label, the warning and the size
                // text against the current checkbox state.
                textPosition.setText(getDataStorageLabel(Settings.dataStorageLevelsArray[seekBar.getProgress()]));

                updateWarningVisibility(warningText, Settings.dataStorageLevelsArray[seekBar.getProgress()], bigPicturesCheckbox.isChecked());
                setDataSizeText(dataText, Settings.dataStorageLevelsArray[seekBar.getProgress()], bigPicturesCheckbox.isChecked());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Flipping the checkbox updates only the warning and the size text; the level label does
        // not depend on it.
        bigPicturesCheckbox.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    updateWarningVisibility(warningText, Settings.dataStorageLevelsArray[seekBar.getProgress()], isChecked);
                    setDataSizeText(dataText, Settings.dataStorageLevelsArray[seekBar.getProgress()], isChecked);
                });

        alert.setView(view);

        alert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Saves the seekbar index rather than the level value, in two separate
                        // writes; each has its own callback, so the rows refresh after each one.
                        DBHelperSettings.setDataStorageLevel(seekBar.getProgress(), FMainSettings.this::afterLevelSaved);

                        DBHelperSettings.setDataStorageBigPictures(bigPicturesCheckbox.isChecked(), FMainSettings.this::afterBigPicturesSaved);
                    }
                });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void showForceCleanDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(getResources().getString(R.string.force_notifies_clean))
                .setMessage(activity.getResources().getString(R.string.force_notifies_clean_message))
                .setCancelable(true)
                .setPositiveButton(
                        activity.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The clean itself runs in the service built by DBHelper; this
                                // dialog only starts it.
                                Intent intent = DBHelper.getCleanNotifisIntent(activity);

                                activity.startService(intent);

                                dialogInterface.cancel();

                            }
                        })
                .setNegativeButton(
                        activity.getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

        alertDialogBuilder.show();
    }

    private void showMaxCountDialog(){

        Integer[] counts = Settings.notificationsCountArray;

        List<Integer> countList = Arrays.asList(counts);

        // indexOf boxes the count to match the Integer list; a stored count that is not in the
        // array falls back to preselecting the first entry.
        int position = countList.indexOf(settings.getNotificationsCount());

        if (position == -1) {
            position = 0;
        }

        // Builds text labels from the array's string form; for example, [100, 500, 0] gives "100,
        // 500, 0" at index 1 after splitting on the brackets, then "100", "500", "0" after
        // splitting on the comma.
        String[] items = Arrays.toString(counts).split("[\\[\\]]")[1].split(", ");

        // The last entry is shown as unlimited, and elsewhere a count of 0 is treated as
        // unlimited.
        items[items.length - 1] = getResources().getString(R.string.unlimited);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(getResources().getString(R.string.max_count_of_notifications_exclude_favorites))
                .setCancelable(true)
                .setSingleChoiceItems(
                        items,
                        position,
                        (dialogInterface, which) -> onMaxCountSelected(dialogInterface, which)
                );

        alertDialogBuilder.show();

    }

    private void onMaxCountSelected(DialogInterface dialogInterface, int which){
        int count;
        // Indices 0 to 3 are free to choose; any later index needs the entitled flag, otherwise
        // the purchase prompt opens and nothing is saved.
        if ((which >= 0 && which < 4)) {
            count = Settings.notificationsCountArray[which];

            DBHelperSettings.setMaxNotificationCount(
                    count,
                            () -> afterMaxCountSaved(count)
            );

        } else if (entitled) {
            count = Settings.notificationsCountArray[which];

            DBHelperSettings.setMaxNotificationCount(
                    count,
                    () -> afterMaxCountSavedPremium(count)
            );

        } else {
            premiumHelper.showBuyPremium(() -> false);
        }

        // The chooser closes in every branch, including after the purchase prompt is shown.
        dialogInterface.cancel();
    }

    /**
     * Re-syncs the rows, then restarts the alarm through DBHelper, passing whether the new count
     * is 0, the unlimited choice.
     */
    private boolean afterMaxCountSavedPremium(int count){

        initSettingsViews();

        DBHelper.restartNotifisAlarmManager(activity, count == 0);

        return true;
    }

    /**
     * Same steps as the premium variant: refresh the rows, then restart the alarm with the
     * unlimited flag.
     */
    private boolean afterMaxCountSaved(int count){

        initSettingsViews();

        DBHelper.restartNotifisAlarmManager(activity, count == 0);

        return true;
    }

    /**
     * Copies the current settings into the row models, matching each row by id, then rebinds the
     * whole list; every save callback ends up here.
     */
    private void initSettingsViews(){

        int count = settings.getNotificationsCount();

        int storageLevel = Settings.dataStorageLevelsArray[settings.getDataStorageLevel()];

        boolean bigPicturesStorage = settings.isDataStorageBigPictures();

        String storageTitle = getDataStorageLabel(storageLevel);

        // For example, a level-2 label with big pictures enabled becomes the level-2 label
        // followed by " + " and the big-pictures text.
        if (bigPicturesStorage) {
            storageTitle += " + " + activity.getResources().getString(R.string.big_pictures);
        }

        for (int i = 0; i < settingItems.size(); i++){

            MSettings item = settingItems.get(i);

            switch (item.getId()){

                case ID_IGNORE_MESSAGES:

                    // The row is phrased as ignoring, so its switch shows the inverse of the saved
                    // flag.
                    item.setSwitchOn(!settings.isSaveMessages());

                    break;

                case ID_IGNORE_DIALOG:

                    item.setSwitchOn(!settings.isSaveInboxStyle());

                    break;

                case ID_KEEP_NOTIF:

                    item.setSwitchOn(settings.isKeepBigPictures());

                    // A count of 0, shown as unlimited, blocks this row, so its taps are ignored
                    // while the count stays at 0.
                    if (count == 0) {
                        item.setBlocked(true);
                    } else {
                        item.setBlocked(false);
                    }

                    break;

                case ID_FORCE_CLEAN:

                    if (count == 0){
                        item.setBlocked(true);
                    } else item.setBlocked(false);

                    break;

                case ID_DB_MAX:

                    // 0 is shown as the unlimited label; any other count is shown as its number.
                    if (count == 0){

                        item.setSubtitle(getResources().getString(R.string.unlimited));

                    } else {

                        item.setSubtitle(String.valueOf(count));

                    }

                    break;

                case ID_DATA_STORAGE_LEVEL:

                    item.setSubtitle(storageTitle);

                    break;

            }
        }

        notifyAdapterChanged();

    }

    /**
     * Big pictures raise the effective level by one, and levels 1 to 4 each map to a size string;
     * for example, level 3 with big pictures gives 4 and size_3, while any other value leaves the
     * text as it was.
     */
    @SuppressLint("SetTextI18n")
    private void setDataSizeText(TextView textView, int storageLevel, boolean bigPictures) {

        String base = activity.getResources().getString(R.string.data_storage_size) + ": ";

        if (bigPictures) storageLevel++;

        switch (storageLevel) {
            case 1:
                textView.setText(base + activity.getResources().getString(R.string.data_storage_size_0));
                break;
            case 2:
                textView.setText(base + activity.getResources().getString(R.string.data_storage_size_1));
                break;
            case 3:
                textView.setText(base + activity.getResources().getString(R.string.data_storage_size_2));
                break;
            case 4:
                textView.setText(base + activity.getResources().getString(R.string.data_storage_size_3));
                break;
        }
    }

    /**
     * Shows the warning when the effective level exceeds 2; for example, level 2 alone hides it,
     * but level 2 with big pictures gives 3 and shows it.
     */
    private void updateWarningVisibility(TextView textView, int storageLevel, boolean bigPictures) {

        if (bigPictures){

            storageLevel++;
        }

        if (storageLevel > 2) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Only level values 1 to 3 have labels; any other value yields an empty string.
     */
    private String getDataStorageLabel(int storageLevel) {

        String result = "";

        switch (storageLevel) {

            case 1:
                result = activity.getResources().getString(R.string.data_storage_1);
                break;
            case 2:
                result = activity.getResources().getString(R.string.data_storage_2);
                break;
            case 3:
                result = activity.getResources().getString(R.string.data_storage_3);
                break;
        }

        return result;
    }

    /**
     * Each save callback below only re-syncs the rows from settings and returns true to
     * DBHelperSettings.
     */
    private boolean afterKeepNotificationSaved(){

        initSettingsViews();

        return true;
    }

    private boolean afterSaveMessagesChanged(){

        initSettingsViews();

        return true;
    }

    private boolean afterInboxStyleSaved(){

        initSettingsViews();

        return true;
    }

    private boolean afterLevelSaved() {

        initSettingsViews();

        return true;
    }

    private boolean afterBigPicturesSaved() {

        initSettingsViews();

        return true;
    }

    private void observePremiumStatus(){

        // The view model is scoped to this activity, and its LiveData observer stops with the
        // activity's lifecycle.
        billingViewModel = ViewModelProviders.of(this)
                .get(BillingViewModel.class);

        billingViewModel.getPremiumStatusLiveData()
                .observe(activity, this::onPremiumStatusChanged);

    }

    private void onPremiumStatusChanged(PremiumStatus status){

        // A null status counts as not entitled.
        if (status != null) {
            entitled = status.getEntitled();
        } else {
            entitled = false;
        }
    }


}
