/*
 * Hosts the main screen: a four-page ViewPager2 driven by a bottom bar, an action bar menu rebuilt
 * for whichever page is showing, and the startup work of the app. onCreate opens a Realm, reads
 * the settings and registers the receivers; onCreateView inflates the layout, shows the
 * permission, battery and restore prompts and starts the DBService tasks; onActivityCreated then
 * wires the bottom bar, pager and billing observer, which need the views found in onCreateView.
 * Search text typed in the action bar is sent out as a local broadcast for the pages, and the hub
 * page reports favorites mode back the same way, which rebuilds the menu. onDestroy unregisters
 * the receivers, dismisses any progress dialog and closes the Realm.
 */
package com.rb.notifykeeper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.adapters.MainFragmentAdapter;
import com.rb.notifykeeper.billing.BillingViewModel;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.device.PowerManagement;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLTestService;

import de.mateware.snacky.Snacky;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import me.ibrahimsn.lib.OnItemSelectedListener;
import me.ibrahimsn.lib.SmoothBottomBar;

/**
 * Registers itself as a back stack listener on the activity's support fragment manager in
 * onActivityCreated.
 */
public class MainActivityFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener {
  
  private View rootView;
  private AppCompatActivity activity;
  
  private BroadcastReceiver favoritesReceiver;
  TaskStatusReceiver progressReceiver;
  /**
   * Read through the static getters below, so other classes get the same ids without holding an
   * instance.
   */
  private static String skuIdAds = "sku_id_ads";
  private static String skuIdPremium = "sku_id_premium";

  private BillingViewModel billingViewModel;
  /**
   * Static, so one map is shared by every instance of this fragment for the life of the process.
   */
  private static Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
  
  private String simpleName = this.getClass().getSimpleName();
  private boolean dbReceiverEnabled = false;
  private Long lastBackPressTime = 0L;
  public static String INTENT = "f_main_intent";
  public static String ACTION = "f_main_action";
  public static String SEARCH = "search_action";
  public static String SEARCH_TEXT = "search_text";
  
  private Snackbar exitSnackbar;
  private ActionBar actionBar;
  private AlertDialog permissionDialog;
  private FragmentManager mainFragmentManager;
  private Gson gson;
  /**
   * Page index read from the launch intent's "selected_page" extra and passed to the pager; 0 (the
   * hub page) when the extra is absent.
   */
  private int selectedPage = 0;
  /**
   * Set true in onDestroy; TaskStatusReceiver checks it so a DBService broadcast arriving late
   * never touches the dialog after teardown.
   */
  private boolean destroyed = false;
  private ProgressDialog progressDialog = null;
  /**
   * Copied from the settings in onCreateView before the stored flag is cleared, so the
   * first-launch value stays in effect for the rest of this fragment's life.
   */
  private boolean firstLaunch = false;
  /**
   * Mirrors the hub page's favorites state, which arrives by local broadcast; onCreateOptionsMenu
   * uses it to pick the favorites icon.
   */
  private boolean favoritesMode;
  private SmoothBottomBar bottomBar;
  private ViewPager2 viewPager;
  private Realm realm;
  private Settings settings;
  /**
   * Guards both registration and unregistration, so repeat calls to either method do nothing until
   * the other one has run.
   */
  private Boolean receiversRegistered = false;

public static String getmSkuIdAds() {
  return skuIdAds;
}

public static String getmSkuIdPremium() {
  return skuIdPremium;
}

/**
 * Registers the DBService status receiver only when dbReceiverEnabled is set; the favorites
 * receiver is always registered. If registration throws, the flag stays false.
 */
private void initServiceAndReceiver() {
  if (!receiversRegistered) {
    try {
      if(dbReceiverEnabled) {
        progressReceiver = new TaskStatusReceiver();
        // The application context outlives the activities a retained fragment sees, so onDestroy
        // can unregister it after a rotation.
        activity.getApplicationContext().registerReceiver(this.progressReceiver, new IntentFilter("com.rb.notifykeeper.services.DBService"));
      }
      
      favoritesReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          // Reacts only when the ACTION extra equals FAV_MODE; the extra under FAV_MODE then
          // carries the new state, and the menu is rebuilt so the favorites icon matches it.
          if ((intent != null) && (intent.hasExtra(FHubView.ACTION)) && (intent.getStringExtra(FHubView.ACTION).equals(FHubView.FAV_MODE))) {
            favoritesMode = intent.getBooleanExtra(FHubView.FAV_MODE, false);
            // we should trigger onCreateOptionsMenu here
            activity.invalidateOptionsMenu();
          }
        }
      };
      // A local broadcast, so only senders inside this process reach the favorites receiver.
      LocalBroadcastManager.getInstance(activity).registerReceiver(this.favoritesReceiver, new IntentFilter(FHubView.INTENT));
      
      receiversRegistered = true;
      
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }
}

/**
 * A normal, system-wide broadcast carrying the command "list" under the notification listener's
 * action; onResume sends it each time the fragment resumes.
 */
private void requestNotificationList() {
  Intent i = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
  i.putExtra("command", "list");
  getActivity().sendBroadcast(i);
}

  /**
   * Bottom bar index i maps directly to pager position i, and onPageSelected sets the active item
   * back, so the two stay in step whichever one changes first.
   */
  private void setupBottomBar() {
  bottomBar.setVisibility(View.VISIBLE);
  bottomBar.setOnItemSelectedListener(new OnItemSelectedListener() {
    @Override
    public void onItemSelect(int i) {
      viewPager.setCurrentItem(i);
    }
  });
}

  /**
   * Page order here is 0 hub, 1 packages, 2 notes and 3 statistics, and the switch in
   * onCreateOptionsMenu depends on that order. Swiping is turned off, so pages change only through
   * the bottom bar or setCurrentItem.
   */
  private void setupViewPager() {
  MainFragmentAdapter pagerAdapter;
  pagerAdapter = new MainFragmentAdapter(mainFragmentManager, activity.getLifecycle());
  pagerAdapter.add(new FHubView());
  pagerAdapter.add(new FMainPackageView());
  pagerAdapter.add(new FMainNoteView());
  pagerAdapter.add(new FStatisticView());
  viewPager.setAdapter(pagerAdapter);
  viewPager.setUserInputEnabled(false);
  viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
    @Override
    public void onPageScrollStateChanged(int state) {
      super.onPageScrollStateChanged(state);
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
    
    @Override
    public void onPageSelected(int position) {
      super.onPageSelected(position);
      bottomBar.setActiveItem(position);
      // Makes the activity call onCreateOptionsMenu again so the menu for the new page is
      // inflated.
      activity.invalidateOptionsMenu();
    }
  });
}

/**
 * Sent on every change of the query text, including an empty string when the field is cleared;
 * receivers of INTENT tell search events apart by ACTION == SEARCH.
 */
private void broadcastSearch(final String searchText) {
  Intent intent = new Intent(INTENT);
  intent.putExtra(ACTION, SEARCH);
  intent.putExtra(SEARCH_TEXT, searchText);
  LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
}
  
/**
 * Asks NLTestService to check the notification listener service; onCreateView calls this each time
 * the view is created.
 */
private void startNotificationTest() {
  Intent serviceIntent = new Intent(getContext(), NLTestService.class).putExtra("task", NLTestService.CHECK_NL_SERVICE);
  activity.startService(serviceIntent);
}

  /**
   * Not cancelable, so the user has to choose: "yes" opens the ABackup activity and "no" only
   * closes the dialog.
   */
  private void showRestoreDialog() {
  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
  builder.setTitle(activity.getString(R.string.backup_amp_restore))
      .setMessage(activity.getString(R.string.restore_from_backup))
      .setCancelable(false)
      .setPositiveButton(
          activity.getString(R.string.yes),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              Intent intent =
                  new Intent(activity, ABackup.class);
              activity.startActivity(intent);
            }
          });
  builder.setNegativeButton(
      activity.getString(R.string.no), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
  AlertDialog alert = builder.create();
  alert.show();
}

/**
 * Each receiver has its own try, so a failure to unregister one does not stop the other, and the
 * flag is cleared afterwards either way.
 */
private void unregisterReceivers() {
  if (receiversRegistered) {
    try {
      if(dbReceiverEnabled) {
        if (progressReceiver != null) {
          try {
            activity.getApplicationContext().unregisterReceiver(this.progressReceiver);
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        }
      }
      
      if (favoritesReceiver != null) {
        try {
          LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.favoritesReceiver);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
      
      receiversRegistered = false;
      
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }
}

  public FragmentManager getMainFragmentManager() {
  return mainFragmentManager;
}

  /**
   * Forwards the notification extras to ANotifySummaryView only when "notifiID" is present, with
   * -1 meaning absent: an intent with notifiID 42 opens the summary for 42, and one without it
   * does nothing. The local favoritesMode is only passed along and leaves the field unchanged.
   */
  public void initNotifySummaryStack(Intent intent) {
  Long notifyId = intent.getLongExtra("notifiID", -1);
  boolean favoritesMode = intent.getBooleanExtra("favoritesMode", false);
  int viewMode = intent.getIntExtra("viewMode", 0);
  boolean search = intent.getBooleanExtra("search", false);
  String titleB = intent.getStringExtra("titleB");
  
  if (notifyId != -1) {
    Intent summaryIntent = new Intent(getActivity(), ANotifySummaryView.class);
    summaryIntent.putExtra("notifiID", notifyId);
    summaryIntent.putExtra("favoritesMode", favoritesMode);
    summaryIntent.putExtra("viewMode", viewMode);
    summaryIntent.putExtra("titleB", titleB);
    summaryIntent.putExtra("search", search);
    startActivity(summaryIntent);
  }
}

/**
 * Must run after onCreateView, because setupBottomBar and setupViewPager use the views found
 * there.
 */
@Override
public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
  super.onActivityCreated(savedInstanceState);
  activity = (AppCompatActivity) getActivity();
  destroyed = false;
  
  gson = new GsonBuilder().create();
  
  mainFragmentManager = activity.getSupportFragmentManager();
  mainFragmentManager.addOnBackStackChangedListener(this);
  setupBottomBar();
  setupViewPager();
  
  // A null bundle means a fresh start rather than a restore, so the launch page and the summary
  // redirect are applied only once and not again after recreation.
  if (savedInstanceState == null) {
    Intent intent = activity.getIntent();
    selectedPage = intent.getIntExtra("selected_page", 0);
    viewPager.setCurrentItem(selectedPage);
    initNotifySummaryStack(activity.getIntent());
  }
  actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
  exitSnackbar = Snacky.builder().setActivity(activity).setDuration(Snackbar.LENGTH_LONG).setText(R.string.press_back_again_to_exit)
      .build();
  
  // Observed with the view lifecycle owner, so updates stop when the view is destroyed; a null
  // status is shown as the lite subtitle.
  billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
  billingViewModel.getPremiumStatusLiveData()
      .observe(getViewLifecycleOwner(), new Observer<PremiumStatus>() {
        @Override
        public void onChanged(@Nullable PremiumStatus premiumStatus) {
          if (premiumStatus != null) {
            setUpActionBar(premiumStatus.getEntitled());
          } else {
            setUpActionBar(false);
          }
        }
      });
}

/**
 * The Realm opened here stays open until onDestroy; onCreateView reads the settings loaded from
 * it.
 */
@Override
public void onCreate(@Nullable Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  activity = (AppCompatActivity) getActivity();
  realm = Realm.getDefaultInstance();
  settings = DBHelperSettings.getSettings(realm);
  favoritesMode = false;

  initServiceAndReceiver();
}

/**
 * Inflates a different menu resource for each pager page and tints every icon with colorIcon.
 */
@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  super.onCreateOptionsMenu(menu, inflater);
  switch (viewPager.getCurrentItem()) {
    case 0:
      inflater.inflate(R.menu.menu_actionbar_hub, menu);//for hub
      
      /**Favorites Mode**/
      if (favoritesMode) {
        // The icon is chosen before it is wrapped and tinted further down, so the tint applies to
        // whichever icon favoritesMode selected.
        menu.findItem(R.id.favorites)
            .setIcon(getResources().getDrawable(R.drawable.ic_list_fav_on));
      } else {
        menu.findItem(R.id.favorites)
            .setIcon(getResources().getDrawable(R.drawable.ic_list_fav_off));
      }
      
      MenuItem searchMenuItem = menu.findItem(R.id.action_search);
      SearchView searchView = (SearchView) searchMenuItem.getActionView();
      
      Drawable wrappedDrawable = DrawableCompat.wrap(searchMenuItem.getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      searchMenuItem.setIcon(wrappedDrawable);
      
      if (searchView != null) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            return false;
          }
          
          @Override
          public boolean onQueryTextChange(String newText) {
            // Returning false leaves the SearchView's default handling in place; the page
            // fragments do the filtering when they receive the broadcast.
            broadcastSearch(newText);
            return false;
          }
        });
      }
      
      wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.favorites).getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      menu.findItem(R.id.favorites).setIcon(wrappedDrawable);
      
      //sort
      wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.sort).getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      menu.findItem(R.id.sort).setIcon(wrappedDrawable);
      
      //rate
      wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.rate).getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      menu.findItem(R.id.rate).setIcon(wrappedDrawable);
      break;
    case 1:
      inflater.inflate(R.menu.menu_actionbar_apppackages, menu);
      
      searchMenuItem = menu.findItem(R.id.action_search);
      searchView = (SearchView) searchMenuItem.getActionView();
      
      wrappedDrawable = DrawableCompat.wrap(searchMenuItem.getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      searchMenuItem.setIcon(wrappedDrawable);
      
      if (searchView != null) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            return false;
          }
          
          @Override
          public boolean onQueryTextChange(String newText) {
            broadcastSearch(newText);
            return false;
          }
        });
      }
      wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.sort).getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      menu.findItem(R.id.sort).setIcon(wrappedDrawable);
      
      break;
    case 2:
      inflater.inflate(R.menu.menu_actionbar_notes, menu);
      
      searchMenuItem = menu.findItem(R.id.action_search);
      searchView = (SearchView) searchMenuItem.getActionView();
      
      wrappedDrawable = DrawableCompat.wrap(searchMenuItem.getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      searchMenuItem.setIcon(wrappedDrawable);
      
      if (searchView != null) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            return false;
          }
          
          @Override
          public boolean onQueryTextChange(String newText) {
            broadcastSearch(newText);
            return false;
          }
        });
      }
      wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.sort).getIcon());
      DrawableCompat
          .setTint(wrappedDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
      menu.findItem(R.id.sort).setIcon(wrappedDrawable);
      
      break;
    case 3:
      inflater.inflate(R.menu.menu_actionbar_statistics, menu);
      break;
  }
  //settings
  Drawable settingsIcon = DrawableCompat.wrap(menu.findItem(R.id.settings).getIcon());
  DrawableCompat.setTint(settingsIcon, ContextCompat.getColor(activity, R.color.colorIcon));
  menu.findItem(R.id.settings).setIcon(settingsIcon);
}

@Override
public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState) {
  // With setRetainInstance(true) the fragment instance and its fields survive a configuration
  // change, and onDestroy does not run for it then.
  rootView = inflater.inflate(R.layout.f_activity_main, container, false);
  setRetainInstance(true);
  setHasOptionsMenu(true);
  destroyed = false;
  viewPager = rootView.findViewById(R.id.main_view_pager);
  bottomBar = rootView.findViewById(R.id.bottomBar);
  // Read before setFirstLaunch(false) below, so the receiver's progress dialog still sees that
  // this is the first launch.
  firstLaunch = settings.isFirstLaunch();
  PowerManagement powerManagement = new PowerManagement();
  // The permission and battery optimization prompts appear only on a fresh creation, never after a
  // restore.
  if (savedInstanceState == null) {
    permissionDialog = NotificationHelper.assessNotificationPermissions(getActivity());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      powerManagement.showBatteryOptimizationInfo((AppCompatActivity) getActivity());
    }
  }

  if (firstLaunch) {
    showRestoreDialog();
    // Clears the stored first-launch flag so the restore prompt appears only once; the callback
    // just returns true.
    DBHelperSettings.setFirstLaunch(false, () -> true);
  }
  
  startNotificationTest();
  
  // Starts two DBService tasks in turn, refreshing the installed packages list and then removing
  // lost data, and each only while an activity is attached.
  Intent dbIntent = new Intent(getContext(), DBService.class).putExtra("task", DBService.UPDATE_INSTALLED_PACKAGES_LIST_CODE);
  Activity activity = this.activity;
  if (activity != null) {
    activity.startService(dbIntent);
  }
  
  dbIntent = new Intent(App.getContext(), DBService.class)
      .putExtra("task", DBService.REMOVE_LOST_DATA_CODE);
  activity = this.activity;
  if (activity != null) {
    activity.startService(dbIntent);
  }
  
  return rootView;
}

/**
 * Receivers are unregistered first, and then the destroyed flag is set before the dialog is
 * dismissed and the Realm closed.
 */
@Override
public void onDestroy() {
  unregisterReceivers();
  destroyed = true;
  if (progressDialog != null) {
    progressDialog.dismiss();
  }
  if (!realm.isClosed()) {
    realm.close();
  }
  super.onDestroy();
}

@Override
public void onPause() {
  super.onPause();
}

@Override
public void onResume() {
  super.onResume();
  requestNotificationList();
}

/**
 * Sets the subtitle to the premium string when entitled and to the lite string otherwise; it does
 * nothing until the action bar has been found.
 */
public void setUpActionBar(boolean premium) {
  if (actionBar != null) {
    String freeVersion = activity.getResources().getString(R.string.lite);
    String subTitle = premium ? activity.getResources().getString(R.string.premium) : freeVersion;
    try {
      actionBar.setSubtitle(subTitle);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }
}

@Override
public void onBackStackChanged() {
}

/**
 * Handles DBService status broadcasts for the installed packages update, and only on first launch.
 * START shows an indeterminate spinner, PROGRESS sets the title from "i" and "size" (i=3, size=120
 * gives "<updating> 3/120") and shows the package name, creating the dialog if START was missed,
 * and FINISH dismisses it.
 */
class TaskStatusReceiver extends BroadcastReceiver { // get broadcast from DB service
  
  @Override
  public void onReceive(Context context, Intent intent) {
    int task = intent.getIntExtra("task", 0);
    int status = intent.getIntExtra("status", 0);
    
    if (!destroyed) {
      if ((status == DBService.STATUS_START) && (task == DBService.UPDATE_INSTALLED_PACKAGES_LIST_CODE)) {
        if (firstLaunch) {
          progressDialog = new ProgressDialog(activity);
          
          progressDialog.setTitle(context.getResources().getString(R.string.updating));
          progressDialog.setCancelable(false);
          progressDialog.setMessage("");
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setIndeterminate(true);
          if (!progressDialog.isShowing()) {
            progressDialog.show();
          }
        }
      }
      
      if ((status == DBService.STATUS_PROGRESS) && (task == DBService.UPDATE_INSTALLED_PACKAGES_LIST_CODE)) {
        if (firstLaunch) {
          if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
          }
          if (progressDialog != null) {
            progressDialog.setTitle(
                context.getResources().getString(R.string.updating) + " " + intent
                    .getIntExtra("i", 0) + "/" + intent.getIntExtra("size", 0));
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(intent.getStringExtra("packageName"));
          }
        }
      }
      
      if ((status == DBService.STATUS_FINISH) && (task == DBService.UPDATE_INSTALLED_PACKAGES_LIST_CODE) && firstLaunch) {
        try {
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
}
