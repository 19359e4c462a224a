/*
 * Shows the images attached to stored notifications as a grid and lets the user open, select,
 * share, favorite or delete them. onCreate reads the filter extras from the host activity's intent
 * and opens a Realm. ImageLoadTask then runs updateNotifis on a worker thread, writes each large
 * icon (media mode) or big picture to a cache file, and hands id and path pairs to the UI thread.
 * There they go into imagePaths, the same map the GalleryAdapter was built with. A long press
 * starts a contextual action mode whose selectedIds list drives the menu actions, and onDestroy
 * closes the Realm and stops the loader.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.GalleryAdapter;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own ActionMode.Callback, so the bar started on a long press calls back into
 * onCreateActionMode, onPrepareActionMode, onActionItemClicked and onDestroyActionMode below.
 */
public class FGalleryView extends BaseFragment implements ActionMode.Callback {

    private String tag = this.getClass().getSimpleName();

    private View rootView;
    private AppCompatActivity activity;
    private ActionBar actionBar;
    private AppPackage appPackage;
    private Realm realm;
    private Settings settings;
    private SwipeRefreshLayout swipeRefresh;
    private GalleryAdapter adapter;
    /**
     * loading is true from onPreExecute until onPostExecute or onCancelled. loaded turns true only
     * after a load runs to completion, and it decides both whether the menu shows a spinner and
     * whether onCreateView starts a new load.
     */
    private boolean loading;
    private boolean loaded;
    private ImageLoadTask loadTask;
    /**
     * Read by the worker thread before each notification; it turns false only in onDestroy, which
     * makes the loading loop break.
     */
    private boolean alive = true;
    /**
     * Checked by the async database callbacks, which can return after the fragment is gone, before
     * they touch swipeRefresh.
     */
    private boolean destroyed = false;
    private Long packageId;
    private boolean favoritesMode;
    private boolean search;
    /**
     * 0 means one tile per notification; any other value changes how delete counts rows and hides
     * the copy action in onPrepareActionMode.
     */
    private int viewMode;
    private RecyclerView recyclerView;
    /**
     * Ids chosen in action mode. It is replaced by a new list, never cleared in place, so a list
     * already handed to an async database call stays as it was.
     */
    private List<Long> selectedIds;
    private ActionMode actionMode;
    private RelativeLayout emptyView;
    private boolean effectsOn = false;
    private RecyclerTouchListener touchListener;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Maps notification id to cached image path. A LinkedHashMap keeps query order, so a grid
     * position p maps to an id through new ArrayList<>(keySet()).get(p), the way the handlers
     * below use it.
     */
    private Map<Long, String> imagePaths = new LinkedHashMap<>();
    private boolean actionModeActive;
    private FloatingActionButton fab;
    private boolean adapterNotify;
    private String title;
    private String query;
    private boolean bigPicture;
    /**
     * True while the first visible tile is the first map entry; the fab click and the settling
     * scroll check keep it current.
     */
    private boolean scrolledToTop;
    private boolean showOngoing;
    private boolean showMedia;
    /**
     * Both calendars start at the creation time and are overwritten only when the intent carries a
     * complete date range.
     */
    private Calendar fromDate= Calendar.getInstance();
    private Calendar untilDate = Calendar.getInstance();
    private Boolean isFromDateRange = false;
    /**
     * Stays empty when no AppPackage matches packageId; the date-range query receives it as is.
     */
    private String packageName = "";
    /**
     * The first item of the gallery menu; it holds a spinner until loading finishes.
     */
    private MenuItem loadingItem;

    public String getTAG() {
        return tag;
    }

    /**
     * Fragments are rebuilt through this no-argument constructor, so it only sets starting flags.
     */
    public FGalleryView() {
        selectedIds = new ArrayList<>();
        actionModeActive = false;
        scrolledToTop = true;
        loaded = false;
        touchListener = null;
        scrollListener = null;
        showOngoing = false;
        showMedia = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so imagePaths, loaded and realm
        // carry over a rotation and this method does not run again for it.
        setRetainInstance(true);
        // Set here, not only in onActivityCreated: onCreateView builds the grid's touch listener
        // with it and starts the image loader, which writes the pictures to its cache dir.
        activity = (AppCompatActivity) getActivity();
        Intent intent = getActivity().getIntent();
        // Defaults to -1 when the extra is absent; if no package is found, appPackage stays null
        // and packageName stays empty.
        packageId = intent.getLongExtra("packageID", -1);
        appPackage = DBHelper.getAppPackageById(packageId);
        if(appPackage != null) {
            packageName = appPackage.getPackageName();
        }
        isFromDateRange = intent.getBooleanExtra("isFromDateRange", false);
        long fromDateMillis = intent.getLongExtra("fromDateTime", -1);
        long untilDateMillis = intent.getLongExtra("untilDateTime", -1);
        // The range applies only when all three extras are set. For example, isFromDateRange true
        // but untilDateTime missing (-1) leaves both calendars at now while the flag still selects
        // the range query.
        if (isFromDateRange && fromDateMillis != -1 && untilDateMillis != -1) {
            fromDate.setTimeInMillis(fromDateMillis);
            untilDate.setTimeInMillis(untilDateMillis);
        }
        favoritesMode = intent.getBooleanExtra("favoritesMode", false);
        viewMode = intent.getIntExtra("viewMode", 0);
        adapterNotify = intent.getBooleanExtra("adapterModeNotify", false);
        search = intent.getBooleanExtra("search", false);
        bigPicture = intent.getBooleanExtra("bigPicture", false);
        title = intent.getStringExtra("titleB");
        query = intent.getStringExtra("str");
        showMedia = intent.getBooleanExtra("showMedia",false);
        // The same key is written back into the intent that opens the slide view, so both screens
        // read one flag.
        showOngoing = intent.getBooleanExtra("showOngoin", false);
        // This UI-thread Realm is used for the settings lookup and is closed in onDestroy.
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);
        // Passed to the GalleryAdapter when the grid is built.
        effectsOn = settings.isEffectsOn();
        alive = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reassigned because a retained fragment gets a new host activity after a rotation, and
        // the action bar belongs to that new activity.
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        setUpActionBar(appPackage);
        updateSubtitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed and alive are set before the loader is cancelled, so late database callbacks
        // and the worker loop both see the fragment as gone.
        destroyed = true;
        if(!realm.isClosed()) {
            realm.close();
        }
        alive = false;
        cancelLoading();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_action_gallery, menu);
        // Item 0 is the loading indicator. When the menu is rebuilt after a finished load, loaded
        // is true and no spinner is attached.
        loadingItem = menu.getItem(0);
        ProgressBar progressBar = new ProgressBar(activity);
        // Tints the spinner with the icon color so it matches the toolbar icons.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.MULTIPLY);
        if (loaded) {
            loadingItem.setActionView(null);
        } else {
            loadingItem.setActionView(progressBar);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_gallery_view, container, false);
        setHasOptionsMenu(true);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container_package);
        fab = (FloatingActionButton) rootView.findViewById(R.id.foatAB);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.rlHelp);
        setupRecyclerView(rootView);
        setupSwipeRefresh();
        // The fab starts hidden; the scroll listener brings it back on an upward scroll.
        setupFab(true);
        // A null state means a first creation, so images are loaded. After a rotation, the
        // retained imagePaths is reused as is and no second load starts. A state restored into a
        // new instance (the process was killed) has loaded nothing yet, so it loads too.
        if (savedInstanceState == null || !loaded) {
            loadImages();
        } else {
            // When a retained instance is reused, the count and the help view are refreshed from
            // the map it already holds.
            if (!imagePaths.isEmpty()) {
                updateSubtitle();
            }
            updateEmptyView();
        }
        return rootView;
    }

    /**
     * true hides the button. false only swaps in the up-arrow icon, and the caller shows it. Each
     * call reinstalls the click listener, which scrolls to the top and hides the button again.
     */
    private void setupFab(boolean hide) {
        if (hide) {
            fab.hide();
        } else {
            fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
                scrolledToTop = true;
                fab.hide();
            }
        });
    }

    /**
     * Builds a 3-column grid in portrait and a 4-column grid otherwise. The adapter receives
     * imagePaths itself, so entries added later by the loader are visible to it without a copy.
     */
    private void setupRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.gridView);
        final GridLayoutManager gridLayoutManager;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridLayoutManager = new GridLayoutManager(activity, 3);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            gridLayoutManager = new GridLayoutManager(activity, 4);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        adapter = new GalleryAdapter(imagePaths, effectsOn, false);
        recyclerView.setAdapter(adapter);
        // hide the FAB on scroll down, show it on scroll up
        scrollListener = new RecyclerView.OnScrollListener() {
            // Local to this listener and false at first, while setupFab(true) has already hidden
            // the button. So the button returns only after a downward scroll is followed by an
            // upward one.
            boolean fabHidden = false;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // if scroll down
                    if(!fabHidden) {
                        fabHidden = true;
                        fab.hide();
                    }
                }
                // dy is in pixels per callback, so only an upward step of more than 70 pixels
                // shows the button; smaller upward moves leave it hidden.
                if (dy < -70) {
                    // if scroll up
                    if(fabHidden) {
                        setupFab(false);
                        fab.show();
                        fabHidden = false;
                    }
                }
                // While a fling settles, the path of the first visible tile is compared with the
                // path of the first map entry. A match means the grid is back at the top, so the
                // fab is hidden again and scrolledToTop is set.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    String firstElemValue = "";
                    String currentElemValue = "";
                    try {
                        try {
                            // Copies the map values into a list on every settling scroll event,
                            // since a map has no positional access.
                            firstElemValue = new ArrayList<String>(imagePaths.values()).get(0);
                            currentElemValue = new ArrayList<String>(imagePaths.values()).get(gridLayoutManager.findFirstVisibleItemPosition());
                        } catch (ConcurrentModificationException cme) {
                            cme.printStackTrace();
                        }
                        if (!firstElemValue.isEmpty() && !currentElemValue.isEmpty()) {
                            if (currentElemValue.equals(firstElemValue)) {
                                if (!scrolledToTop) {
                                    scrolledToTop = true;
                                }
                                setupFab(true);
                            } else {
                                if (scrolledToTop) {
                                    scrolledToTop = false;
                                }
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException aioobe) {
                        aioobe.printStackTrace();
                    }
                }
            }
        };
        // Outside action mode, a tap puts a listener on the tile's selection_state view, and that
        // listener opens the slide view. Inside action mode, a tap toggles the tile's selection.
        touchListener = new RecyclerTouchListener(activity, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(final View view, final int position) {
                if (!actionModeActive) {
                    view.findViewById(R.id.selection_state).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Converts the adapter position to a notification id through the
                                // map's insertion order.
                                Long notifiID = new ArrayList<>(imagePaths.keySet()).get(position);
                                Intent intent = new Intent(activity, ASlideImageView.class);
                                // Forwards every filter extra this fragment read, so the slide
                                // view can rebuild the same query and start at notifiID; gallery
                                // marks where it was opened from.
                                intent.putExtra("notifiID", notifiID);
                                intent.putExtra("packageID", packageId);
                                intent.putExtra("favoritesMode", favoritesMode);
                                intent.putExtra("viewMode", viewMode);
                                intent.putExtra("titleB", title);
                                intent.putExtra("search", search);
                                intent.putExtra("str", query);
                                intent.putExtra("bigPicture", bigPicture);
                                intent.putExtra("gallery", true);
                                intent.putExtra("showOngoin", showOngoing);
                                intent.putExtra("showMedia", showMedia);
                                intent.putExtra("isFromDateRange", isFromDateRange);
                                intent.putExtra("fromDateTime", fromDate.getTimeInMillis());
                                intent.putExtra("untilDateTime", untilDate.getTimeInMillis());
                                activity.startActivity(intent);
                            } catch (ConcurrentModificationException cme) {
                                cme.printStackTrace();
                            }
                        }
                    });
                } else {
                    toggleSelection(position);
                }
            }
            @Override
            public void onLongClick(View view, final int position) {
                // Replaces the selection_state listener with one that does nothing, so a
                // long-pressed tile no longer opens the slide view.
                view.findViewById(R.id.selection_state).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                if (!actionModeActive) {
                    // Starts a fresh selection, opens the action bar once and selects the pressed
                    // tile. A long press while action mode is already active changes nothing.
                    selectedIds = new ArrayList<>();
                    actionModeActive = true;
                    if (actionMode == null) {
                        actionMode = activity.startActionMode(FGalleryView.this);
                    }
                    toggleSelection(position);
                }
            }
        });
        // Removing before adding keeps this listener object registered at most once on the
        // RecyclerView.
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView.addOnScrollListener(scrollListener);
        if (touchListener != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
        }
        recyclerView.addOnItemTouchListener(touchListener);
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onRefresh() {
                // A pull only redraws the grid from the current map without a new query, then
                // stops the spinner at once.
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Works only while actionMode exists. For example, with selectedIds [5, 9], toggling the tile
     * for 9 gives [5] and the title "1"; toggling 5 then empties the list, clears the title and
     * finishes the mode, and onDestroyActionMode resets the selection.
     */
    private void toggleSelection(int position) {
        try {
            Long id = adapter.getItemId(position);
            if (id != -1) {
                if (actionMode != null) {
                    if (selectedIds.contains(id)) {
                        // id is a boxed Long, so this calls remove(Object) and removes by value,
                        // not by index.
                        selectedIds.remove(id);
                    } else {
                        selectedIds.add(id);
                    }
                    if(selectedIds.size() > 0) {
                        actionMode.setTitle(String.valueOf(selectedIds.size()));
                    } else {
                        actionMode.setTitle("");
                        actionMode.finish();
                    }
                    adapter.setSelectedIds(selectedIds, position);
                }
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            aioobe.printStackTrace();
        }
    }

    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.delete_ask));
                // When viewMode is not 0, a tile stands for every notification of the package that
                // matches its clear text (media) or clear title. So the prompt sums the database
                // matches: two tiles with 3 and 4 matches show 7.
                if (viewMode != 0) {
                    int trueCount = 0;
                    List<Long> allKeys = new ArrayList<>(imagePaths.keySet());
                    for(Long k: allKeys) {
                        if (selectedIds.contains(k)) {
                            Notifi notifi = DBHelper.getNotifiById(k);
                            if(showMedia) {
                                List<Notifi> list = DBHelper.getNotifis(packageId, "", null, notifi.getClearText(), false, false, false, false, true, true, false, -1, false);
                                trueCount = trueCount + list.size();
                            } else {
                                List<Notifi> list = DBHelper.getNotifis(packageId, "", notifi.getClearTitle(), null, false, false, false, false, true, true, false, -1, false);
                                trueCount = trueCount + list.size();
                            }
                        }
                    }
                    builder.setMessage(getString(R.string.remove_notifications, trueCount));
                } else {
                    // With viewMode 0, each tile is one notification, so the count is simply the
                    // number of selected tiles.
                    builder.setMessage(getString(R.string.remove_notifications, selectedIds.size()));
                }
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        swipeRefresh.setRefreshing(true);
                        // The database removal runs asynchronously, and the tiles are removed from
                        // the grid right away rather than in the callback.
                        DBHelper.removeNotificationListFromDBAsync(selectedIds, viewMode, showMedia, showOngoing, favoritesMode, activity, new DBHelper.OnDBChangeListener() {
                            @Override
                            public boolean onChanged() {
                                if (!destroyed) {
                                    swipeRefresh.setRefreshing(false);
                                }
                                return true;
                            }
                        });
                        // allKeys is taken once before the loop, so each index passed to the
                        // adapter is the key's position in the map before any removal.
                        List<Long> allKeys = new ArrayList<>(imagePaths.keySet());
                        for (Long k : selectedIds) {
                            adapter.remove(k, allKeys.indexOf(k));
                            imagePaths.remove(k);
                            updateSubtitle();
                        }
                        // Finishing the mode gives selectedIds a new list, so the list handed to
                        // the async removal is not emptied.
                        mode.finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mode.finish();
                    }
                });
                builder.show();
                return true;
            case R.id.action_share:
                List<Bitmap> images = new ArrayList<>();
                List<Long> keys = new ArrayList<>(imagePaths.keySet());
                // Walks the map rather than selectedIds, so images are shared in grid order, not
                // in the order they were selected.
                for(Long k: keys) {
                    if(selectedIds.contains(k)) {
                        Notifi notifi = DBHelper.getNotifiById(k);
                        // Media tiles show the large icon, the others the big picture.
                        images.add(Utils.bytes2Bitmap(showMedia ? notifi.getLargeIcon() : notifi.getBigPicture()));
                    }
                }
                Utils.shareImage(images, activity);
                mode.finish();
                return true;
            case R.id.action_add_to_favorites:
                // As with delete, the mode finishes at once without waiting for the favorites
                // update; the callback only stops the spinner.
                swipeRefresh.setRefreshing(true);
                DBHelper.addNotificationListToFavoritesAsync(selectedIds, viewMode, showMedia, showOngoing, favoritesMode, new DBHelper.OnDBChangeListener() {
                    @Override
                    public boolean onChanged() {
                        if (!destroyed) {
                            swipeRefresh.setRefreshing(false);
                        }
                        return true;
                    }
                });
                mode.finish();
                return true;
            case R.id.action_select_all:
                // Keeps the action mode open so the user can act on the full selection.
                selectAll();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_select_gallery, menu);
        // Each icon is wrapped before tinting so DrawableCompat can apply colorIcon on every API
        // level.
        Drawable favoritesDrawable = DrawableCompat.wrap(menu.findItem(R.id.action_add_to_favorites).getIcon());
        DrawableCompat.setTint(favoritesDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_add_to_favorites).setIcon(favoritesDrawable);
        Drawable selectAllDrawable = DrawableCompat.wrap(menu.findItem(R.id.action_select_all).getIcon());
        DrawableCompat.setTint(selectAllDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_select_all).setIcon(selectAllDrawable);
        Drawable shareDrawable = DrawableCompat.wrap(menu.findItem(R.id.action_share).getIcon());
        DrawableCompat.setTint(shareDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_share).setIcon(shareDrawable);
        Drawable removeDrawable = DrawableCompat.wrap(menu.findItem(R.id.action_delete).getIcon());
        DrawableCompat.setTint(removeDrawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.action_delete).setIcon(removeDrawable);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets every piece of selection state and tells the adapter the selection is empty,
        // whether the mode ended through an action, the back key or the last deselect.
        actionMode = null;
        actionModeActive = false;
        selectedIds = new ArrayList<>();
        adapter.setSelectedIds(new ArrayList<Long>());
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // For grouped views the copy action, if this menu has one, is hidden. Returning true tells
        // the framework the menu changed.
        if (viewMode != 0) {
            MenuItem copy = menu.findItem(R.id.action_copy);
            if (copy != null) {
                copy.setVisible(false);
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * If the selection size equals the image count, each position is toggled, which deselects them
     * all; the last toggle empties the list and finishes the mode. Otherwise only unselected tiles
     * are toggled. For example, 6 images with 2 selected leads to 4 toggles.
     */
    private void selectAll() {
        if(selectedIds.size() == imagePaths.size()) {
            for(int i = 0; i < imagePaths.size(); i++) {
                toggleSelection(i);
            }
        } else {
            for(int i = 0; i < imagePaths.size(); i++) {
                // -1 is left in place if reading the key fails, and that position is then skipped.
                Long id = -1L;
                try {
                    id = new ArrayList<>(imagePaths.keySet()).get(i);
                } catch (ConcurrentModificationException cme) {
                    cme.printStackTrace();
                }
                if(id != -1) {
                    if(!selectedIds.contains(id))
                        toggleSelection(i);
                }
            }
        }
    }

    /**
     * Outside search the title is the app name, and it stays unchanged when no package was found;
     * in search the search label is shown. Whenever an action bar exists, the up arrow is enabled.
     */
    @SuppressLint("SetTextI18n")
    public void setUpActionBar(AppPackage appPackage) {
        if(actionBar != null) {
            if(!search) {
                if(appPackage != null) {
                    String name = appPackage.getAppName();
                    actionBar.setTitle(name);
                }
            } else {
                if(search) {
                    actionBar.setTitle(activity.getResources().getString(R.string.search));
                } else {
                    actionBar.setTitle(activity.getResources().getString(R.string.notifications));
                }
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    /**
     * The help layout appears only when the map is empty; it is called after a load ends and when
     * a retained instance is reused.
     */
    private void updateEmptyView() {
        if(imagePaths.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * The subtitle is the number of images in the map.
     */
    private void updateSubtitle() {
        if(actionBar != null) {
            actionBar.setSubtitle(String.valueOf(imagePaths.size()));
        }
    }

    public boolean isRunning() {
        return loading;
    }

    /**
     * cancel(false) does not interrupt the worker. AsyncTask does skip any later onProgressUpdate
     * and calls onCancelled instead of onPostExecute, so loaded stays false.
     */
    public void cancelLoading() {
        if (loading) {
            loadTask.cancel(false);
            loadTask = null;
            loading = false;
        }
    }

    /**
     * Each progress value is an id and path pair, handed from the worker thread to the UI thread.
     */
    private class ImageLoadTask extends AsyncTask<Void, Object, Void> {
        public ImageLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            // Cleared so that a menu rebuilt during the load shows the spinner again.
            loaded = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Realm instances are bound to the thread that opens them, so the worker opens its
            // own. The finally block closes it even if a query or a file write throws.
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<Notifi> notifis = updateNotifis(false);
                if(!notifis.isEmpty()) {
                    for(Notifi notifi: notifis) {
                        // Rows without an id are skipped because the id is the map key.
                        if(notifi != null && notifi.getNotifiID() != null) {
                            // alive is checked once per notification, so after onDestroy the loop
                            // stops once the current file is written.
                            if(alive) {
                                if(showMedia) {
                                    if(notifi.getLargeIcon() != null) {
                                        File file = Utils.createLargeImageInCache(activity, notifi);
                                        // The UI thread reads the map, so the worker hands each
                                        // id and path to onProgressUpdate, which puts it there.
                                        publishProgress(notifi.getNotifiID(), file.getAbsolutePath());
                                    }
                                } else {
                                    if(notifi.getBigPicture() != null) {
                                        File file = Utils.createBigImageInCache(activity, notifi);
                                        publishProgress(notifi.getNotifiID(), file.getAbsolutePath());
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            } finally {
                if(!realm.isClosed()) {
                    realm.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Runs on the UI thread, so the map is only ever changed there. The adapter is not
            // notified here, so new tiles appear only after onPostExecute.
            imagePaths.put((Long) values[0], (String) values[1]);
            // Each update rewrites the subtitle with the current map size.
            if (alive) {
                updateSubtitle();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            loading = false;
            updateEmptyView();
            // Removes the spinner and hides the item about half a second after loading ends;
            // onTick does nothing.
            new CountDownTimer(500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if(loadingItem != null) {
                        loadingItem.setActionView(null);
                        loadingItem.setVisible(false);
                    }
                }
            }.start();
            // One full refresh shows every tile the load added.
            adapter.notifyDataSetChanged();
            loaded = true;
        }

        @Override
        protected void onCancelled() {
            // Only loading is reset, so loaded stays false and a later onCreateView will load
            // again.
            loading = false;
        }
    }

    /**
     * Does nothing while a load is running, so one fragment never runs two loaders at once.
     */
    public void loadImages() {
        if (!loading) {
            loadTask = new ImageLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Uses the date-range query when the intent asked for one, filtered by packageName; otherwise
     * it uses the list query, filtered by packageId. The worker calls it with async false.
     */
    public RealmResults<Notifi> updateNotifis(boolean async) {
        if (!isFromDateRange) {
            return DBHelper.updateNotifisList(packageId, query, title, viewMode, favoritesMode, showOngoing, showMedia, search, -1, !adapterNotify, async);
        } else {
            return DBHelper.getNotifisRange(fromDate, untilDate, packageName, query, favoritesMode, !adapterNotify, async);
        }
    }
}
