package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.rb.notifykeeper.ActionsHolder;
import com.rb.notifykeeper.Handler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.NMessagesAdapterMeta;
import com.rb.notifykeeper.adapters.NotifyAdapter;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.AlertDialogsHelper;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.helpers.SwipeToDeleteCallbackNotify;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.FilteredAppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.services.DBService;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.ibrahimsn.lib.OnItemSelectedListener;
import me.ibrahimsn.lib.SmoothBottomBar;

/**
 * Implements ActionMode.Callback itself, so the contextual selection bar started from a long press
 * calls back into this fragment's onCreateActionMode, onPrepareActionMode, onActionItemClicked and
 * onDestroyActionMode.
 */
public class FMainNotifyView extends BaseFragment implements ActionMode.Callback {
    private View rootView;
    /**
     * Row id of the AppPackage whose notifications are shown, or -1 when the intent carried no
     * packageID. It keys the DBHelper queries and the favourites and view-mode settings stored per
     * package.
     */
    private Long packageId;
    /**
     * Package name of appPackage, left empty when no package was found. PackageReceiver compares
     * incoming broadcasts against it, and the date-range query and the filter-settings menu item
     * use it too.
     */
    private String packageName = "";
    private boolean favoritesMode;
    /**
     * Holds 0, 1 or 2, matching the list, group and chat entries of the view-mode dialog.
     * applyViewMode rewrites it before every query, so the intent value only survives as chat mode
     * inside a titled view.
     */
    private int viewMode;
    /**
     * True when rows are shown through NotifyAdapter, false for NMessagesAdapterMeta. It flips the
     * scroll direction, the fab icon and hide rules, the refresh edge, sort-menu visibility,
     * long-press selection and whether action buttons are built.
     */
    private boolean adapterNotifyMode;
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private RecyclerTouchListener touchListener = null;
    private RecyclerView.OnScrollListener scrollListener = null;
    /**
     * Notification whose summary screen opens after each list load; -1 means none. onPause and a
     * restored state reset it to -1 so the summary is not opened again on the next reload.
     */
    private Long selectedNotifiId;
    private LinearLayoutManager layoutManager;
    private String titleText;
    private AppPackage appPackage = null;
    private Snackbar snackbar;
    private SwipyRefreshLayout refreshLayout;
    private PackageReceiver packageReceiver;
    private DBServiceReceiver dbServiceReceiver;
    private Realm realm;
    private Settings settings;
    /**
     * Copied from Settings in onCreate. When false the RecyclerView gets no item animator at all;
     * the flag is also passed into NotifyAdapter.
     */
    private boolean effectsOn = false;
    private boolean effectsIcons = false;
    private SmoothBottomBar bottomBar;
    private RelativeLayout helpLayout;
    private RelativeLayout sendMessageContainer;
    private LinearLayout bottomLayout;
    private ProgressBar progressBar;
    private ProgressBar sendProgressBar;
    private EditText sendEdit;
    private ImageButton sendButton;
    private AppCompatActivity activity;
    /**
     * Live Realm results from the most recent query. Adapter positions index straight into it, so
     * it has to be the same list the current adapter was built on.
     */
    private RealmResults<Notifi> notifies;
    private RealmRecyclerViewAdapter adapter;
    private ItemTouchHelper swipeTouchHelper;
    /**
     * Multi-select state for the contextual action mode. selectedIds holds notification ids rather
     * than positions, so a selection stays attached to the same rows when the live results
     * reorder, and it is handed to the adapter for highlighting.
     */
    private boolean selectionMode = false;
    private List<Long> selectedIds = new ArrayList<>();
    private ActionMode actionMode;
    private GridLayout buttonContainer;
    private AlertDialog permissionDialog;
    private FrameLayout blockerView;
    private FrameLayout sendEditBlocker;
    /**
     * When true, the next list update or matching listener broadcast scrolls back to position 0.
     * Settling a fling away from the first row clears it and settling on the first row sets it
     * again, so reloads do not jump while the user reads further down.
     */
    private boolean refreshPending;
    private Animation fadeInAnimation;
    private SearchView searchView;
    private AlertDialog sortDialog;

    /**
     * When true, the list comes from DBHelper.getNotifisRange between fromDate and untilDate
     * instead of the package and title query, and the action bar keeps titleText as its subtitle.
     */
    private Boolean isFromDateRange = false;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yy");

    private String logTag = getClass().getSimpleName();
    private String searchQuery = "";
    /**
     * Set at the end of onDestroy. Asynchronous DB callbacks and DBServiceReceiver check it before
     * they touch the refresh layout or the list state.
     */
    private boolean closing = false;

    /**
     * Public flag that is true while a swipe is held down (released false). Long presses are
     * ignored while it is set, so one gesture cannot both swipe a row and start selection mode.
     */
    public boolean actionModeLock = false;
    /**
     * Prevents registering the receivers twice, since both onCreateView and onResume call
     * initServiceAndReceiver. It also prevents unregistering receivers that are not currently
     * registered.
     */
    private boolean receiversRegistered = false;
    private boolean showOngoing = false;
    private boolean showMedia = false;
    /**
     * Both bounds start at the current time and are overwritten only when the intent sets
     * isFromDateRange with both bounds present. They are forwarded to the summary and gallery
     * screens either way.
     */
    private Calendar fromDate = Calendar.getInstance();
    private Calendar untilDate = Calendar.getInstance();

    /**
     * Replaced with the tapped row's id on every bindItemClicks call. The card and summary
     * listeners read this field when they fire, not the id they were created with.
     */
    private Long clickedNotifiId = -3412354256534L;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs once per retained instance. It opens the Realm kept until onDestroy and reads the
        // effect settings that setupRecyclerView and the adapters depend on.
        super.onCreate(savedInstanceState);

        // Keeps this fragment object, with its Realm, selection and filter fields, across
        // configuration changes. onCreateView still rebuilds every view each time.
        setRetainInstance(true);

        activity = (AppCompatActivity) getActivity();

        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);
        effectsOn = settings.isEffectsOn();
        effectsIcons = settings.isEffectsIcons();
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters in this method. Views are looked up and intent state is read before the
        // first updateNotifisListInRecyclerView call, because the update uses titleText,
        // appPackage, progressBar, refreshLayout and recyclerView.
        rootView = inflater.inflate(R.layout.f_main_notify_view, container, false);

        setHasOptionsMenu(true);

        // Raised here and lowered again at the start of onDestroy, so it stays set for as long as
        // this view exists.
        Handler.setHighPriorityView(true);

        activity = (AppCompatActivity) getActivity();

        // Makes the first load end scrolled to position 0.
        refreshPending = true;

        refreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipe_container_notifs);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewNotify);
        layoutManager = new LinearLayoutManager(activity);

        fab = (FloatingActionButton) rootView.findViewById(R.id.foatAB);
        bottomBar = (SmoothBottomBar) rootView.findViewById(R.id.bottomBar);
        sendMessageContainer = (RelativeLayout) rootView.findViewById(R.id.sendMessageContainer);
        helpLayout = (RelativeLayout) rootView.findViewById(R.id.rlHelp);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        sendEdit = (EditText) rootView.findViewById(R.id.sendEdit);
        sendButton = (ImageButton) rootView.findViewById(R.id.sendButton);
        blockerView = (FrameLayout) rootView.findViewById(R.id.blocker);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottomLayout);
        sendProgressBar = (ProgressBar) rootView.findViewById(R.id.sendProgressBar);
        sendEditBlocker = (FrameLayout) rootView.findViewById(R.id.messagesSendEditBlocker);
        buttonContainer = (GridLayout) rootView.findViewById(R.id.buttonContainer);

        Intent intent = activity.getIntent();
        // -1 is the sentinel for no notification. updateNotifisListInRecyclerView only opens a
        // summary when this differs from -1, and openGroupView only forwards it in that case.
        selectedNotifiId = intent.getLongExtra("notifiID", -1);
        packageId = intent.getLongExtra("packageID", -1);

        isFromDateRange = intent.getBooleanExtra("isFromDateRange", false);
        long fromDateTime = intent.getLongExtra("fromDateTime", -1);
        long untilDateTime = intent.getLongExtra("untilDateTime", -1);

        // Both bounds must be present. Otherwise fromDate and untilDate keep the current time even
        // though isFromDateRange stays true, and the range query runs over that empty window.
        if (isFromDateRange && fromDateTime != -1 && untilDateTime != -1) {

            fromDate.setTimeInMillis(intent.getLongExtra("fromDateTime", -1));
            untilDate.setTimeInMillis(intent.getLongExtra("untilDateTime", -1));
        }

        favoritesMode = intent.getBooleanExtra("favoritesMode", false);
        viewMode = intent.getIntExtra("viewMode", 0);
        titleText = intent.getStringExtra("titleB");

        showMedia = intent.getBooleanExtra("showMedia", false);
        // The key 'showOngoin' is the same one written by openGroupView, openSummary and the
        // gallery intent, so a nested screen reads back exactly what this one sent. All of these
        // keys must change together.
        showOngoing = intent.getBooleanExtra("showOngoin", false);

        // A missing title means the package-wide view. Const.DEFAULT_VIEW is the marker that every
        // later title check compares against.
        if (titleText == null) {
            titleText = Const.DEFAULT_VIEW;
        }
        if (packageId != null && packageId != -1) {
            appPackage = DBHelper.getAppPackageById(packageId);
            if (appPackage != null) {
                packageName = appPackage.getPackageName();
            }
        }

        // Replaces the intent's favoritesMode with the setting stored for this package id, so the
        // favourites filter follows the package rather than the caller.
        favoritesMode = DBHelper.isAppPackageByIdInFavoritesMode(packageId);

        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The first load runs before the recycler view is configured. setupRecyclerView only adds
        // the layout manager, animator and listeners, and it keeps the adapter swapped in here.
        updateNotifisListInRecyclerView(false);

        setupRecyclerView();
        setupRefreshLayout();
        setupBottomBar();

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

        fadeInAnimation.setDuration(750);

        // The fab starts hidden. It only appears after a fast scroll in the right direction calls
        // setFabState(false) and shows it.
        setFabState(true);
        initServiceAndReceiver();

        // Broadcasts the same 'list' command that sendListCommand sends on pull-to-refresh, asking
        // the listener service to list current notifications as the screen opens.
        Intent i = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
        i.putExtra("command", "list");
        activity.sendBroadcast(i);

        return rootView;
    }

    /* main functions */
    private void applyViewMode() {

        // For the package-wide view the mode stored on appPackage wins. For a titled view only
        // chat mode (2) survives, and only when neither media nor ongoing rows are shown. Example:
        // a titled view opened with viewMode 1 becomes 0, and one opened with 2 and showMedia true
        // also becomes 0, so adapterNotifyMode ends up true in both.
        if (titleText.equals(Const.DEFAULT_VIEW)) {
            viewMode = appPackage.getViewMode();
        } else {

            if (viewMode == 2) {
                if (showOngoing || showMedia) {
                    viewMode = 0;
                }
            } else {
                viewMode = 0;
            }
        }

        // only a single conversation in chat mode uses the messages adapter
        adapterNotifyMode = viewMode != 2
                || titleText.equals(Const.DEFAULT_VIEW) || showMedia || showOngoing;

        // Only the notify adapter hides the reply box here. In chat mode the box keeps whatever
        // visibility it already has.
        if (adapterNotifyMode == true) {

            sendMessageContainer.setVisibility(View.GONE);

        }

        Log.d(logTag, "viewMode: " + viewMode);
        Log.d(logTag, "titleB: " + titleText.equals(Const.DEFAULT_VIEW));

    }

    /**
     * A pull re-checks notification access and stores the returned dialog so onDestroy can dismiss
     * it. It then asks the listener service to re-list and reloads with refreshPending set, so the
     * reload ends at position 0.
     */
    private void setupRefreshLayout() {

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                permissionDialog = NotificationHelper.assessNotificationPermissions(activity);
                sendListCommand();

                refreshPending = true;
                updateNotifisListInRecyclerView(true);
            }
        });

    }

    /**
     * Wires swipe, scroll and touch handling onto recyclerView. All three handlers read notifies,
     * adapter and the mode fields when an event arrives, so they keep working after
     * updateNotifisListInRecyclerView swaps adapters.
     */
    private void setupRecyclerView() {

        // Without effects the animator is removed entirely. With effects only change animations
        // are turned off, so rebinding a row after a favourite or read update does not cross-fade
        // it.
        if (effectsOn == false) {
            recyclerView.setItemAnimator(null);
        } else {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(layoutManager);

        swipeTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallbackNotify(activity, new SwipeToDeleteCallbackNotify.OnSwipeToDeleteCallbackNotify() {

            @Override
            public boolean onDeleteSwipe(int pos) {
                deleteItemSwipe(pos);

                return true;

            }

            @Override
            public boolean onFavouriteSwipe(int pos) {
                favItemSwipe(pos);

                return true;
            }

            @Override
            public boolean onSwiped(boolean released, int pos) {
                // While a swipe is held (released false) the lock blocks long-press selection. It
                // clears once the finger lifts.
                actionModeLock = !released;

                return true;
            }
        }));

        swipeTouchHelper.attachToRecyclerView(recyclerView);

        // In notify mode the list reads top-down, so scrolling down (dy > 0) hides the fab and a
        // fast upward move of more than 70 pixels in one callback shows an up-arrow fab. In the
        // reversed chat layout the signs swap. fabHidden belongs to this listener, so it only
        // tracks the hides made here.
        scrollListener = new RecyclerView.OnScrollListener() {
            boolean fabHidden = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (adapterNotifyMode == true) {

                    if (dy > 0 && fabHidden == false) {
                        fabHidden = true;
                        fab.hide();
                    }
                } else {

                    if (dy < 0 && fabHidden == false) {
                        fabHidden = true;
                        fab.hide();
                    }
                }

                if (adapterNotifyMode == true) {

                    if (dy < -70 && fabHidden == true) {
                        setFabState(false);
                        fab.show();
                        fabHidden = false;
                    }

                } else {

                    if (dy > 70 && fabHidden == true) {
                        setFabState(false);
                        fab.show();
                        fabHidden = false;
                    }
                }

                // Only while a fling settles. If the first visible row is notifies.first(),
                // refreshPending is set and the fab hidden, because the user is already at the
                // start; any other first row clears refreshPending. Index errors from an empty or
                // shifting list are caught and only logged.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {

                    try {
                        Notifi first = notifies.first();
                        Notifi firstVisible = notifies.get(
                                layoutManager.findFirstVisibleItemPosition());

                        if (firstVisible != null && first != null) {

                            if (firstVisible.getNotifiID().equals(first.getNotifiID())) {

                                if (!refreshPending) {
                                    refreshPending = true;
                                }
                                setFabState(true);
                            } else {
                                if (refreshPending) {
                                    refreshPending = false;
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // In selection mode a tap toggles the row. Otherwise the result depends on viewMode: list
        // mode binds the row's card and summary listeners, while group mode and the package-wide
        // chat view open a nested group screen when the row's title holds more than one
        // notification.
        touchListener = new RecyclerTouchListener(activity, recyclerView, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onClick(View view, int position) {

                if (selectionMode) {

                    toggleItemSelection(position);
                } else {

                    try {
                        Notifi notifi = notifies.get(position);

                        if (notifi != null) {

                            Log.d(logTag, "titleB: " + titleText);
                            Log.d(logTag, "viewMode: " + viewMode);

                            switch (viewMode) {

                                case 0:
                                    // bindItemClicks installs listeners on the row's card and
                                    // summary button that mark the notification read and then open
                                    // it or its summary.
                                    bindItemClicks(view, notifi);
                                    break;

                                case 1:
                                    // More than one notification sharing the row's title makes the
                                    // row a group. Example: three messages in one conversation
                                    // open a group screen, while a single message is handled like
                                    // a list row.
                                    if (DBHelper.getNotifiesInTitle(
                                            notifi,
                                            showMedia,
                                            showOngoing,
                                            favoritesMode,
                                            -1
                                    ).size() > 1) {
                                        openGroupView(notifi);
                                    } else {
                                        bindItemClicks(view, notifi);
                                    }

                                    break;

                                case 2:

                                    // In a titled chat view every row goes straight to
                                    // bindItemClicks, because that screen already shows a single
                                    // group.
                                    if (titleText.equals(Const.DEFAULT_VIEW)) {

                                        if (DBHelper.getNotifiesInTitle(
                                                notifi,
                                                showMedia,
                                                showOngoing,
                                                favoritesMode,
                                                -1
                                        ).size() > 1) {
                                            openGroupView(notifi);
                                        } else {
                                            bindItemClicks(view, notifi);
                                        }
                                    } else {
                                        bindItemClicks(view, notifi);
                                    }

                                    break;
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {

                        e.printStackTrace();

                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

                // Selection only starts in notify mode and never during a swipe. The empty
                // listener replaces any card listener set earlier by bindItemClicks, so tapping
                // the card while selecting does not open the notification.
                if (!actionModeLock && adapterNotifyMode) {

                    View cardViewNotifi = view.findViewById(R.id.cardViewNotifi);
                    cardViewNotifi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    // Starting selection resets the id list, starts the contextual bar once and
                    // selects the pressed row. A long press while already selecting does nothing.
                    // toggleItemSelection needs actionMode to be set, so the bar is started before
                    // the toggle.
                    if (!selectionMode) {
                        selectedIds = new ArrayList<Long>();
                        selectionMode = true;

                        if (actionMode == null) {
                            actionMode = activity.startActionMode(FMainNotifyView.this);
                        }
                        toggleItemSelection(position);
                    }
                }
            }
        });
        // Each listener is removed before it is added, so it ends up attached exactly once.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView.addOnScrollListener(scrollListener);
        if (touchListener != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
        }
        recyclerView.addOnItemTouchListener(touchListener);
    }

    /**
     * The media and ongoing tab bar appears only in the package-wide group or chat views;
     * everywhere else it is hidden and no listener is set. It runs on every update because
     * applyViewMode can change viewMode.
     */
    private void setupBottomBar() {

        if (!((viewMode == 1
                || viewMode == 2) && titleText.equals(Const.DEFAULT_VIEW))) {

            bottomBar.setVisibility(View.GONE);
        } else {

            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelect(int leftTabPos) {
                    onBottomTabSelected(leftTabPos);
                }
            });
        }
    }

    /* actions */
    private void confirmDelete(final ActionMode actionMode) {

        // In group and chat views each selected row stands for its whole title group, so the
        // message counts group members. Example: two selected rows whose titles hold three and
        // four notifications ask to remove 7. In list mode the count is simply selectedIds.size().
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(getString(R.string.delete_ask));
        if (viewMode != 0) {
            int itemsCount = 0;

            for (Notifi n : notifies) {

                if (selectedIds.contains(n.getNotifiID())) {

                    itemsCount = itemsCount + DBHelper.getNotifiesInTitle(
                            n,
                            showMedia,
                            showOngoing,
                            favoritesMode,
                            -1
                    ).size();
                }
            }
            builder.setMessage(getString(R.string.remove_notifications, itemsCount));

        } else {

            builder.setMessage(getString(R.string.remove_notifications,
                    selectedIds.size()));
        }

        // Deletion runs asynchronously with the spinner shown, and action mode is finished right
        // away. onDestroyActionMode then replaces selectedIds with a new list instead of clearing
        // it, so the list already handed to DBHelper keeps its ids.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                refreshLayout.setRefreshing(true);

                DBHelper.removeNotificationListFromDBAsync(
                        selectedIds, viewMode, showMedia, showOngoing, favoritesMode,
                        activity, new DBHelper.OnDBChangeListener() {
                    @Override
                    public boolean onChanged() {

                        // The callback can arrive after onDestroy, and closing keeps it from
                        // touching the refresh layout at that point.
                        if (!closing) {
                            refreshLayout.setRefreshing(false);
                        }
                        return true;
                    }
                });

                if (actionMode != null) {

                    actionMode.finish();
                }

            }
        });

        // Answering no also ends selection mode, dropping the selection.
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (actionMode != null) {

                    actionMode.finish();
                }

            }
        });

        builder.show();
    }

    /**
     * The notification whose action buttons are currently shown. autoShowActions skips rebuilding
     * when it finds the same notification again.
     */
    Notifi lastActionNotifi = null;

    /**
     * Scans notifies from the start for the first notification whose id still has actions in
     * ActionsHolder. It gives up after 21 rows without actions: the counter drops from 20 to 0
     * over the first 20 misses and the 21st miss breaks. Example: if only row 22 has actions, no
     * buttons are built.
     */
    private void autoShowActions() {
        int counter = 20;
        Notifi toOpen = null;

        for (Notifi n : notifies) {
            Notification.Action[] actions = ActionsHolder.read(n.getSbnId());

            if (actions != null && actions.length > 0) {
                toOpen = n;
                break;
            } else if (counter > 0) {
                counter = counter - 1;
            } else {
                break;
            }
        }

        if (toOpen != null) {

            // Rebuilding only for a different notification keeps repeated reloads from resetting
            // the reply field's listeners and the button grid.
            if (lastActionNotifi == null
                    || !toOpen.getNotifiID().equals(lastActionNotifi.getNotifiID())) {
                lastActionNotifi = toOpen;
                createActionButtons(toOpen.getSbnId(), toOpen, appPackage);
            }
        }
    }

    /**
     * Rebuilds buttonContainer from the actions stored under the given id, one button per action.
     * For actions that accept remote input, it unblocks the reply field and wires it so that
     * sending puts the typed text under every result key and fires that action's intent.
     */
    private List<Button> createActionButtons(int id, final Notifi notifi, final AppPackage appPackage) {
        final Notification.Action[] actions = ActionsHolder.read(id);
        final ArrayList<Button> buttons = new ArrayList<>();

        // A local copy, so the listeners created below use the activity that was present when the
        // buttons were built.
        final AppCompatActivity activity = this.activity;

        if (actions != null && activity != null) {

            // An empty action array hides both the bottom layout and the grid. A null array or a
            // missing activity only hides the grid, in the else branch at the end.
            if (actions.length > 0) {

                bottomLayout.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.VISIBLE);
            } else {

                bottomLayout.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);
            }

            buttonContainer.removeAllViews();

            for (int i = 0; i < actions.length; i++) {
                final int action = i;
                Button button = new Button(activity);

                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                button.setText(actions[i].title);

                // Actions without a title get a tap icon so the button is not blank.
                if (actions[i].title.length() == 0) {

                    Drawable img = activity.getResources().getDrawable(R.drawable.ic_one_finger_tap);

                    button.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                }
                button.setTextSize(12);
                button.setPadding((int) activity.getResources().getDimension(R.dimen.card_view_padding), (int) activity.getResources().getDimension(R.dimen.card_view_titles_padding), (int) activity.getResources().getDimension(R.dimen.card_view_padding), (int) activity.getResources().getDimension(R.dimen.card_view_titles_padding));

                TypedValue typedValue = new TypedValue();

                // Uses the theme's selectable item background, so the plain Button shows the
                // standard touch highlight instead of the default raised button style.
                activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                button.setBackgroundResource(typedValue.resourceId);

                // RemoteInput on actions needs API 20 (KITKAT_WATCH). Below that, a 'not
                // available' snackbar is shown for each action button built.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    if (actions[action].getRemoteInputs() != null) {

                        // Every action with a non-null input array sets the blocker. The last such
                        // action in the array decides whether the field is blocked and which
                        // action the reply field sends through; an empty input array blocks the
                        // field.
                        if (actions[action].getRemoteInputs().length != 0) {
                            sendEditBlocker.setVisibility(View.GONE);

                            sendEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                    // Only the keyboard's send key is handled. Other editor
                                    // actions return false so their default behaviour runs, and an
                                    // empty field is consumed without sending.
                                    if (actionId == EditorInfo.IME_ACTION_SEND) {

                                        if (sendEdit.getText().length() > 0) {
                                            sendProgressBar.setVisibility(View.VISIBLE);
                                            sendButton.setVisibility(View.GONE);
                                            Intent intent = new Intent();
                                            Bundle bundle = new Bundle();
                                            RemoteInput[] remoteInputs = actions[action].getRemoteInputs();

                                            // Every result key receives the same text, so an
                                            // action with several inputs gets one answer in all of
                                            // them.
                                            for (RemoteInput remoteInput : remoteInputs) {
                                                bundle.putCharSequence(remoteInput.getResultKey(), sendEdit.getText());
                                            }
                                            RemoteInput.addResultsToIntent(remoteInputs, intent, bundle);
                                            try {
                                                // Fires the filled-in intent through the action's
                                                // PendingIntent and then stores the reply. The
                                                // progress bar stays up until DBHelper reports the
                                                // reply saved.
                                                actions[action].actionIntent.send(activity, 0, intent);

                                                DBHelper.addReply(
                                                        notifi.getNotifiID(),
                                                        String.valueOf(sendEdit.getText()),
                                                        new DBHelper.OnDBChangeListener() {
                                                    @Override
                                                    public boolean onChanged() {
                                                        sendProgressBar.setVisibility(View.GONE);
                                                        sendButton.setVisibility(View.VISIBLE);
                                                        sendEdit.setText("");

                                                        // Once the reply is stored, the notification is also
                                                        // marked read through DBService.
                                                        Intent intent = new Intent(activity, DBService.class)
                                                                .putExtra("notifiID", notifi.getNotifiID())
                                                                .putExtra("read", true)
                                                                .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                                                        activity.startService(intent);
                                                        return true;
                                                    }
                                                });

                                            } catch (PendingIntent.CanceledException e) {
                                                e.printStackTrace();
                                                // Nothing was sent, so the send controls come back.
                                                sendProgressBar.setVisibility(View.GONE);
                                                sendButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            // Same sending steps as the keyboard send key, triggered by a tap on
                            // the send button, including restoring the controls when the intent
                            // was cancelled.
                            sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (sendEdit.getText().length() > 0) {
                                        sendProgressBar.setVisibility(View.VISIBLE);
                                        sendButton.setVisibility(View.GONE);
                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        RemoteInput[] remoteInputs = actions[action].getRemoteInputs();

                                        for (RemoteInput remoteInput : remoteInputs) {
                                            bundle.putCharSequence(remoteInput.getResultKey(), sendEdit.getText());
                                        }
                                        RemoteInput.addResultsToIntent(remoteInputs, intent, bundle);
                                        try {
                                            actions[action].actionIntent.send(activity, 0, intent);

                                            DBHelper.addReply(
                                                    notifi.getNotifiID(),
                                                    String.valueOf(sendEdit.getText()),
                                                    new DBHelper.OnDBChangeListener() {
                                                @Override
                                                public boolean onChanged() {
                                                    sendProgressBar.setVisibility(View.GONE);
                                                    sendButton.setVisibility(View.VISIBLE);
                                                    sendEdit.setText("");

                                                    Intent intent = new Intent(activity, DBService.class)
                                                            .putExtra("notifiID", notifi.getNotifiID())
                                                            .putExtra("read", true)
                                                            .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                                                    activity.startService(intent);
                                                    return true;
                                                }
                                            });
                                        } catch (PendingIntent.CanceledException e) {
                                            e.printStackTrace();
                                            sendProgressBar.setVisibility(View.GONE);
                                            sendButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        } else {
                            sendEditBlocker.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String text = activity.getResources().getString(R.string.not_available);

                    Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
                }

                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Media notifications are marked read with task 4, all others with
                            // task 1. The action intent is fired; an action that takes text is
                            // sent from the reply field instead. For media, the buttons are
                            // rebuilt from what ActionsHolder holds for the same id afterwards.
                            if (!NotificationHelper.isMedia(notifi)) {

                                if (!notifi.isRead()) {
                                    Intent intent = new Intent(activity, DBService.class)
                                            .putExtra("notifiID", notifi.getNotifiID())
                                            .putExtra("read", true)
                                            .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                                    activity.startService(intent);
                                }

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
                                        || actions[action].getRemoteInputs() == null || actions[action].getRemoteInputs().length == 0) {
                                    actions[action].actionIntent.send();
                                }

                            } else {

                                if (!notifi.isRead()) {
                                    Intent intent = new Intent(activity, DBService.class)
                                            .putExtra("notifiID", notifi.getNotifiID())
                                            .putExtra("read", true)
                                            .putExtra("task", DBService.SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE);
                                    activity.startService(intent);
                                }

                                actions[action].actionIntent.send();

                                createActionButtons(id, notifi, appPackage);
                            }
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                });
                buttonContainer.addView(button);
            }
        } else {
            // With no stored actions or no activity, only the grid is hidden; bottomLayout keeps
            // its current visibility.
            buttonContainer.setVisibility(View.GONE);
        }

        return buttons;
    }

    /**
     * true hides the fab. false sets an up arrow for the top-down notify list or a down arrow for
     * the reversed chat list, since position 0 is at the top in one and at the bottom in the
     * other, and makes a tap jump to position 0 and set refreshPending.
     */
    private void setFabState(boolean doHide) {

        if (doHide) {
            fab.hide();
        } else {

            if (adapterNotifyMode) {
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));
            } else {
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down));
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollToTop();

                    refreshPending = true;
                    fab.hide();
                }
            });
        }
    }

    /**
     * Falls back to a short 'not available' snackbar when NotificationHelper.tryOpenNotification
     * returns false.
     */
    private void openNotification(Notifi notifi) {

        if (!NotificationHelper.tryOpenNotification(notifi, activity)) {
            String text = getResources().getString(R.string.not_available);

            Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * Toggles the row in selectedIds, which has no effect unless action mode is active, then
     * deletes that one notification, or its title group outside list mode, through the same
     * asynchronous call as bulk delete. When the callback arrives, the position is told to rebind.
     */
    public void deleteItemSwipe(final int pos) {

        toggleItemSelection(pos);
        Notifi item = (Notifi) adapter.getItem(pos);

        if (item != null) {

            refreshLayout.setRefreshing(true);

            DBHelper.removeNotificationListFromDBAsync(
                    Collections.singletonList(item.getNotifiID()),
                    viewMode,
                    showMedia,
                    showOngoing,
                    favoritesMode,
                    activity,
                    new DBHelper.OnDBChangeListener() {
                @Override
                public boolean onChanged() {
                    if (!closing) {
                        refreshLayout.setRefreshing(false);
                        adapter.notifyItemChanged(pos);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Adds the swiped row to favourites asynchronously and rebinds that position when done.
     * Detaching and reattaching the ItemTouchHelper resets its swipe state, because the row stays
     * in the list after a favourite swipe.
     */
    public void favItemSwipe(final int pos) {

        Notifi item = (Notifi) adapter.getItem(pos);

        if (item != null) {

            refreshLayout.setRefreshing(true);

            DBHelper.addNotificationListToFavoritesAsync(
                    Collections.singletonList(item.getNotifiID()),
                    viewMode,
                    showMedia,
                    showOngoing,
                    favoritesMode,
                    new DBHelper.OnDBChangeListener() {
                @Override
                public boolean onChanged() {
                    if (!closing) {
                        refreshLayout.setRefreshing(false);
                        adapter.notifyItemChanged(pos);
                    }
                    return true;
                }
            });
        }
        swipeTouchHelper.attachToRecyclerView(null);
        swipeTouchHelper.attachToRecyclerView(recyclerView);
    }

    /* Helper methods */
    private void markNotifiesRead(RealmResults<Notifi> notifies) {

        // Starts one DBService task per valid, unread notification: media rows use the
        // read-without-remove task and the rest the plain read task. With fewer than ten rows it
        // walks the field this.notifies, otherwise the results passed in; onDestroy passes that
        // same field, so both branches see one list there.
        if (this.notifies.size() < 10) {

            for (Notifi n : this.notifies) {
                // isValid skips Realm objects that can no longer be read, such as rows deleted
                // since the query ran.
                if (n.isValid()) {

                    if (!NotificationHelper.isMedia(n)) {
                        if (!n.isRead()) {
                            Intent intent = new Intent(activity, DBService.class)
                                    .putExtra("notifiID", n.getNotifiID())
                                    .putExtra("read", true)
                                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                            activity.startService(intent);
                        }

                    } else {

                        if (!n.isRead()) {
                            Intent intent = new Intent(activity, DBService.class)
                                    .putExtra("notifiID", n.getNotifiID())
                                    .putExtra("read", true)
                                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE);
                            activity.startService(intent);
                        }
                    }
                }
            }
        } else {

            for (Notifi n : notifies) {
                if (n.isValid()) {
                    if (!NotificationHelper.isMedia(n)) {
                        if (!n.isRead()) {
                            Intent intent = new Intent(activity, DBService.class)
                                    .putExtra("notifiID", n.getNotifiID())
                                    .putExtra("read", true)
                                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                            activity.startService(intent);
                        }

                    } else {

                        if (!n.isRead()) {
                            Intent intent = new Intent(activity, DBService.class)
                                    .putExtra("notifiID", n.getNotifiID())
                                    .putExtra("read", true)
                                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE);
                            activity.startService(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds or removes the row's id, shows the count as the action-mode title and finishes action
     * mode when the last id is removed. Example: with ids {5, 9}, tapping the row with id 9 leaves
     * {5} and the title '1'. Without an active action mode it does nothing, and the adapter
     * receives the new ids plus the changed position so that row's highlight can be refreshed.
     */
    private void toggleItemSelection(int pos) {

        try {
            Notifi item = (Notifi) adapter.getItem(pos);

            if (item != null && actionMode != null) {

                if (selectedIds.contains(item.getNotifiID())) {
                    // Removes by value: the id is a Long, so List.remove(Object) is chosen rather
                    // than remove(int index).
                    selectedIds.remove(item.getNotifiID());
                } else {
                    selectedIds.add(item.getNotifiID());
                }
                if (selectedIds.size() > 0) {
                    actionMode.setTitle(String.valueOf(selectedIds.size()));
                } else {
                    actionMode.setTitle("");
                    actionMode.finish();
                }

                if (adapterNotifyMode == false) {
                    ((NMessagesAdapterMeta) adapter).setSelectedIds(selectedIds, pos);
                } else {
                    ((NotifyAdapter) adapter).setSelectedIds(selectedIds, pos);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the notification listener service to list its notifications again.
     */
    private void sendListCommand() {
        Intent i = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
        i.putExtra("command", "list");
        activity.sendBroadcast(i);
    }

    /* navigation helpers */
    private void openGroupView(Notifi notifi) {
        // Opens another AMainNotifyView for the tapped row's group within the same package,
        // carrying the view mode and filters. In media view the row's text rather than its title
        // becomes the group key passed as 'titleB'.
        Intent intent = new Intent(activity, AMainNotifyView.class);

        intent.putExtra("packageID", notifi.getAppPackage().getPackageID());

        // A pending summary id is forwarded so the nested screen opens that summary after its own
        // load.
        if (selectedNotifiId != -1) {
            intent.putExtra("notifiID", selectedNotifiId);
        }

        intent.putExtra("favoritesMode", favoritesMode);
        intent.putExtra("viewMode", viewMode);

        if (showMedia) {
            intent.putExtra("titleB", notifi.getClearText());
        } else {
            intent.putExtra("titleB", notifi.getClearTitle());
        }

        intent.putExtra("showOngoin", showOngoing);
        intent.putExtra("showMedia", showMedia);

        startActivity(intent);
    }

    /**
     * Forwards the full filter and date-range state so the summary screen works on the same set.
     * The search query is only passed when setOpenSearch is true, and every caller in this class
     * passes true.
     */
    private void openSummary(Long notifiID, boolean favoritesMode, boolean setOpenSearch) {

        Intent intent = new Intent(activity, ANotifySummaryView.class);

        intent.putExtra("notifiID", notifiID);
        intent.putExtra("favoritesMode", favoritesMode);
        intent.putExtra("viewMode", viewMode);
        intent.putExtra("adapterModeNotify", adapterNotifyMode);
        intent.putExtra("titleB", titleText);
        intent.putExtra("search", false);

        if (setOpenSearch) {
            intent.putExtra("str", searchQuery);
        }

        intent.putExtra("slide", false);
        intent.putExtra("showOngoin", showOngoing);
        intent.putExtra("showMedia", showMedia);

        intent.putExtra("isFromDateRange", isFromDateRange);
        intent.putExtra("fromDateTime", fromDate.getTimeInMillis());
        intent.putExtra("untilDateTime", untilDate.getTimeInMillis());

        startActivity(intent);
    }

    /**
     * Installs click listeners on the tapped row's card and its summary button. Both mark the
     * notification read through DBService before opening the notification (card) or its summary
     * (button).
     */
    private void bindItemClicks(View view, final Notifi notifi) {
        clickedNotifiId = -1L;
        clickedNotifiId = notifi.getNotifiID();

        // Binding is skipped only for a row whose id is -1.
        if (clickedNotifiId != -1) {

            View cardViewNotifi = view.findViewById(R.id.cardViewNotifi);

            cardViewNotifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(activity, DBService.class)
                            .putExtra("notifiID", clickedNotifiId)
                            .putExtra("read", true)
                            .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                    activity.startService(intent);

                    openNotification(notifi);
                }
            });

            View openSummaryButton = view.findViewById(R.id.openSummaryButton);

            openSummaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(activity, DBService.class)
                            .putExtra("notifiID", clickedNotifiId)
                            .putExtra("read", true)
                            .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                    activity.startService(intent);

                    openSummary(clickedNotifiId, favoritesMode, true);

                }
            });
        }
    }

    /**
     * Position 0 is the first row of notifies; in the reversed chat layout that row sits at the
     * bottom of the screen.
     */
    private void scrollToTop() {

        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * If every row is already selected, each one is toggled off, and the last toggle finishes
     * action mode. Otherwise only the rows not yet selected are toggled on. Example: with five
     * rows and two selected, the other three are toggled, giving five.
     */
    private void selectAllItems() {

        if (selectedIds.size() == notifies.size()) {

            for (int i = 0; i < notifies.size(); i++) {
                toggleItemSelection(i);
            }
        } else {

            for (int i = 0; i < notifies.size(); i++) {
                Notifi item = notifies.get(i);

                if (item != null) {
                    if (!selectedIds.contains(item.getNotifiID())) {
                        toggleItemSelection(i);
                    }
                }
            }
        }
    }

    /**
     * Offers list, group and chat in that order, so the chosen index is the viewMode value 0, 1 or
     * 2. The mode currently stored on appPackage is preselected.
     */
    private void showViewModeDialog() {
        String[] viewModes = new String[]{
                activity.getResources().getString(R.string.list),
                activity.getResources().getString(R.string.group),
                activity.getResources().getString(R.string.chat)
        };

        int currentCheck = appPackage.getViewMode();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(getResources().getString(R.string.view_mode))
                .setCancelable(true)
                .setSingleChoiceItems(viewModes, currentCheck,
                        (dialog, which) -> {
                            onViewModeChosen(dialog, which);

                        } );

        builder.show();
    }

    /**
     * Shows the spinner, closes the dialog and stores the chosen mode for the package. The reload
     * runs in the write callback, and applyViewMode then reads the mode from appPackage.
     */
    private void onViewModeChosen(DialogInterface dialog, int which) {

        refreshLayout.setRefreshing(true);
        dialog.cancel();

        DBHelper.setAppPackageByIdViewMode(
                packageId, which, () -> refreshFromCallback());

    }

    /**
     * Reloads the list and returns true as the listener's boolean result.
     */
    private boolean refreshFromCallback() {

        updateNotifisListInRecyclerView(true);
        return true;
    }

    /**
     * Tab 0 shows regular notifications, 1 media and 2 ongoing, and the two flags are never both
     * set by a tab. Any other index leaves them unchanged but still hides help and reloads.
     */
    private void onBottomTabSelected(int i) {

        switch (i) {
            case 0:
                showMedia = false;
                showOngoing = false;
                break;

            case 1:
                showMedia = true;
                showOngoing = false;
                break;

            case 2:
                showMedia = false;
                showOngoing = true;
                break;

        }

        if (helpLayout.getVisibility() == View.VISIBLE) {
            helpLayout.setVisibility(View.GONE);
        }

        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        updateNotifisListInRecyclerView(true);
    }

    /* inner classes */
    class PackageReceiver extends BroadcastReceiver {

        /**
         * Acts only on broadcasts naming this screen's package. It hides the help view when rows
         * exist, stops the spinner, scrolls to the top after a delay when refreshPending is set,
         * and in chat mode refreshes the action buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("packageName")) {

                if (appPackage != null) {
                    if (intent.getStringExtra("packageName").equals(packageName)) {
                        if (!notifies.isEmpty()) {
                            helpLayout.setVisibility(View.GONE);
                        }
                        refreshLayout.setRefreshing(false);

                        if (refreshPending) {
                            // The 300 ms CountDownTimer serves only as a delay: its tick does
                            // nothing and onFinish scrolls to position 0.
                            new CountDownTimer(300, 1) {
                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    scrollToTop();
                                }
                            }.start();
                        }

                        if (!adapterNotifyMode) {
                            autoShowActions();
                        }
                    }
                }
            }
        }
    }

    /**
     * While DBService is trimming notifications by limit or updating the installed-package list,
     * refreshPending is cleared so updates do not jump to the top. When such a task finishes,
     * refreshPending is set again; other tasks and statuses are ignored.
     */
    class DBServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int task = intent.getIntExtra("task", 0);
            int taskStatus = intent.getIntExtra("status", 0);

            if (!closing) {
                if (taskStatus == DBService.STATUS_PROGRESS) {

                    if (task == DBService.REMOVE_NOTIFIS_BY_LIMIT_CODE || task == DBService.UPDATE_INSTALLED_PACKAGES_LIST_CODE) {
                        refreshPending = false;
                    }
                }

                if (taskStatus == DBService.STATUS_FINISH) {

                    if (task == DBService.REMOVE_NOTIFIS_BY_LIMIT_CODE || task == DBService.UPDATE_INSTALLED_PACKAGES_LIST_CODE) {
                        refreshPending = true;
                    }
                }
            }
        }
    }

    /**
     * Registers both receivers on the host activity rather than on the fragment, so
     * unregisterReceivers must use that same activity.
     */
    public void initServiceAndReceiver() {

        if (!receiversRegistered) {

            packageReceiver = new PackageReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.rb.notifykeeper.services.NOTIFICATION_LISTENER");
            activity.registerReceiver(packageReceiver, intentFilter);

            dbServiceReceiver = new DBServiceReceiver();
            IntentFilter dbIntentFilter = new IntentFilter("com.rb.notifykeeper.services.DBService");
            activity.registerReceiver(dbServiceReceiver, dbIntentFilter);

            receiversRegistered = true;
        }
    }

    /**
     * An IllegalArgumentException from either unregister call is logged and the other receiver is
     * still unregistered. The flag is cleared afterwards either way.
     */
    private void unregisterReceivers() {

        if (receiversRegistered) {
            try {

                activity.unregisterReceiver(packageReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            try {
                activity.unregisterReceiver(dbServiceReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiversRegistered = false;
        }
    }

    /**
     * Group views and the package-wide chat view show the app name. A titled list view shows the
     * title, with a subtitle built from the first row's sub text and the app name. Example: sub
     * text 'Team' in app 'Chat' gives 'Team • Chat', and empty sub text gives just 'Chat'.
     * Date-range views keep titleText as their subtitle.
     */
    private void setUpActionBar() {

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (isFromDateRange == true) {
                actionBar.setSubtitle(titleText);
            }

            if (appPackage != null && packageId != -1) {

                // True for group mode with any title, and for chat mode only in the package-wide
                // view.
                if (viewMode != 0
                        && (viewMode != 2
                        || titleText.equals(Const.DEFAULT_VIEW))) {

                    actionBar.setTitle(appPackage.getAppName());
                    actionBar.setSubtitle("");

                } else {

                    // A titled view outside a date range takes this branch. An empty list leaves
                    // the subtitle empty.
                    if (!titleText.equals(Const.DEFAULT_VIEW) && !isFromDateRange) {

                        actionBar.setTitle(titleText);
                        String sub = "";

                        if (notifies.isEmpty() == false) {

                            Notifi it = notifies.get(0);

                            if (it != null) {

                                if (!it.getClearSubText().isEmpty()) {
                                    sub = it.getClearSubText()
                                            + " \u2022 "
                                            + appPackage.getAppName();
                                } else {
                                    sub = appPackage.getAppName();
                                }
                            } else {
                                sub = appPackage.getAppName();
                            }
                        }
                        actionBar.setSubtitle(sub);

                    } else {

                        actionBar.setTitle(appPackage.getAppName());
                        if (!isFromDateRange) {
                            actionBar.setSubtitle("");
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    public SearchView getSearchView() {
        return searchView;
    }

    public String getTAG() {
        return logTag;
    }

    /* overriding base fragment and other classes */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-null saved state means the screen is being recreated, so the pending summary is
        // dropped instead of being opened again.
        if (savedInstanceState != null) {
            selectedNotifiId = -1L;
        }
        // Runs after the first load in onCreateView, so notifies, viewMode and appPackage are
        // already set for the title logic.
        setUpActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each icon is wrapped with DrawableCompat before tinting so the tint also applies on
        // older API levels.
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_actionbar_notifications, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();

        Drawable icon = DrawableCompat.wrap(item.getIcon());

        DrawableCompat.setTint(icon, ContextCompat.getColor(activity, R.color.colorIcon));
        item.setIcon(icon);

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                return true;
            }
        });

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Every keystroke stores the query and reruns the full query and adapter swap.
                    // Submitting adds nothing and returns false.
                    searchQuery = String.valueOf(query);

                    updateNotifisListInRecyclerView(true);
                    return false;
                }
            });
        }

        // The view-mode item is only offered in the package-wide view of a known package.
        if (!titleText.equals(Const.DEFAULT_VIEW) || packageId == -1) {
            menu.findItem(R.id.view_mode).setVisible(false);
        }

        if (favoritesMode) {
            menu.findItem(R.id.favorites).setIcon(getResources()
                    .getDrawable(R.drawable.ic_list_fav_on));
        } else {
            menu.findItem(R.id.favorites).setIcon(getResources()
                    .getDrawable(R.drawable.ic_list_fav_off));
        }

        Drawable iconViewMode = DrawableCompat.wrap(menu.findItem(R.id.view_mode).getIcon());

        DrawableCompat.setTint(iconViewMode, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.view_mode).setIcon(iconViewMode);

        Drawable iconFavorites =
                DrawableCompat.wrap(menu.findItem(R.id.favorites).getIcon());

        DrawableCompat.setTint(iconFavorites, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.favorites).setIcon(iconFavorites);

        Drawable iconSort =
                DrawableCompat.wrap(menu.findItem(R.id.sort).getIcon());

        DrawableCompat.setTint(iconSort, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.sort).setIcon(iconSort);

        // Sorting is hidden when rows are shown by the messages adapter.
        if (adapterNotifyMode == false) {
            menu.findItem(R.id.sort).setVisible(false);
        }

        Drawable iconGallery =
                DrawableCompat.wrap(menu.findItem(R.id.gallery).getIcon());

        DrawableCompat.setTint(iconGallery, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.gallery).setIcon(iconGallery);

        // The filter-settings item appears only when a filter entry exists for this package name
        // and its isDelted() is false.
        FilteredAppPackage filteredPackage = DBHelper.getFilteredAppPackagesByPackageName(packageName);

        if (filteredPackage != null) {

            if (filteredPackage.isDelted() == false) {
                menu.findItem(R.id.filter_settings).setVisible(true);
            } else {
                menu.findItem(R.id.filter_settings).setVisible(false);
            }
        } else {
            menu.findItem(R.id.filter_settings).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case R.id.view_mode:

                showViewModeDialog();

                return true;

            case R.id.favorites:
                // Flips favourites mode, stores it for the package and reloads in the write
                // callback. The icon switches immediately and is tinted again, because setIcon
                // replaces the tinted drawable.
                favoritesMode = !favoritesMode;
                refreshLayout.setRefreshing(true);

                DBHelper.setAppPackageByIdInFavoritesMode(packageId, favoritesMode,
                        new DBHelper.OnDBChangeListener() {

                    @Override
                    public boolean onChanged() {
                        updateNotifisListInRecyclerView(true);
                        return true;
                    }
                });

                if (favoritesMode) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_list_fav_on));
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_list_fav_off));
                }

                Drawable icon = DrawableCompat.wrap(item.getIcon());

                DrawableCompat.setTint(icon, ContextCompat.getColor(activity, R.color.colorIcon));
                item.setIcon(icon);

                return true;

            case R.id.sort:

                // The dialog's OK shows the spinner, and a changed sort triggers the reload, which
                // hides it again.
                sortDialog = AlertDialogsHelper.NotificationSortDialog(activity, settings, new AlertDialogsHelper.OnSortChangeListener() {
                    @Override
                    public boolean onOkClicked() {

                        refreshLayout.setRefreshing(true);
                        return true;
                    }

                    @Override
                    public boolean onSortChanged() {

                        updateNotifisListInRecyclerView(true);
                        return true;
                    }
                });

                sortDialog.show();

                Drawable sortIcon = DrawableCompat.wrap(item.getIcon());

                DrawableCompat.setTint(sortIcon, ContextCompat.getColor(activity, R.color.colorIcon));
                item.setIcon(sortIcon);


                return true;

            case R.id.gallery:
                // Opens the gallery with the same filter, search and date-range state as this
                // list.
                Intent intentGallery = new Intent(activity, AGalleryView.class);

                intentGallery.putExtra("packageID", packageId);
                intentGallery.putExtra("favoritesMode", favoritesMode);
                intentGallery.putExtra("viewMode", viewMode);
                intentGallery.putExtra("adapterModeNotify", adapterNotifyMode);
                intentGallery.putExtra("titleB", titleText);
                intentGallery.putExtra("search", false);
                intentGallery.putExtra("str", searchQuery);

                intentGallery.putExtra("showOngoin", showOngoing);
                intentGallery.putExtra("showMedia", showMedia);

                intentGallery.putExtra("isFromDateRange", isFromDateRange);
                intentGallery.putExtra("fromDateTime", fromDate.getTimeInMillis());
                intentGallery.putExtra("untilDateTime", untilDate.getTimeInMillis());

                getActivity().startActivity(intentGallery);

                return true;

            case R.id.filter_settings:
                // Opens the filter settings for this package by name.
                Intent intentFilterSettings = new Intent(activity, FFilteredAppPackage.class);

                intentFilterSettings.putExtra("packageName", packageName);
                getActivity().startActivity(intentFilterSettings);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {

        // Lowers the flag raised in onCreateView. The final update below still runs while the
        // Realm is open.
        Handler.setHighPriorityView(false);

        updateNotifisListInRecyclerView(false);
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (!realm.isClosed()) {
            realm.close();
        }

        unregisterReceivers();

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        // markNotifiesRead is posted 200 ms later on the current thread's looper. closing is set
        // last, so callbacks that arrive after this point skip their UI work.
        new android.os.Handler().postDelayed(() -> markNotifiesRead(notifies), 200);

        closing = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Receivers are dropped while paused, and the pending summary is cleared so the next
        // reload does not open it again.
        unregisterReceivers();
        selectedNotifiId = -1L;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers the receivers again, rebinds every row of the current adapter and clears
        // refreshPending so resuming does not jump to the top.
        initServiceAndReceiver();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        refreshPending = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing extra is saved; state is kept through setRetainInstance instead.
        super.onSaveInstanceState(outState);
    }

    /* action mode callback */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Inflates the selection menu and tints its four icons to match the app bar.
        mode.getMenuInflater().inflate(R.menu.menu_action_select_notif, menu);

        Drawable icon = DrawableCompat.wrap(menu.findItem(R.id.action_add_to_favorites).getIcon());

        DrawableCompat.setTint(icon, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_add_to_favorites).setIcon(icon);

        Drawable iconSelect = DrawableCompat.wrap(menu.findItem(R.id.action_select_all).getIcon());

        DrawableCompat.setTint(iconSelect, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_select_all).setIcon(iconSelect);

        Drawable iconCopy = DrawableCompat.wrap(menu.findItem(R.id.action_copy).getIcon());

        DrawableCompat.setTint(iconCopy, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_copy).setIcon(iconCopy);

        Drawable iconDelete = DrawableCompat.wrap(menu.findItem(R.id.action_delete).getIcon());

        DrawableCompat.setTint(iconDelete, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_delete).setIcon(iconDelete);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Outside list mode, copy is hidden and true reports that the menu changed. In list mode
        // nothing is changed and false is returned.
        if (viewMode != 0) {

            menu.findItem(R.id.action_copy).setVisible(false);

        } else {

            return false;
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_delete:
                confirmDelete(mode);

                return true;

            case R.id.action_add_to_favorites:

                refreshLayout.setRefreshing(true);

                // Adds all selected ids (or their groups outside list mode) to favourites
                // asynchronously and reloads in the callback. Action mode ends right away, and
                // selectedIds is replaced rather than cleared, so the list passed here keeps its
                // ids.
                DBHelper.addNotificationListToFavoritesAsync(
                        selectedIds, viewMode, showMedia, showOngoing, favoritesMode,
                        new DBHelper.OnDBChangeListener() {
                            @Override
                            public boolean onChanged() {
                                updateNotifisListInRecyclerView(false);
                                return true;
                            }
                        });
                mode.finish();

                return true;

            case R.id.action_select_all:

                selectAllItems();

                return true;

            case R.id.action_copy:
                // Builds title, newline, text, newline for each selected row in list order, trims
                // the final newline and copies the result to the clipboard.
                StringBuilder stringBuilder = new StringBuilder();

                for (Notifi notifi : notifies) {

                    if (selectedIds.contains(notifi.getNotifiID())) {

                        stringBuilder.append(notifi.getClearTitle());
                        stringBuilder.append("\n");
                        stringBuilder.append(notifi.getClearText());
                        stringBuilder.append("\n");
                    }
                }
                Utils.copyToClipboard("", stringBuilder.toString().trim(), activity);

                mode.finish();

                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs after delete, cancel, copy or back. A fresh empty list replaces selectedIds, and
        // the adapter is told so highlights clear. Which adapter type is cast follows
        // adapterNotifyMode, matching the adapter the last update built.
        actionMode = null;
        selectionMode = false;
        selectedIds = new ArrayList<Long>();

        if (adapterNotifyMode == false) {
            ((NMessagesAdapterMeta) adapter).setSelectedIds(selectedIds);
        } else {
            ((NotifyAdapter) adapter).setSelectedIds(selectedIds);
        }
    }

    /* main update method */
    public void updateNotifisListInRecyclerView(boolean updateProg) {
        // Central reload: resolve the view mode, rerun the query for the current filters, build a
        // fresh adapter of the matching type and swap it in, restore the selection highlights,
        // then handle the pending summary, the progress and help views and the scroll. Every
        // filter change in this class ends up here.
        applyViewMode();
        setupBottomBar();

        // The refresh spinner is only shown when the progress bar is hidden, so the first load
        // shows a single indicator.
        if (progressBar.getVisibility() == View.GONE) {
            refreshLayout.setRefreshing(true);
        }

        if (isFromDateRange == false) {
            notifies =
                    DBHelper.updateNotifisList(
                            packageId, searchQuery, titleText, viewMode, favoritesMode,
                            showOngoing,
                            showMedia,
                            false,
                            -1,
                            !adapterNotifyMode,
                            false
                    );
        } else {
            // The date-range query replaces the package and title query; packageId, titleText and
            // viewMode are not passed to it.
            notifies =
                    DBHelper.getNotifisRange(
                            fromDate, untilDate, packageName, searchQuery, favoritesMode,
                            !adapterNotifyMode,
                            false
                    );
        }

        if (adapterNotifyMode == true) {

            // Notify mode pulls to refresh from the top and lists top-down. Chat mode pulls from
            // the bottom and reverses the layout so position 0 sits at the bottom of the screen.
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            layoutManager.setReverseLayout(false);
            Log.d(logTag, "NotifyAdapter");

            adapter = new NotifyAdapter(notifies,
                    viewMode,
                    favoritesMode,
                    titleText,
                    selectionMode, effectsOn,
                    effectsIcons,
                    showMedia,
                    showOngoing,
                    isFromDateRange);

        } else {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
            layoutManager.setReverseLayout(true);
            Log.d(logTag, "NMessagesAdapterMeta");

            adapter = new NMessagesAdapterMeta(notifies, true);
        }
        // A new adapter is built on every reload, so selectedIds has to be handed over again right
        // after the swap.
        recyclerView.swapAdapter(adapter, false);
        refreshLayout.setRefreshing(false);

        if (adapterNotifyMode) {
            ((NotifyAdapter) adapter).setSelectedIds(selectedIds);
        } else {
            autoShowActions();
            ((NMessagesAdapterMeta) adapter).setSelectedIds(selectedIds);
        }

        // The pending summary opens after every reload until onPause or a restored state resets
        // selectedNotifiId. The notification is marked read first.
        if (selectedNotifiId != -1) {

            Intent intent = new Intent(activity, DBService.class)
                    .putExtra("notifiID", selectedNotifiId)
                    .putExtra("read", true)
                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
            activity.startService(intent);

            openSummary(selectedNotifiId, false, true);
        }

        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        // The help view replaces the list whenever the query returns no rows.
        if (notifies.isEmpty()) {
            helpLayout.setVisibility(View.VISIBLE);
        } else {
            helpLayout.setVisibility(View.GONE);
        }

        // Ends at position 0 only when refreshPending is set, so a reload does not move a user who
        // is reading further down.
        if (refreshPending) {
            scrollToTop();
        }

        if (adapterNotifyMode == false) {

            autoShowActions();
        }
    }

}
