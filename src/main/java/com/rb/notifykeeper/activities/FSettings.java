/*
 * Presents the app's settings hub: entries are read from a raw JSON resource into settingItems and
 * shown in a RecyclerView, and tapping an entry that is not blocked dispatches on its id to
 * another screen or dialog. A Realm instance is opened in onCreate and closed in onDestroy, and
 * the Settings object read from it is what the reset-to-defaults menu action rewrites.
 * BillingViewModel's premium-status LiveData sets the subtitle and icon of the payment entry and
 * then rebuilds the adapter. The exit entry stops the notification listener service, then either
 * restarts the app or ends the process.
 */
package com.rb.notifykeeper.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.adapters.SettingsAdapter;
import com.rb.notifykeeper.billing.BillingViewModel;
import com.rb.notifykeeper.billing.MakePurchaseFragment;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.database.RealmBackupRestore;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.model.menu.MSettings;
import com.rb.notifykeeper.services.NLService;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import xdroid.toaster.Toaster;

/**
 * The activity field holds this same instance, so anonymous listeners and dialog builders can use
 * it as their Context.
 */
public class FSettings extends BaseActivity {
    /**
     * Entry ids compared by onSettingSelected and by the premium observer; each must equal the id
     * of an entry in the settings_layout raw resource, otherwise tapping that entry reaches the
     * default branch and does nothing.
     */
    public static final String ID_MAIN = "main";
    public static final String ID_WIDGET = "widget";
    public static final String ID_STATUS_BAR_WIDGET = "status_bar_widget";
    public static final String ID_BACKUP = "backup";
    public static final String ID_APPLICATIONS = "applications";
    public static final String ID_INTERFACE = "interface";
    public static final String ID_LOG = "log";
    public static final String ID_ACCESS = "access";
    public static final String ID_PAYMENT = "payment";
    public static final String ID_PRIVACY = "privacy";
    public static final String ID_ABOUT = "about";
    public static final String ID_EXIT = "exit";

    /**
     * Realm owned by this activity, opened in onCreate and closed in onDestroy; settings is a
     * managed object read from it, so any change to settings has to run inside one of its write
     * transactions.
     */
    private Realm realm;
    private Settings settings;
    private AppCompatActivity activity;
    private String tag = this.getClass().getSimpleName();
    private CardView debugButton;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private BillingViewModel billingViewModel;
    private RecyclerView recyclerView;

    /**
     * Positions reported by the touch listener index straight into this list, and the premium
     * observer edits its payment entry in place.
     */
    private List<MSettings> settingItems = new ArrayList<>();

    public String getTAG() {
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_settings);
        activity = this;

        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);

        //Find Views
        initViews();

        Utils.addItemsFromJSONRAW(settingItems, R.raw.settings_layout);

        setUpActionBar();

        // The view model must exist before initSettingsViews, which observes its LiveData; with
        // these two calls swapped, billingViewModel would still be null there.
        initViewModel();

        initSettingsViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actionbar_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Skips closing when the instance is already closed.
        if (!realm.isClosed())
            realm.close();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reset action asks for confirmation first; only the positive button changes anything,
        // while the negative one just dismisses the dialog.
        if (id == R.id.default_settings) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(getString(R.string.default_settings));
            alertDialogBuilder
                    .setMessage(getString(R.string.set_all_settings_to_default))
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Clearing and then re-applying the defaults happen in one
                                    // write transaction, because settings is Realm-managed; the
                                    // confirmation toast is shown from inside the same block.
                                    realm.executeTransaction(realm1 -> {

                                        settings.clearDefaults();

                                        settings.setDefaults();

                                        Toaster.toast(getResources().getString(R.string.default_setting_are_set));
                                    });
                                }
                            });

            alertDialogBuilder
                    .setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Queries NLService's running state each time the activity returns to the foreground.
        checkNotificationService();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes, returning to whichever screen opened settings.
        finish();
        return true;
    }

    /**
     * Sets a fixed title and an empty subtitle and enables the Up arrow; nothing happens when the
     * theme provides no support action bar.
     */
    public void setUpActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            //Actionbar Title
            actionBar.setTitle(getResources().getString(R.string.settings));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    private void checkNotificationService() {

        Utils.isMyServiceRunning(NLService.class, this);
    }

    private void initViews() {
        debugButton = findViewById(R.id.debugButton);

        recyclerView = findViewById(R.id.recycler_view);

        // A fixed size lets RecyclerView skip re-measuring itself when item contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SettingsAdapter(settingItems, true);


        recyclerView.setAdapter(adapter);


        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Taps can report NO_POSITION while the layout is changing; those and entries
                // flagged as blocked are ignored, and everything else goes to onSettingSelected.
                if (position != RecyclerView.NO_POSITION) {
                    MSettings setting = settingItems.get(position);
                    if (!setting.getBlocked())
                        onSettingSelected(setting);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // The debug card opens ADebugView.
        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ADebugView.class);
                startActivity(intent);
            }
        });
    }


    private void initSettingsViews() {
        // Observed with this activity as lifecycle owner, so updates stop once it is destroyed. A
        // null status counts as not entitled, so the entry shows the lite subtitle and the sad
        // icon until billing reports entitlement. Only the first entry with the payment id is
        // changed, then the loop stops.
        billingViewModel.getPremiumStatusLiveData().observe(this, status -> {
            for (int i = 0; i < settingItems.size(); i++) {
                MSettings item = settingItems.get(i);
                if (ID_PAYMENT.equals(item.getId())) {
                    if (status != null && status.getEntitled()) {
                        item.setSubtitle(activity.getResources().getString(R.string.premium));
                        item.setIcon("ic_baseline_mood_24");
                    } else {
                        item.setSubtitle(activity.getResources().getString(R.string.lite));
                        item.setIcon("ic_baseline_mood_bad_24");
                    }
                    refreshAdapter();
                    break;
                }
            }
        });
    }

    private void initViewModel() {
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
    }

    /**
     * Routes a tapped entry by its id: most ids start a settings screen, access opens the system
     * notification-listener settings through NLService, privacy opens the policy page in a
     * browser, and exit shows the exit dialog. Ids not listed are ignored.
     */
    private void onSettingSelected(MSettings item) {
        switch (item.getId()) {
            case ID_MAIN:
                startActivity(new Intent(getApplicationContext(), FMainSettings.class));
                break;
            case ID_WIDGET:
                startActivity(new Intent(getApplicationContext(), FWidgetSettings.class));
                break;
            case ID_STATUS_BAR_WIDGET:
                startActivity(new Intent(getApplicationContext(), FStatusbarWidgetSettings.class));
                break;
            case ID_BACKUP: {
                Intent i = new Intent(getApplicationContext(), ABackup.class);
                // ABackup is opened with OPEN_BACKUP set to false.
                i.putExtra(RealmBackupRestore.OPEN_BACKUP, false);
                startActivity(i);
                break;
            }
            case ID_APPLICATIONS:
                startActivity(new Intent(getApplicationContext(), FFilteredAppPackage.class));
                break;
            case ID_INTERFACE:
                startActivity(new Intent(getApplicationContext(), FInterfaceSettings.class));
                break;
            case ID_LOG:
                startActivity(new Intent(getApplicationContext(), ALogsPref.class));
                break;
            case ID_ACCESS:
                startActivity(NLService.getIntentNotificationListenerSettings());
                break;
            case ID_PAYMENT:
                startActivity(new Intent(getApplicationContext(), MakePurchaseFragment.class));
                break;

            case ID_PRIVACY:
                // ACTION_VIEW throws when no installed app handles web pages; the exception is
                // printed and the user stays on this screen.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/nk_privacy_policy.html")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case ID_ABOUT:
                startActivity(new Intent(getApplicationContext(), FAbout.class));
                break;

            case ID_EXIT:
                showExitDialog();

                break;
            default:
                break;

        }
    }

    private void refreshAdapter() {
        // Builds a fresh adapter over the same list and swaps it in, so the changed payment
        // subtitle and icon are bound again.
        adapter = new SettingsAdapter(settingItems, true);
        recyclerView.swapAdapter(adapter, false);
    }

    /**
     * Dialog content depends on whether NLService is running, checked once when the dialog is
     * built. Running: restart title, description plus status line, a button to notification access
     * settings and a restart button. Not running: exit title, the exit question and only an exit
     * button.
     */
    private void showExitDialog() {

        boolean active = Utils.isMyServiceRunning(NLService.class, activity);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(active ? R.string.confirm_restart : R.string.confirm_exit));

        if (active) {
            String message = getString(R.string.exit_description) + "\n";
            message = message + getResources().getString(R.string.notification_service_status, getResources().getString(active ? R.string.active : R.string.inactive));
            alertDialogBuilder
                    .setMessage(message);
        } else {
            alertDialogBuilder
                    .setMessage(getString(R.string.exit_ask));
        }

        if (active)
            alertDialogBuilder.setPositiveButton(getString(R.string.access_to_notifications),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            startActivity(NLService.getIntentNotificationListenerSettings());
                        }
                    });

        alertDialogBuilder
                .setNegativeButton(getResources().getString(active ? R.string.restart : R.string.exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both paths stop NLService first; then a running service leads to
                                // an app restart, and otherwise System.exit ends the process.
                                stopService(new Intent(activity, NLService.class));

                                if (active)
                                    Utils.restartApp(activity);
                                else
                                    System.exit(0);
                            }
                        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
