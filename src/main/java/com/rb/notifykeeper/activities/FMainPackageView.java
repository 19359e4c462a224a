/*
 * Shows the stored app packages as a list in a RecyclerView that is filled from a Realm query.
 * Tapping a card opens that package's notifications, and a long press starts a multi-select action
 * mode whose menu can delete, lock or select all. Rows can also be swiped to delete or to lock one
 * package, and locking requires the premium status reported by BillingViewModel. onCreateView
 * builds the views and loads the list, and onActivityCreated then registers one broadcast receiver
 * for notification events and one local receiver for search text. Both receivers and the scroll
 * listener share the autoScroll, packages and selection fields.
 */
package com.rb.notifykeeper.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.rb.notifykeeper.Handler;
import com.rb.notifykeeper.PHeldler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.adapters.PackageAdapter;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.billing.BillingViewModel;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.helpers.SwipeToDeleteCallbackAppPackage;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.receivers.ActionReceiver;
import com.rb.notifykeeper.services.NLTestService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own ActionMode.Callback, so the contextual bar started on long press calls
 * back here to build its menu, handle clicks and clear the selection.
 */
public class FMainPackageView extends BaseFragment implements ActionMode.Callback {
    /**
     * Assigned in onViewCreated; onCreateView declares a local of the same name, so this field is
     * only set after that method returns.
     */
    View rootView=null;
    /**
     * True from the first long press until onDestroyActionMode runs; while it is true, a tap
     * toggles a row instead of opening it.
     */
    private boolean selectionMode = false;
    /**
     * Package ids in the current selection. The list is replaced rather than cleared when a
     * selection starts or ends, and it is handed to the adapter after each change.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * The current query result that the adapter, the scroll listener and the receivers index into;
     * updateAppPackageListInRecyclerView replaces it.
     */
    private RealmResults<AppPackage> packages;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FloatingActionButton scrollTopFab, readAllFab;
    private NotificationEventReceiver notificationReceiver;
    private SwipeRefreshLayout swipeRefresh;
    private MainActivity activity;
    private AlertDialog permissionDialog;
    private AlertDialog sortDialog;
    private RelativeLayout helpLayout;
    private Animation fadeInAnimation;
    private ProgressBar progressBar;
    private Snackbar snackbar;
    private FMainPackageView self;
    private Realm realm;
    private Settings settings;
    private PackageAdapter packageAdapter;
    private ItemTouchHelper itemTouchHelper;
    private SwipeToDeleteCallbackAppPackage swipeDeleteCallback;
    private RecyclerTouchListener touchListener = null;
    private RecyclerView.OnScrollListener scrollListener = null;
    private ActionMode actionMode;
    private boolean destroyed = false;
    /**
     * Written by the swipe callback as the inverse of its allowSearch flag; while true, a long
     * press does not start selection mode.
     */
    public boolean actionModeLock = false;
    /**
     * Read once from settings in onCreateView; it chooses the item animator setup and is passed to
     * every new adapter.
     */
    private boolean effectsOn = false;
    private BroadcastReceiver localReceiver;
    private PHeldler billingHelper;
    private BillingViewModel billingViewModel;
    private String className = getClass().getSimpleName();
    /**
     * Filter passed to the package query; it starts empty and is replaced by the text in each
     * local SEARCH broadcast.
     */
    private String searchText = "";
    /**
     * Stays false until the billing LiveData delivers a status, so lock actions show the buy
     * dialog until then.
     */
    private Boolean premiumEntitled = false;
    private Long savedId = 0L;
    /**
     * When true, each notification event scrolls the list to the top. onCreateView,
     * pull-to-refresh, the scroll-top button and a fling that settles on the first item set it
     * true; onResume and a fling that settles elsewhere set it false.
     */
    private boolean autoScroll = true;

    /**
     * The ViewModel is scoped to the fragment, but the LiveData is observed with the activity as
     * lifecycle owner, so delivery follows the activity's lifecycle. Each call adds one more
     * observer.
     */
    private void observeBilling() {
        billingViewModel =
                ViewModelProviders.of(this).get(BillingViewModel.class);
        billingViewModel.getPremiumStatusLiveData().observe(this.activity,
                premiumStatus -> onPremiumStatus(premiumStatus));
    }

    private void onPremiumStatus(PremiumStatus premiumStatus) {
        // A missing status is treated the same as not entitled.
        if (premiumStatus != null) {
            premiumEntitled = premiumStatus.getEntitled();
        } else {
            premiumEntitled = false;
        }
    }

    private void initServiceAndReceiver() {
        try {
            // If registration throws IllegalArgumentException, it is logged, and
            // notificationReceiver may stay unregistered. A recreated view drops the receivers of
            // the earlier one first.
            if (notificationReceiver != null) activity.unregisterReceiver(notificationReceiver);
            if (localReceiver != null) LocalBroadcastManager.getInstance(activity).unregisterReceiver(localReceiver);
            // Runs only after the old local receiver is unregistered, because it overwrites
            // localReceiver with a fresh instance.
            registerSearchReceiver();
            notificationReceiver = new NotificationEventReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rb.notifykeeper.services.NOTIFICATION_LISTENER");
            // Registered on the activity, which is why onDestroy unregisters it through the same
            // activity.
            activity.registerReceiver(notificationReceiver, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a global broadcast carrying the command "list" on the listener-service action;
     * pull-to-refresh calls it before reloading the list.
     */
    private void requestNotificationList() {
        Intent intent = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("command", "list");
        getActivity().sendBroadcast(intent);
    }

    /**
     * On each event, hides the help label when the list has rows, shows the read-all button and,
     * if autoScroll is on, scrolls to the top after a delay. It reads packages, which is set
     * because onCreateView loads the list before onActivityCreated registers this receiver.
     */
    class NotificationEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("notification_event");
            if (!packages.isEmpty()) {
                helpLayout.setVisibility(View.GONE);
            }
            readAllFab.show();
            if (autoScroll){
                // Only onFinish does work, so this is a one-shot 300 ms delay before scrollToTop;
                // the 1 ms ticks do nothing.
                new CountDownTimer(300, 1) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        scrollToTop();
                    }
                }.start();
            }
        }
    }

    /**
     * The checkbox value sits in a one-element array so the anonymous listener can change it. It
     * starts checked and is passed to the delete as the flag labeled disable_in_filter.
     */
    private void showDeleteConfirmation(ActionMode mode) {
        final boolean[] delRemember = {true};
        View checkBoxView = View.inflate(getActivity(), R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setChecked(delRemember[0]);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                delRemember[0] = isChecked;
            }
        });
        checkBox.setText(getString(R.string.disable_in_filter));
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.delete_ask));
        // The message is formatted with the number of selected ids; for example, three selected
        // packages give a count of 3.
        dialog.setMessage(getString(R.string.remove_app_package, selectedIds.size()));
        dialog.setView(checkBoxView);
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete.
                DBHelper.removeAppPackageListFromDB(
                        selectedIds,
                        delRemember[0],
                        activity,
                        new DBHelper.OnDBChangeListener() {
                            @Override
                            public boolean onChanged() {
                                return false;
                            }
                        });
                // Finishing the mode runs onDestroyActionMode, which clears the selection and the
                // adapter's highlights.
                if (mode != null) {
                    mode.finish();
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mode != null) {
                    mode.finish();
                }
            }
        });
        // No cancel listener is set, so closing the dialog with back leaves the action mode and
        // the selection open.
        dialog.show();
    }

    /**
     * With hide true, it first hides the scroll-top button; in all cases it then sets the click
     * listeners of both buttons. The scroll listener calls it with false each time the button
     * comes back, which reassigns the same behavior.
     */
    private void configureFabs(boolean hide) {
        if (hide) {
            scrollTopFab.hide();
        }
        scrollTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping to the top also turns autoScroll back on, so later notification events
                // keep the list at the top.
                scrollToTop();
                autoScroll = true;
                scrollTopFab.hide();
            }
        });
        readAllFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An explicit broadcast to ActionReceiver with the READ_ALL action. The button
                // hides right away and reappears on the next upward scroll or notification event.
                Intent actionReceiver = new Intent(activity, ActionReceiver.class);
                actionReceiver.putExtra(ActionReceiver.ACTION, ActionReceiver.READ_ALL);
                activity.sendBroadcast(actionReceiver);
                readAllFab.hide();
            }
        });
    }

    private void setupRecyclerView() {
        // With effects off there is no item animator. With effects on, the default animator, a
        // DefaultItemAnimator and so a SimpleItemAnimator, keeps add and remove animations but has
        // its change animations turned off.
        if (!effectsOn) {
            recyclerView.setItemAnimator(null);
        } else {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(layoutManager);

        // Swipe to delete or lock.
        SwipeToDeleteCallbackAppPackage swipeHandler =
                new SwipeToDeleteCallbackAppPackage(activity,
                        new SwipeToDeleteCallbackAppPackage.OnSwipeToDeleteCallbackAppPackage() {
                            @Override
                            public boolean onDeleteSwipe(final int position) {
                                FMainPackageView.this.deleteItemSwipe(position);
                                return true;
                            }

                            @Override
                            public boolean onLockSwipe(final int position) {
                                FMainPackageView.this.lockItemSwipe(position);
                                return true;
                            }

                            // Turns long-press selection off while the swipe callback reports that
                            // search is not allowed, and back on when it reports it is.
                            @Override
                            public boolean onSwiped(boolean allowSearch, int position) {
                                actionModeLock = !allowSearch;
                                return true;
                            }
                        });
        swipeDeleteCallback = swipeHandler;
        itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        scrollListener = new RecyclerView.OnScrollListener() {
            // Per-listener flag that records whether the scroll-top button was hidden by a
            // downward scroll.
            boolean fabsHidden = false;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy scrolls down: the scroll-top button is hidden once, and the
                // read-all button is hidden on every call.
                if (dy > 0) {
                    if (!fabsHidden) {
                        fabsHidden = true;
                        scrollTopFab.hide();
                    }
                    readAllFab.hide();
                }
                if (dy < 0) {
                    readAllFab.show();
                }
                // Only a fast upward step brings back the scroll-top button. For example, dy = -30
                // shows only read-all, while dy = -80 after a downward scroll also shows
                // scroll-top.
                if (dy < -70 && fabsHidden) {
                    configureFabs(false);
                    scrollTopFab.show();
                    fabsHidden = false;
                }
                // Only while a fling settles, compares the first visible row with the first
                // package by id. At the top, autoScroll is turned on and the scroll-top button
                // hidden; elsewhere autoScroll is turned off. An empty list makes first() throw,
                // and a NO_POSITION result of -1 makes get throw; both end in the catch.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    try {
                        AppPackage firstPackage = packages.first();
                        AppPackage firstVisiblePackage = packages.get(layoutManager.findFirstVisibleItemPosition());
                        if (firstPackage != null && firstVisiblePackage != null) {
                            if (firstVisiblePackage.getPackageID().equals(firstPackage.getPackageID())) {
                                if (!autoScroll) {
                                    autoScroll = true;
                                }
                                configureFabs(true);
                            } else {
                                if (autoScroll) {
                                    autoScroll = false;
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Tap to select or open. Long press to launch action mode.
        touchListener = new RecyclerTouchListener(
                getActivity(),
                recyclerView,
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(final View view, final int position) {
                        // In selection mode a tap toggles the row. Any snackbar is dismissed first
                        // when the notification query with these flags returns rows.
                        if (selectionMode) {
                            if (DBHelper.getNotifis(
                                    null,
                                    "",
                                    null,
                                    null,
                                    false,
                                    false,
                                    true,
                                    false,
                                    true,
                                    true,
                                    true,
                                    -1,
                                    false).size() > 0 && snackbar != null) {
                                snackbar.dismiss();
                            }
                            toggleSelection(position);
                        } else {
                            // Outside selection mode, the tap does not open anything itself. It
                            // installs a click listener on the card, and that card click opens
                            // AMainNotifyView with the package id.
                            try {
                                AppPackage appPackage = packages.get(position);
                                if (appPackage != null) {
                                    view.findViewById(R.id.cardViewAppPackage).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // isValid fails once the Realm object has been
                                            // deleted, for example by a swipe between the tap and
                                            // the click, so no screen is opened for a removed
                                            // package.
                                            if (position <= packages.size() && appPackage.isValid()) {
                                                // Go to each notification for the respective package.
                                                Intent intent = new Intent(getActivity(), AMainNotifyView.class);
                                                // Pass on package id.
                                                intent.putExtra("packageID", appPackage.getPackageID());
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        // The card's click listener is replaced with a no-op, which drops any open
                        // action set by an earlier tap.
                        if (!actionModeLock) {
                            view.findViewById(R.id.cardViewAppPackage).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });

                            if (DBHelper.getNotifis(
                                    null,
                                    "",
                                    null,
                                    null,
                                    false,
                                    false,
                                    false,
                                    false,
                                    true,
                                    true,
                                    true,
                                    -1,
                                    false).size() > 0 && snackbar != null) {
                                snackbar.dismiss();
                            }
                            // Only the first long press starts a selection: it uses a new id list,
                            // starts the action mode if none is active and selects the pressed
                            // row. Later long presses in selection mode do nothing.
                            if (!selectionMode) {
                                selectedIds = new ArrayList<>();
                                selectionMode = true;
                                if (actionMode == null) {
                                    actionMode = getActivity().startActionMode(FMainPackageView.this);
                                }
                                toggleSelection(position);
                            }
                        }
                    }
                }
        );
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView.addOnScrollListener(scrollListener);
        if (touchListener != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
        }
        recyclerView.addOnItemTouchListener(touchListener);
    }

    private void registerSearchReceiver() {
        // Listens on MainActivityFragment.INTENT and acts only on the SEARCH action: it stores the
        // text and rebuilds the list with swapAdapter.
        localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if (intent.hasExtra(MainActivityFragment.ACTION)) {
                        String action = intent.getStringExtra(MainActivityFragment.ACTION);
                        if (action.equals(MainActivityFragment.SEARCH)) {
                            searchText = intent.getStringExtra(MainActivityFragment.SEARCH_TEXT);
                            FMainPackageView.this.updateAppPackageListInRecyclerView(false);
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                localReceiver,
                new IntentFilter(MainActivityFragment.INTENT));
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onRefresh() {
                        permissionDialog = NotificationHelper.assessNotificationPermissions(activity);
                        requestNotificationList();
                        autoScroll = true;
                        FMainPackageView.this.updateAppPackageListInRecyclerView(false);
                        startNotificationService();
                    }
                }
        );
    }

    /**
     * Add / remove the package id from the selection.
     * @param position of selection.
     */
    private void toggleSelection(int position) {
        // Adds the row's package id if it is absent and removes it by value if present, then shows
        // the count as the title. When the count reaches zero, the mode is finished, which resets
        // the selection. For example, selecting two rows and then untoggling one sets the title to
        // "1". Nothing happens while no action mode is active.
        try {
            AppPackage selection = packageAdapter.getItem(position);
            if (selection != null && actionMode != null) {
                if (selectedIds.contains(selection.getPackageID())) {
                    selectedIds.remove(selection.getPackageID());
                } else {
                    selectedIds.add(selection.getPackageID());
                }
                if (selectedIds.size() > 0) {
                    actionMode.setTitle(String.valueOf(selectedIds.size()));
                } else {
                    actionMode.setTitle("");
                    actionMode.finish();
                }
                packageAdapter.setSelectedIds(selectedIds, position);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void scrollToTop() {
        // recyclerView is null until onCreateView has run.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * If the selected count equals the list size, toggling every row deselects them all, and the
     * last toggle ends the mode. Otherwise only unselected rows are toggled. For example, with 5
     * packages and 2 selected, 3 toggles run and the title becomes "5".
     */
    private void selectAll() {
        int selectedCount = selectedIds.size();
        int packageCount = packages.size();
        if (selectedCount == packageCount) {
            // Deselect
            for (int i = 0; i < packages.size(); i++) {
                toggleSelection(i);
            }
        } else {
            for (int i = 0; i < packages.size(); i++) {
                AppPackage appPackage = packages.get(i);
                // Select all. but we don't wanna toggle back on already added.
                if (appPackage != null) {
                    if (!selectedIds.contains(appPackage.getPackageID())) {
                        toggleSelection(i);
                    }
                }
            }
        }
    }

    private void startNotificationService() {
        // Starts NLTestService with the CHECK_NL_SERVICE task; pull-to-refresh calls this after
        // reloading.
        Intent serviceIntent = new Intent(getContext(), NLTestService.class).putExtra("task", NLTestService.CHECK_NL_SERVICE);
        activity.startService(serviceIntent);
    }

    private void showSortDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = inflater.inflate(R.layout.package_sort, null, false);
        final CheckBox ascBox = promptsView.findViewById(R.id.checkBoxAsc);
        RadioGroup fieldsGroup = promptsView.findViewById(R.id.fieldsRadioGroup);
        RadioButton nameRadioButton =  promptsView.findViewById(R.id.nameRadioButton);
        RadioButton countRadioButton =  promptsView.findViewById(R.id.countRadioButton);
        RadioButton timeRadioButton =  promptsView.findViewById(R.id.timeRadioButton);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.sort_by));

        // The radio button for the stored field is checked: "appName", "notifCount" or "postTime".
        // Any other stored value leaves none checked.
        if (settings.getPackagesSortBy().equals("appName")) {
            nameRadioButton.setChecked(true);
        }

        if (settings.getPackagesSortBy().equals("notifCount")) {
            countRadioButton.setChecked(true);
        }

        if (settings.getPackagesSortBy().equals("postTime")) {
            timeRadioButton.setChecked(true);
        }

        // The checkbox starts from the stored ascending flag.
        ascBox.setChecked(settings.isPackagesSortAsc());

        dialog.setView(promptsView);

        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int checkedId = fieldsGroup.getCheckedRadioButtonId();
                String sortBy = "appName";
                // With no radio button checked, the id matches no case and sortBy stays "appName".
                // For example, choosing count with ascending unchecked saves ("notifCount",
                // false).
                switch (checkedId) {
                    case R.id.countRadioButton: {
                        sortBy = "notifCount";
                    }
                    break;
                    case R.id.nameRadioButton: {
                        sortBy = "appName";
                    }
                    break;
                    case R.id.timeRadioButton: {
                        sortBy = "postTime";
                    }
                    break;
                    default:
                        break;
                }
                // The list is reloaded only in the settings callback, after the new sort has been
                // saved.
                DBHelperSettings.setAppPackagesSort(sortBy, ascBox.isChecked(), new DBHelperSettings.OnSettingChangeListener() {
                    @Override
                    public boolean onChanged() {
                        FMainPackageView.this.updateAppPackageListInRecyclerView(false);
                        return true;
                    }
                });
            }
        });

        sortDialog = dialog.create();
        sortDialog.show();
    }

    public void deleteItemSwipe(final int position) {
        // Toggles the row first, which has an effect only while an action mode is active. The
        // delete then always removes just this package, with the remember flag false.
        toggleSelection(position);
        swipeRefresh.setRefreshing(true);
        DBHelper.removeAppPackageListFromDB(
                Collections.singletonList(packageAdapter.getItem(position).getPackageID()),
                false,
                activity,
                new DBHelper.OnDBChangeListener() {
                    @Override
                    public boolean onChanged() {
                        // The destroyed check keeps a late database callback from touching the
                        // views after onDestroy.
                        if (!destroyed) {
                            swipeRefresh.setRefreshing(false);
                            packageAdapter.notifyItemChanged(position);
                        }
                        return true;
                    }
                });
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public PackageAdapter getAdapter() {
        return packageAdapter;
    }

    /**
     * Sums the notification count over the current results; it returns 0 before the first load.
     */
    public int getNotifsCount() {
        int n = 0;
        if (packages != null) {
            for (AppPackage appPackage : packages) {
                n += appPackage.getNotifCount();
            }
        }
        return n;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public String getTAG() {
        return className;
    }

    public void lockItemSwipe(final int position) {
        // Without entitlement, the buy dialog is shown instead, and its callback redraws the
        // swiped row.
        if (premiumEntitled) {
            swipeRefresh.setRefreshing(true);
            DBHelper.setDeleteLockList(
                    Collections.singletonList(packageAdapter.getItem(position).getPackageID()),
                    new DBHelper.OnDBChangeListener() {
                        @Override
                        public boolean onChanged() {
                            if (!destroyed) {
                                swipeRefresh.setRefreshing(false);
                                packageAdapter.notifyItemChanged(position);
                            }
                            return true;
                        }
                    }
            );
        } else {
            billingHelper.showBuyPremium(new PHeldler.OnBillingChange() {
                @Override
                public boolean onChanged() {
                    if (!destroyed) {
                        packageAdapter.notifyItemChanged(position);
                    }
                    return true;
                }
            });
        }
        // Detaching and reattaching the helper resets its swipe state, which runs in every branch.
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.action_delete) {
            if (itemId == R.id.action_lock) {
                if (premiumEntitled) {
                    // Lock items in DB.
                    DBHelper.setDeleteLockList(
                            selectedIds,
                            new DBHelper.OnDBChangeListener() {
                                @Override
                                public boolean onChanged() {
                                    return true;
                                }
                            });
                } else {
                    billingHelper.showBuyPremium(new PHeldler.OnBillingChange() {
                        @Override
                        public boolean onChanged() {
                            FMainPackageView.this.updateAppPackageListInRecyclerView(false);
                            return true;
                        }
                    });
                }
                mode.finish();
            } else if (itemId == R.id.action_select_all) {
                selectAll();
            } else {
                return false;
            }
        } else {
            showDeleteConfirmation(mode);
        }
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initServiceAndReceiver();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_action_select_packages, menu);
        Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.action_lock).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_lock).setIcon(drawable);
        drawable = DrawableCompat.wrap(menu.findItem(R.id.action_delete).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_delete).setIcon(drawable);
        drawable = DrawableCompat.wrap(menu.findItem(R.id.action_select_all).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_select_all).setIcon(drawable);
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.f_main_package_view, container, false);
        setRetainInstance(false);
        setHasOptionsMenu(true);
        Handler.setHighPriorityView(false);
        this.destroyed = false;
        this.activity = (MainActivity) getActivity();
        this.self = this;
        // Enable auto scroll on initial launch.
        autoScroll = true;

        this.fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(500);

        billingHelper = new PHeldler(activity);
        observeBilling();
        swipeRefresh = rootView.findViewById(R.id.swipe_container_package);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = rootView.findViewById(R.id.recyclerViewPackage);
        scrollTopFab = rootView.findViewById(R.id.foatAB);
        readAllFab = rootView.findViewById(R.id.foatABReadAll);
        this.helpLayout = rootView.findViewById(R.id.rlHelp);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.realm = Realm.getDefaultInstance();
        this.settings = DBHelperSettings.getSettings(realm);
        this.effectsOn = settings.isEffectsOn();
        // Show or hide the help label first time around only.
        if (this.settings.isFirstLaunch()) {
            helpLayout.setVisibility(View.VISIBLE);
        } else {
            helpLayout.setVisibility(View.GONE);
        }
        setupRecyclerView();
        updateAppPackageListInRecyclerView(false);
        setupSwipeRefresh();
        configureFabs(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (DBHelper.getNotifis(
                null,
                "",
                null,
                null,
                false,
                false,
                false,
                false,
                true,
                true,
                true,
                -1,
                false).size() > 0) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
        if (!realm.isClosed()) {
            realm.close();
        }
        if (notificationReceiver != null) {
            try {
                activity.unregisterReceiver(notificationReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(localReceiver);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        selectionMode = false;
        selectedIds = new ArrayList<>();
        packageAdapter.setSelectedIds(new ArrayList<Long>());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.sort) {
            showSortDialog();
            return true;
        } else if (id == R.id.settings) {
            Intent intent = new Intent(getContext(), FSettings.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Stop auto scrolling to the top after resuming.
        super.onResume();
        autoScroll = false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    /**
     * Runs a new query with searchText and builds a new adapter each time. With attachAdapter
     * false, swapAdapter with false keeps the current row views for reuse. The refresh spinner is
     * shown only while the progress bar is already hidden, and it is stopped again before this
     * method returns.
     */
    public void updateAppPackageListInRecyclerView(boolean attachAdapter) {
        if (progressBar.getVisibility() == View.GONE) {
            swipeRefresh.setRefreshing(true);
        }
        packages = DBHelper.getAllAppPackagesAsync(
                searchText,
                -1,
                false);
        packageAdapter = new PackageAdapter(packages, selectionMode, settings.isShowPackageName(), effectsOn);
        if (attachAdapter) {
            recyclerView.setAdapter(packageAdapter);
        } else {
            recyclerView.swapAdapter(packageAdapter, false);
        }

        swipeRefresh.setRefreshing(false);
        // The selection is applied again because the new adapter starts without it.
        packageAdapter.setSelectedIds(selectedIds);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        // An empty result, for example from a search that matches nothing, shows the help label
        // again.
        if (packages.isEmpty()) {
            helpLayout.setVisibility(View.VISIBLE);
        } else {
            helpLayout.setVisibility(View.GONE);
        }
    }
}
