/*
 * Shows stored notifications from Realm in a RecyclerView, filtered by a search text and a
 * favorites-only flag, and lets the user open, mark read, delete, favorite and copy them.
 * onCreateView reads the settings, runs refreshList to query the data and build a new
 * NotifyAdapter, and then attaches the swipe, scroll and tap listeners. A local search broadcast
 * stores new search text and runs refreshList again. A global list broadcast can jump the view
 * back to the top, based on the scrollToTop flag that the scroll listener keeps current. A long
 * press starts an ActionMode whose selection is held as notification IDs in selectedIds, and
 * onDestroyActionMode resets it.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.rb.notifykeeper.App;
import com.rb.notifykeeper.Handler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.NotifyAdapter;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.AlertDialogsHelper;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.helpers.SwipeToDeleteCallbackNotify;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.receivers.ActionReceiver;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.services.NLTestService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FHubView extends BaseFragment implements ActionMode.Callback
{
    /**
     * Local broadcast action used by broadcastFavoritesMode; ACTION is the extra whose value is
     * FAV_MODE, and FAV_MODE is also the key of the boolean extra that carries the mode.
     */
    public static String INTENT = "f_hub_intent";
    public static String ACTION = "f_hub_action";
    public static String FAV_MODE = "f_hub_fav_mode";

    private String tag = this.getClass().getSimpleName();
    /**
     * Filter text passed to every query in refreshList and forwarded to the summary screen; it
     * starts empty and is replaced only by the search receiver.
     */
    private String searchText = "";
    private boolean effectsOn = false;
    private boolean iconsEnabled = false;
    /**
     * Loaded from settings in onCreateView and flipped by the favorites menu item; it is passed to
     * the query, the adapter, every DB change and the summary screen.
     */
    private boolean favoritesMode;
    /**
     * Starts true; set true by the scroll-top button and pull-to-refresh, and set true or false by
     * the scroll listener; ListRefreshReceiver reads it.
     */
    private boolean scrollToTop = true;
    private Realm realm;
    private Settings settings;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FloatingActionButton fabScrollTop;
    private FloatingActionButton fabReadAll;
    private AlertDialog permissionDialog;
    private AlertDialog sortDialog;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout helpLayout;
    private MainActivity activity;
    /**
     * Set false in onCreateView and true in onDestroy; the async swipe callbacks check it before
     * they touch views.
     */
    private Boolean destroyed;
    private Animation fadeIn;
    private SearchView searchView;
    private MenuItem searchItem;
    /**
     * Replaced by each refreshList call, so the listeners, selectAll, the copy action and the
     * receiver always read the current result set.
     */
    private RealmResults<Notifi> notifications;
    /**
     * Also replaced by each refreshList call; toggleSelection and the swipe handlers map positions
     * to items through it.
     */
    private NotifyAdapter adapter;
    private RecyclerTouchListener touchListener = null;
    private RecyclerView.OnScrollListener scrollListener = null;
    private BroadcastReceiver searchReceiver;
    private ListRefreshReceiver listReceiver;
    private ItemTouchHelper swipeTouchHelper;
    private ProgressBar progressBar;
    /**
     * Holds IDs, not positions, so a selection survives refreshList: the new adapter gets the same
     * list through setSelectedIds.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * True from the long press that starts an ActionMode until onDestroyActionMode.
     */
    private boolean selectionMode = false;
    private ActionMode actionMode;
    /**
     * Set by the swipe callback to true unless the swipe only refreshed the cards; while true, a
     * long press does not start a selection.
     */
    public boolean actionModeLock = false;


    /**
     * Sent as a global broadcast with command "list" on each pull-to-refresh.
     */
    private void sendListRequest()
    {
        Intent intent = new Intent("com.rb.notifykeeper.services.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("command", "list");
        getActivity().sendBroadcast(intent);
    }


    /**
     * Sets both button listeners again on each call; with recreate true the scroll-top button is
     * hidden first. Both callers pass true: onCreateView, and the scroll listener, which shows the
     * button right after.
     */
    private void setupFabListeners(boolean recreate)
    {
        if (recreate) fabScrollTop.hide();
        fabScrollTop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
                // Keeps the view at the top when later list broadcasts arrive, until the scroll
                // listener sees that an older row is first on screen.
                scrollToTop = true;

                fabScrollTop.hide();
            }

        });

        fabReadAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the button and sends READ_ALL to ActionReceiver; the button comes back on
                // the next upward scroll or list broadcast.
                fabReadAll.hide();
                final Intent actionIntent = new Intent(activity, ActionReceiver.class);
                actionIntent.putExtra(ActionReceiver.ACTION, ActionReceiver.READ_ALL);
                activity.sendBroadcast(actionIntent);
            }
        });

    }


    /**
     * Needs settings and layoutManager from onCreateView; the adapter is already set because
     * refreshList runs first.
     */
    private void setupRecyclerView()
    {

        // With effects off there is no item animator at all; with effects on, the default animator
        // stays but does not animate item changes, so in-place updates do not cross-fade.
        if (!settings.isEffectsOn()) {
            recyclerView.setItemAnimator(null);
        } else {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }


        recyclerView.setLayoutManager(layoutManager);


        // Init touch helper
        swipeTouchHelper = new ItemTouchHelper(
                new SwipeToDeleteCallbackNotify(activity, new SwipeToDeleteCallbackNotify.OnSwipeToDeleteCallbackNotify()
                {
                    // Positions come from the swipe callback and are resolved through the current
                    // adapter in deleteItemSwipe and favItemSwipe.
                    @Override
                    public boolean onDeleteSwipe(int position)
                    {
                        deleteItemSwipe(position);
                        return true;
                    }

                    @Override
                    public boolean onFavouriteSwipe(int position)
                    {
                        favItemSwipe(position);
                        return true;
                    }

                    @Override
                    public boolean onSwiped(boolean refreshCardsOnly, int position)
                    {
                        // A swipe that did more than refresh the cards locks long presses, so
                        // selection mode cannot start.
                        actionModeLock = !refreshCardsOnly;
                        return true;
                    }
                })
        );
        swipeTouchHelper.attachToRecyclerView(recyclerView);

        // fabHidden records whether this listener has hidden the scroll-top button, so hide and
        // show run once per change rather than on every scroll event.
        scrollListener = new RecyclerView.OnScrollListener()
        {
            boolean fabHidden = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // A positive dy means scrolling toward older rows, which hides both buttons; any
                // upward scroll shows read-all again.
                if (dy > 0)
                {
                    if (!fabHidden)
                    {
                        fabHidden = true;
                        fabScrollTop.hide();
                    }
                    fabReadAll.hide();
                }
                if (dy < 0)
                {
                    fabReadAll.show();
                }
                // A single upward event larger than 70 px brings the scroll-top button back. For
                // example, dy = -50 only shows read-all, while dy = -80 after a hide also shows
                // scroll-top.
                if (dy < -70 && fabHidden) //return from bottom
                {
                    setupFabListeners(true);
                    fabScrollTop.show();
                    fabHidden = false;
                }

                // This check runs only while a fling settles. It keeps scrollToTop true only when
                // the first visible row is the newest one (index 0). ListRefreshReceiver reads that
                // flag to decide whether to jump back to the top when new data arrives.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING)
                {
                    // first() on empty results or get(-1), when no row is laid out, throw
                    // IndexOutOfBoundsException; the catch leaves scrollToTop unchanged in that
                    // case.
                    try
                    {
                        Notifi newest = notifications.first();
                        Notifi firstViewed = notifications.get(layoutManager.findFirstVisibleItemPosition());
                        if (newest != null && firstViewed != null)
                        {
                            // Rows are compared by notification ID, not by object reference,
                            // because Realm can hand back different objects for the same row.
                            if (firstViewed.getNotifiID().equals(newest.getNotifiID()))
                            {
                                //We are showing the newest notification
                                if (!scrollToTop) scrollToTop = true;
                                if (!fabHidden)
                                {
                                    fabHidden = true;
                                    fabScrollTop.hide();
                                }
                            } else {
                                if (scrollToTop) scrollToTop = false;
                            }

                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                }

            }
        };

        // In selection mode a tap toggles the row. Otherwise the tap installs fresh click
        // listeners on the card and the summary button that hold this row's item and ID.
        touchListener = new RecyclerTouchListener(activity, recyclerView, new RecyclerTouchListener.ClickListener()
        {
            @Override
            public void onClick(final View view, final int position)
            {

                if (selectionMode)
                {
                    // Clearing the card's click listener keeps a tap in selection mode from also
                    // opening the notification.
                    view.findViewById(R.id.cardViewNotifi).setOnClickListener(null);
                    toggleSelection(position);
                } else {
                    try
                    {
                        // The item and its ID are captured now, so the inner listeners act on the
                        // row that was tapped even if notifications is replaced later.
                        final Notifi n = notifications.get(position);
                        if (n != null)
                        {
                            final Long notifiID = n.getNotifiID();
                            view.findViewById(R.id.cardViewNotifi).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (position <= notifications.size())
                                    {
                                        // Both the card and the summary button first ask DBService
                                        // to mark this ID as read, then open the notification or
                                        // its summary.
                                        Intent existNotificationServiceIntent = new Intent(activity, DBService.class)
                                                .putExtra("notifiID", notifiID)
                                                .putExtra("read", true)
                                                .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                                        activity.startService(existNotificationServiceIntent);
                                        openNotification(n);
                                    }
                                }
                            });
                            view.findViewById(R.id.openSummaryButton).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (position <= notifications.size())
                                    {
                                        Intent existNotificationServiceIntent = new Intent(activity, DBService.class)
                                                .putExtra("notifiID", notifiID)
                                                .putExtra("read", true)
                                                .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                                        activity.startService(existNotificationServiceIntent);
                                        openSummary(position, notifiID);
                                    }
                                }
                            });
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                }
            }

            // Ignored while actionModeLock is set. The card gets a no-op listener so the long
            // press does not also open it. Selection starts only if none is active: a new ID list,
            // an ActionMode with this fragment as callback, then the pressed row is toggled.
            @Override
            public void onLongClick(View view, final int position)
            {
                if (!actionModeLock)
                {
                    view.findViewById(R.id.cardViewNotifi).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        }
                    });

                    if (!selectionMode)
                    {
                        selectedIds = new ArrayList<>();
                        selectionMode = true;
                        if (actionMode == null)
                        {
                            // The ActionMode must exist before toggleSelection, which does nothing
                            // while actionMode is null.
                            actionMode = activity.startActionMode(FHubView.this);
                        }
                        toggleSelection(position);
                    }
                }
            }
        });
        // Removing before adding makes sure each listener is registered once on the RecyclerView.
        if (scrollListener != null) recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);
        if (touchListener != null) recyclerView.removeOnItemTouchListener(touchListener);
        recyclerView.addOnItemTouchListener(touchListener);
    }

    /**
     * Listens for local broadcasts on MainActivityFragment.INTENT and acts only on the SEARCH
     * action: it stores the new text and runs the query again.
     */
    private void registerSearchReceiver()
    {
        searchReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Intents without an action extra are ignored, so getStringExtra below has a value
                // to compare.
                if (intent == null || !intent.hasExtra(MainActivityFragment.ACTION)) return;
                String action = intent.getStringExtra(MainActivityFragment.ACTION);
                if (action.equals(MainActivityFragment.SEARCH))
                {
                    searchText = intent.getStringExtra(MainActivityFragment.SEARCH_TEXT);
                    refreshList();
                }
            }
        };

        // Registered with LocalBroadcastManager, so only in-process broadcasts arrive;
        // unregisterReceivers removes it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(searchReceiver, new IntentFilter(MainActivityFragment.INTENT));
    }

    /**
     * Pull-to-refresh checks the notification permission and keeps the returned dialog so
     * onDestroy can dismiss it. It then asks for the list, forces the view back to the top, runs
     * the query again and starts the listener check in NLTestService.
     */
    private void setupRefresh()
    {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onRefresh()
            {
                permissionDialog = NotificationHelper.assessNotificationPermissions(activity);
                sendListRequest();
                scrollToTop = true;
                refreshList();
                startNotificationService();
            }
        });
    }

    /**
     * Passed as the callback for saving the favorites setting, so the list is queried again after
     * the new mode is stored.
     */
    private boolean reloadOnSettingChange()
    {
        refreshList();
        return true;
    }

    /**
     * Does nothing unless the row exists and an ActionMode is active. It adds or removes the row's
     * ID and shows the count as the title. For example, with 2 selected, deselecting one leaves
     * "1", and deselecting the last clears the title and finishes the mode, which runs
     * onDestroyActionMode.
     */
    private void toggleSelection(int position)
    {
        Notifi n = adapter.getItem(position);
        if (n != null && actionMode != null)
        {
            if (selectedIds.contains(n.getNotifiID()))
            {
                selectedIds.remove(n.getNotifiID());
            } else
            {
                selectedIds.add(n.getNotifiID());
            }

            if (selectedIds.size() > 0)
            {
                actionMode.setTitle(String.valueOf(selectedIds.size()));
            } else {
                actionMode.setTitle("");
                actionMode.finish();
            }

            adapter.setSelectedIds(selectedIds, position);
        }
    }

    /**
     * When the helper cannot open the notification, a short snackbar shows the not_available text
     * instead.
     */
    private void openNotification(Notifi n)
    {
        if (!NotificationHelper.tryOpenNotification(n, activity))
        {
            Snackbar.make(activity.findViewById(android.R.id.content), getResources().getString(R.string.not_available), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the summary screen with the ID plus the current favorites mode and search text, with
     * viewMode 0 and slide set to false.
     */
    private void openSummary(int i, Long id)
    {
        Intent intent = new Intent(activity, ANotifySummaryView.class);
        intent.putExtra("notifiID", id);
        intent.putExtra("favoritesMode", favoritesMode);
        intent.putExtra("viewMode", 0);
        intent.putExtra("titleB", Const.DEFAULT_VIEW);
        intent.putExtra("search", true);
        intent.putExtra("str", searchText);
        intent.putExtra("slide", false);

        startActivity(intent);
    }

    /**
     * Called from ListRefreshReceiver's timer after the 300 ms delay.
     */
    private void scrollToTopOfList()
    {
        if (recyclerView != null)
        {
            recyclerView.scrollToPosition(0);

        }
    }

    /**
     * Works as a toggle by count. For example, with 5 rows and 5 IDs selected, each row is toggled
     * off, and the last removal finishes the mode. With 2 of 5 selected, only the 3 missing IDs
     * are added, giving 5.
     */
    private void selectAll()
    {
        if (selectedIds.size() == notifications.size())
        {
            for (int i = 0; i < notifications.size(); i++)
            {
                toggleSelection(i);
            }
        } else {
            for (int i = 0; i < notifications.size(); i++)
            {
                Notifi n = notifications.get(i);
                if (n != null && !selectedIds.contains(n.getNotifiID()))
                    toggleSelection(i);
            }
        }

    }

    /**
     * Inflates the selection menu and tints the favorite, select-all, copy and delete icons with
     * colorIcon; wrapping each drawable first lets the tint apply. Returning true lets the mode
     * start.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.menu_action_select_notif, menu);
        Drawable drawableFav, drawableCopy, drawableSelAll, drawableDel;
        drawableFav = DrawableCompat.wrap(menu.findItem(R.id.action_add_to_favorites).getIcon());
        DrawableCompat.setTint(drawableFav, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_add_to_favorites).setIcon(drawableFav);
        drawableSelAll = DrawableCompat.wrap(menu.findItem(R.id.action_select_all).getIcon());
        DrawableCompat.setTint(drawableSelAll, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_select_all).setIcon(drawableSelAll);
        drawableCopy = DrawableCompat.wrap(menu.findItem(R.id.action_copy).getIcon());
        DrawableCompat.setTint(drawableCopy, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_copy).setIcon(drawableCopy);
        drawableDel = DrawableCompat.wrap(menu.findItem(R.id.action_delete).getIcon());
        DrawableCompat.setTint(drawableDel, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_delete).setIcon(drawableDel);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // False tells the framework the menu was not changed.
        return false;
    }

    /**
     * Sent on every resume and on each toggle of the favorites menu item.
     */
    private void broadcastFavoritesMode()
    {
        Intent intent = new Intent(INTENT);
        intent.putExtra(ACTION, FAV_MODE);
        intent.putExtra(FAV_MODE, favoritesMode);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Each action except select-all ends by finishing the mode. onDestroyActionMode then gives
     * selectedIds a new list instead of clearing it, so a list already handed to an async DB call
     * keeps its IDs.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {

            // Asks for confirmation, with the selected count in the message. Yes shows the spinner
            // and deletes the IDs asynchronously, and the callback stops the spinner. Yes and No
            // both finish the mode.
            case R.id.action_delete:
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(getString(R.string.delete_ask));
                alert.setMessage(getString(R.string.remove_notifications, selectedIds.size()));

                alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        swipeRefresh.setRefreshing(true);

                        DBHelper.removeNotificationListFromDBAsync(selectedIds, 0, false, false, favoritesMode, activity, new DBHelper.OnDBChangeListener()
                        {
                            @Override
                            public boolean onChanged()
                            {
                                swipeRefresh.setRefreshing(false);
                                return true;
                            }
                        });
                        mode.finish();
                    }
                });

                alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        mode.finish();
                    }
                });

                alert.show();
                return true;

            case R.id.action_select_all:
                selectAll();
                return true;

            // Shows the spinner and adds the selected IDs to favorites asynchronously; the
            // callback's refreshList runs the query again and stops the spinner.
            case R.id.action_add_to_favorites:
                swipeRefresh.setRefreshing(true);
                DBHelper.addNotificationListToFavoritesAsync(selectedIds, 0, false, false, favoritesMode, new DBHelper.OnDBChangeListener()
                {
                    @Override
                    public boolean onChanged()
                    {
                        refreshList();
                        return true;
                    }
                });
                mode.finish();
                return true;

            // Goes through the rows in list order and appends the title and text of each selected
            // row, one line each; trim removes the final newline before copying.
            case R.id.action_copy:
                StringBuilder builder = new StringBuilder();
                for (Notifi notifi : notifications)
                {
                    if (selectedIds.contains(notifi.getNotifiID()))
                    {

                        builder.append(notifi.getClearTitle()).append("\n").append(notifi.getClearText()).append("\n");
                    }
                }
                Utils.copyToClipboard("", builder.toString().trim(), activity);
                mode.finish();
                return true;

        }
        // Unknown items are not handled here.
        return false;
    }

    /**
     * Runs however the mode ends: it clears the ActionMode reference, the selection flag and the
     * IDs, and removes the highlight from the current adapter.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        actionMode = null;
        selectionMode = false;
        selectedIds = new ArrayList<>();
        adapter.setSelectedIds(new ArrayList<Long>());
    }

    /**
     * Asks NLTestService to run its CHECK_NL_SERVICE task.
     */
    private void startNotificationService()
    {
        Intent notifyIntent = new Intent(getContext(), NLTestService.class).putExtra("task", NLTestService.CHECK_NL_SERVICE);
        activity.startService(notifyIntent);
    }

    /**
     * The inner catch keeps a failure to unregister listReceiver from skipping the search
     * receiver; the outer catch covers the local unregister.
     */
    private void unregisterReceivers()
    {
        try
        {
            if (listReceiver != null)
            {
                try
                {
                    activity.unregisterReceiver(listReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(searchReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The spinner is shown only when the progress bar is hidden. On the first call from
     * onCreateView the bar is visible, so only the bar shows, and it is hidden below; later calls
     * use the spinner. Each call builds a new adapter and applies selectedIds again, so the
     * selection stays visible.
     */
    private void refreshList()
    {
        if (progressBar.getVisibility() == View.GONE)
        {
            swipeRefresh.setRefreshing(true);
        }
        //Get data
        notifications = DBHelper.getNotifisByTextAsync(searchText, favoritesMode, -1, false);
        adapter = new NotifyAdapter(notifications, 0, favoritesMode, Const.DEFAULT_VIEW, false, effectsOn, iconsEnabled, false, false, false);
        // With false, swapAdapter keeps the existing item views rather than removing and recycling
        // them.
        recyclerView.swapAdapter(adapter, false);
        swipeRefresh.setRefreshing(false);
        adapter.setSelectedIds(selectedIds);

        if (progressBar.getVisibility() == View.VISIBLE)
        {
            progressBar.setVisibility(View.GONE);
        }

        // The help layout shows only when the query returns no rows.
        if (notifications.isEmpty())
        {
            helpLayout.setVisibility(View.VISIBLE);
        } else {
            helpLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Registers the local search receiver, then the global listReceiver on the
     * NOTIFICATION_LISTENER action; onDestroy removes both.
     */
    private void initServiceAndReceiver()
    {
        try
        {
            registerSearchReceiver();
            listReceiver = new ListRefreshReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.rb.notifykeeper.services.NOTIFICATION_LISTENER");
            activity.registerReceiver(listReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views and results the receivers use already exist when a
        // broadcast arrives.
        initServiceAndReceiver();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Nothing extra is saved; onCreateView rebuilds the state from the stored settings.
        super.onSaveInstanceState(outState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.f_hub, container, false);

        // The fragment is not retained, so each recreation runs this method again and rereads the
        // settings.
        setRetainInstance(false);
        setHasOptionsMenu(true);
        destroyed = false;
        // Set true here and set false again in onDestroy.
        Handler.setHighPriorityView(true);

        // This Realm instance is the one read here and closed in onDestroy; the settings fields
        // must be read before refreshList and setupRecyclerView use them.
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);
        effectsOn = settings.isEffectsOn();
        iconsEnabled = settings.isEffectsIcons();
        favoritesMode = settings.isSearchInFavoritesMode();

        activity = (MainActivity) getActivity();
        progressBar = v.findViewById(R.id.progressBar);
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(750);
        fabScrollTop = v.findViewById(R.id.foatAB);
        fabReadAll = v.findViewById(R.id.foatABReadAll);
        helpLayout = v.findViewById(R.id.rlHelp);
        layoutManager = new LinearLayoutManager(activity);

        recyclerView = v.findViewById(R.id.recyclerViewNotifySearch);
        swipeRefresh = v.findViewById(R.id.swipe_container_hub);

        // Making the bar visible makes the first refreshList use it instead of the swipe spinner.
        if (progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);


        // Sets the adapter before setupRecyclerView attaches the listeners that read notifications
        // and adapter.
        refreshList();

        setupRecyclerView();
        setupRefresh();
        setupFabListeners(true);

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sends the current favorites mode each time the fragment comes back to the foreground.
        broadcastFavoritesMode();
    }

    @Override
    public void onDestroy()
    {
        // Set first so pending async swipe callbacks skip their UI work.
        destroyed = true;
        if (!realm.isClosed()) realm.close(); //Close realm on UI thread
        if (permissionDialog != null) permissionDialog.dismiss();

        // Both receivers touch this fragment's views, so they are removed before the fragment goes
        // away.
        unregisterReceivers();
        Handler.setHighPriorityView(false);
        super.onDestroy();
    }


    public MenuItem getSearchItem()
    {
        return searchItem;
    }

    public SearchView getSearchView()
    {
        return searchView;
    }


    /**
     * toggleSelection runs first but changes nothing unless selection mode is active; then only
     * the swiped row's ID is deleted asynchronously, and the callback stops the spinner unless the
     * fragment is destroyed.
     */
    public void deleteItemSwipe(int pos)
    {
        toggleSelection(pos);
        final Notifi n = adapter.getItem(pos);
        if (n != null)
        {
            swipeRefresh.setRefreshing(true);
            DBHelper.removeNotificationListFromDBAsync(Collections.singletonList(n.getNotifiID()), 0, false, false, favoritesMode, activity, new DBHelper.OnDBChangeListener()
            {
                @Override
                public boolean onChanged()
                {
                    if (!destroyed) swipeRefresh.setRefreshing(false);
                    return true;
                }
            });
        }
    }

    /**
     * Adds only the swiped row's ID to favorites; the callback runs refreshList unless the
     * fragment is destroyed.
     */
    public void favItemSwipe(int pos)
    {
        final Notifi n = adapter.getItem(pos);
        if (n != null)
        {
            swipeRefresh.setRefreshing(true);
            DBHelper.addNotificationListToFavoritesAsync(Collections.singletonList(n.getNotifiID()), 0, false, false, favoritesMode, new DBHelper.OnDBChangeListener()
            {
                @Override
                public boolean onChanged()
                {
                    if (!destroyed) refreshList();
                    return true;
                }
            });
        }

        //Re-attach touch Helper
        swipeTouchHelper.attachToRecyclerView(null);
        // Detaching clears the helper's swipe state, and attaching it again restores swipe
        // handling for the list.
        swipeTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Favorites flips the mode, shows the spinner, saves the setting with a callback that runs the
     * query again, swaps and tints the icon, and sends the new mode. Sort opens a dialog whose OK
     * shows the spinner and whose change callback runs refreshList.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.favorites:
                favoritesMode = !favoritesMode;
                swipeRefresh.setRefreshing(true);

                //Set pref
                DBHelperSettings.setSearchInFavoritesMode(favoritesMode, this::reloadOnSettingChange);

                //Update UI...

                if (favoritesMode) item.setIcon(getResources().getDrawable(R.drawable.ic_list_fav_on));
                else item.setIcon(getResources().getDrawable(R.drawable.ic_list_fav_off));

                broadcastFavoritesMode();

                Drawable drawableFav;
                drawableFav = DrawableCompat.wrap(item.getIcon());
                DrawableCompat.setTint(drawableFav, ContextCompat.getColor(activity, R.color.colorIcon));
                item.setIcon(drawableFav);


                return true;

            case R.id.rate:
                App.openPlayStore(activity);
                return true;

            case R.id.settings:
                startActivity(new Intent(this.getContext(), FSettings.class));
                return true;

            case R.id.sort:
                sortDialog = AlertDialogsHelper.NotificationSortDialog(activity, settings, new AlertDialogsHelper.OnSortChangeListener()
                {
                    @Override
                    public boolean onOkClicked()
                    {
                        swipeRefresh.setRefreshing(true);
                        return true;
                    }

                    @Override
                    public boolean onSortChanged()
                    {
                        refreshList();
                        return true;
                    }
                });

                sortDialog.show();

                Drawable drawableSort;
                drawableSort = DrawableCompat.wrap(item.getIcon());
                DrawableCompat.setTint(drawableSort, ContextCompat.getColor(activity, R.color.colorIcon));
                item.setIcon(drawableSort);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the class's simple name, captured when the fragment is created.
     */
    public String getTAG()
    {
        return tag;
    }

    /**
     * Registered for the global NOTIFICATION_LISTENER action. It does not run the query again; it
     * reads the current notifications, shows read-all, and stops the spinner.
     */
    class ListRefreshReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!notifications.isEmpty()) helpLayout.setVisibility(View.GONE);

            fabReadAll.show();


            // The jump to the top happens only while the scroll listener reports the newest row
            // first; a 300 ms timer with ignored ticks defers it until after this handler returns.
            if (scrollToTop)
                new CountDownTimer(300, 1)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                    }

                    @Override
                    public void onFinish()
                    {
                        scrollToTopOfList();
                    }


                }.start();

            swipeRefresh.setRefreshing(false);


        }
    }

}
