/*
 * Pages through notification images in a ViewPager2. It first shows the image of the notification
 * it was opened for; then an ImageLoadTask reruns the caller's notification query on a worker
 * thread, caches each big picture or large icon and hands the id and path back through
 * publishProgress. The pairs collect in imagePaths, whose insertion order is the page order, and
 * onPostExecute rebuilds the pager from the full map. Intent extras read in onCreate pick the
 * query and are passed on to the summary screen. The instance is retained across recreation, so
 * imagePaths and the load state survive.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.SlideRecycleAdapter;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FSlideImageView extends BaseFragment {
    private String tag = this.getClass().getSimpleName();
    private Realm realm;
    private Settings settings;

    public String getTAG() {
        return tag;
    }

    private ViewPager2 pager;

    private View rootView;

    private SlideRecycleAdapter adapter;

    /**
     * Cleared in onDestroy; the worker loop and onPostExecute check it so that they stop adding
     * images and leave the pager alone.
     */
    private boolean active = true;

    /**
     * Index of the shown page within the key snapshot of the current adapter; the subtitle shows
     * it one-based.
     */
    private int position = 0;
    private int imageCount = 0;

    private AppCompatActivity activity;
    private ActionBar actionBar;
    private MenuItem progressMenuItem;

    /**
     * Maps a notification id to its cached image path; being a LinkedHashMap, it keeps the order
     * in which the query returned rows, so pages follow that order.
     */
    private Map<Long, String> imagePaths = new LinkedHashMap<>();
    private boolean adapterModeNotify;
    private ImageLoadTask loadTask;
    /**
     * Set in onDestroy so that a task finishing later does not rebuild the pager.
     */
    private boolean destroyed = false;

    private Long notifiId, packageId;
    private boolean showOngoing, searchMode, favoritesMode, bigPicture;
    private boolean effectsOn = false;
    private AppPackage appPackage;
    private int viewMode;
    private String title, searchText;
    private String currentPath = null;
    private RealmResults<Notifi> notifis;
    private boolean loaded = false;
    private boolean loading;
    private boolean showMedia = false;
    private String packageName = "";
    private boolean gallery = false;

    /**
     * Both default to the moment the fragment was created and are overwritten only when a date
     * range with both bounds arrives in the Intent.
     */
    private Calendar fromDate = Calendar.getInstance();
    private Calendar untilDate = Calendar.getInstance();
    private Boolean fromDateRange = false;

    /**
     * Replaces the pager's adapter with one built from the given map. The key list is a snapshot,
     * so page positions map to ids only for this adapter. Unless the map is empty, the page of
     * notifiId is selected without animation and the action bar shows that notification.
     */
    private void setUpPager(Map<Long, String> imagePaths) {

        final List<Long> keys = new ArrayList<>(imagePaths.keySet());

        // For keys [7, 12, 30] and notifiId 12, pos is 1; indexOf gives -1 when notifiId is not a
        // key.
        int pos = keys.indexOf(notifiId);

        pager = rootView.findViewById(R.id.pagerGallery);

        adapter = new SlideRecycleAdapter(imagePaths, effectsOn, false);

        pager.setAdapter(adapter);

        if (!imagePaths.isEmpty()) {
            position = pos;
            pager.setCurrentItem(pos, false);
            currentPath = imagePaths.get(notifiId);
            setUpActionBar(DBHelper.getNotifiById(notifiId));
        }

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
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
                try {
                    FSlideImageView.this.position = position;

                    try {
                        notifiId = keys.get(FSlideImageView.this.position);
                        currentPath = imagePaths.get(notifiId);
                        Notifi notifi = DBHelper.getNotifiById(notifiId);
                        setUpActionBar(notifi);
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate runs once per instance, and the fields, including imagePaths and
        // any running task, outlive activity recreation.
        setRetainInstance(true);

        Intent intent = getActivity().getIntent();

        // -1 marks a missing extra for both ids.
        notifiId = intent.getLongExtra("notifiID", -1L);
        packageId = intent.getLongExtra("packageID", -1L);

        fromDateRange = intent.getBooleanExtra("isFromDateRange", false);

        long fromDateTime = intent.getLongExtra("fromDateTime", -1L);
        long untilDateTime = intent.getLongExtra("untilDateTime", -1L);

        // The range applies only when the flag is set and both bounds were given; otherwise the
        // two calendars keep their creation-time values.
        if (fromDateRange) {

            if (fromDateTime != -1 && untilDateTime != -1) {

                fromDate.setTimeInMillis(fromDateTime);
                untilDate.setTimeInMillis(untilDateTime);
            }
        }

        activity = (AppCompatActivity) getActivity();

        favoritesMode = intent.getBooleanExtra("favoritesMode", false);
        viewMode = intent.getIntExtra("viewMode", 0);
        adapterModeNotify = intent.getBooleanExtra("adapterModeNotify", false);
        searchMode = intent.getBooleanExtra("search", false);
        title = intent.getStringExtra("titleB");
        searchText = intent.getStringExtra("str");
        bigPicture = intent.getBooleanExtra("bigPicture", false);
        showMedia = intent.getBooleanExtra("showMedia", false);

        // Read under the same key that openSummary writes, so the value survives the round trip to
        // the summary screen.
        showOngoing = intent.getBooleanExtra("showOngoin", false);

        gallery = intent.getBooleanExtra("gallery", false);

        realm = Realm.getDefaultInstance();

        settings = DBHelperSettings.getSettings(realm);
        effectsOn = settings.isEffectsOn();

        active = true;

        // notifis holds only the starting notification, which onCreateView shows first; the
        // package is looked up so that its name can feed the date-range query.
        if (notifiId != -1) {
            notifis = realm.where(Notifi.class).equalTo("notifiID", notifiId).findAll();

            appPackage = DBHelper.getAppPackageById(packageId);
        }

        if (appPackage != null)
            packageName = appPackage.getPackageName();
    }

    /**
     * Opens the summary screen for key and passes this screen's filters and date range on; search
     * is always sent as false.
     */
    private void openSummary(int position, Long key) {

        Intent i = new Intent(activity, ANotifySummaryView.class);
        i.putExtra("notifiID", key);
        i.putExtra("favoritesMode", favoritesMode);
        i.putExtra("viewMode", viewMode);
        i.putExtra("titleB", title);
        i.putExtra("search", false);
        i.putExtra("gallery", gallery);
        i.putExtra("str", searchText);
        i.putExtra("showOngoin", showOngoing);
        i.putExtra("showMedia", showMedia);
        i.putExtra("isFromDateRange", fromDateRange);
        i.putExtra("fromDateTime", fromDate.getTimeInMillis());
        i.putExtra("untilDateTime", untilDate.getTimeInMillis());

        startActivity(i);
    }

    /**
     * Shows the starting notification before the pager knows its position, so the subtitle carries
     * only the count of images so far.
     */
    private void initActionBarTitle(Notifi notifi) {
        String title = notifi.getClearTitle();
        String subTitle = ".../" + imagePaths.size() + ": " + notifi.getClearText();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            //Actionbar Title
            actionBar.setTitle(title);
            actionBar.setSubtitle(subTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Used while images are still arriving and the total keeps growing, e.g. '.../3: text' after
     * three images came in.
     */
    private void updateSubtitle(Notifi notifi) {
        if (notifi != null) {

            String subTitle = ".../" + imagePaths.size() + ": " + notifi.getClearText();

            if (actionBar != null) {
                actionBar.setSubtitle(subTitle);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();

        // On recreation the retained notifis still holds the starting notification, whose title is
        // restored; actionBar is fetched again because the activity is new.
        if (savedInstanceState != null) {
            Notifi n = notifis.first();
            setUpActionBar(n);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_actionbar_slide, menu);

        Drawable drawable;

        //Share
        drawable = DrawableCompat.wrap(menu.findItem(R.id.share).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.colorIcon));
        menu.findItem(R.id.share).setIcon(drawable);

        if (!bigPicture) {
            //Notification
            drawable = DrawableCompat.wrap(menu.findItem(R.id.notification).getIcon());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.colorIcon));
            menu.findItem(R.id.notification).setIcon(drawable);

        } else {
            menu.findItem(R.id.notification).setVisible(false);
        }


        progressMenuItem = menu.getItem(0);

        ProgressBar progressBar = new ProgressBar(activity);

        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.colorIcon),
                PorterDuff.Mode.MULTIPLY);

        if (loaded)
            progressMenuItem.setActionView(null);
        else
            progressMenuItem.setActionView(progressBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.f_slideimageview, container, false);

        setHasOptionsMenu(true);

        activity = (AppCompatActivity) getActivity();


        // Builds the pager from the retained field map; on recreation this already holds every
        // loaded image, while on first creation it is empty and is replaced just below.
        setUpPager(imagePaths);

        if (savedInstanceState == null) {

            // This local map hides the field: it holds only the starting image, so the first page
            // appears before the background load, which fills the field map.
            Map<Long, String> imagePaths = new HashMap<>();

            File imageFile;

            // showMedia selects the large icon instead of the big picture, the same choice the
            // task makes per row.
            if (showMedia) {
                imageFile = Utils.createLargeImageInCache(activity, notifis.first());
            } else {
                imageFile = Utils.createBigImageInCache(activity, notifis.first());
            }
            currentPath = imageFile.getAbsolutePath();
            imagePaths.put(notifis.first().getNotifiID(), imageFile.getAbsolutePath());
            setUpPager(imagePaths);

            initActionBarTitle(notifis.first());
            loadImages();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // active turns false before cancelLoading, so the worker loop, which checks active,
        // returns at its next row; destroyed keeps onPostExecute away from the pager.
        super.onDestroy();

        destroyed = true;

        if (!realm.isClosed())
            realm.close();

        active = false;

        cancelLoading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.share) {

            // Decodes the visible page's image from its cache file and passes the bitmap to
            // Utils.shareImage.
            Bitmap img = BitmapFactory.decodeFile(currentPath);
            Utils.shareImage(img, requireActivity());

            return true;
        } else if (id == R.id.notification) {
            openSummary(position, notifiId);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Once external storage permission is granted, sharing is retried with the page shown now.
        if (requestCode == Utils.REQUEST_EXTERNAL_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Bitmap img = BitmapFactory.decodeFile(currentPath);
                Utils.shareImage(img, activity);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the id of the page now shown to the caller with RESULT_OK and closes the activity.
     */
    public void resultIntent() {
        Intent i = new Intent();
        i.putExtra("notifiID", notifiId);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    @SuppressLint("SetTextI18n")
    public void setUpActionBar(Notifi notifi) {

        if (actionBar != null) {

            if (notifi != null) {

                String title = notifi.getClearTitle();
                // One-based page number over the total, e.g. position 2 with 5 images gives '3/5:
                // text'.
                String subTitle = (position + 1) + "/" + imagePaths.size() + ": " + notifi.getClearText();

                actionBar.setTitle(title);
                actionBar.setSubtitle(subTitle);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public boolean isRunning() {
        return loading;
    }

    //Loads the images in the background; the menu shows a progress bar until done
    public void loadImages() {

        // Starts a task only when none is running; onPreExecute sets loading on the main thread
        // before the worker begins.
        if (!loading) {
            loadTask = new ImageLoadTask();
            loadTask.execute();
        }
    }

    public void cancelLoading() {

        if (loading) {
            // cancel(false) does not interrupt the worker, which runs until it sees active false
            // or reaches the end; AsyncTask then calls onCancelled instead of onPostExecute.
            loadTask.cancel(false);
            loadTask = null;
            loading = false;
        }
    }

    private class ImageLoadTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // A Realm instance is tied to the thread that opened it, so the worker opens its own,
            // runs the query and iterates the rows only here, and closes it in finally.
            Realm realm = Realm.getDefaultInstance();

            try {

                RealmResults<Notifi> notifis;
                // Synchronous query, since this thread consumes the rows right away.
                notifis = updateNotifis(false);

                if (notifis.isEmpty())
                    return null;

                for (Notifi notifi : notifis) {

                    // The id is the map key, so rows without one are skipped.
                    if (notifi == null || notifi.getNotifiID() == null)
                        continue;

                    if (active) {

                        if (showMedia) {

                            // Only rows that carry an image of the chosen kind get a page.
                            if (notifi.getLargeIcon() != null) {
                                File imageFile = Utils.createLargeImageInCache(activity, notifi);

                                // The main thread reads the map, so onProgressUpdate puts the
                                // id and path there.
                                publishProgress(notifi.getNotifiID(), imageFile.getAbsolutePath());
                            }
                        } else if (notifi.getBigPicture() != null) {

                            File imageFile = Utils.createBigImageInCache(activity, notifi);

                            publishProgress(notifi.getNotifiID(), imageFile.getAbsolutePath());
                        }
                    } else
                        return null;
                }

            } finally {
                if (!realm.isClosed()) {
                    realm.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // Rebuilds the pager with every collected path, and it reselects notifiId's page.
            if (active && !destroyed)
                setUpPager(imagePaths);

            loading = false;

            // Acts as a 500 ms delay, since the tick interval is longer than the whole countdown;
            // only onFinish does work, removing the spinner and hiding its menu item.
            new CountDownTimer(500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (progressMenuItem != null) {
                        progressMenuItem.setActionView(null);
                        progressMenuItem.setVisible(false);
                    }
                }
            }.start();


            // A menu inflated from now on shows no spinner.
            loaded = true;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            // Values arrive as id then path, the order given to publishProgress; the pager is not
            // rebuilt here, only the subtitle count changes.
            imagePaths.put((Long) values[0], (String) values[1]);

            if (active) {
                // notifis here is the fragment field with the starting notification, not the
                // worker's query results.
                if (notifis == null)
                    return;

                Notifi n = notifis.first();

                if (n != null) {
                    updateSubtitle(n);
                }
            }
        }

        @Override
        protected void onCancelled() {
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            loaded = false;
        }
    }

    /**
     * The date range, when set, replaces the regular filtered list; async is passed through to
     * either query.
     */
    public RealmResults<Notifi> updateNotifis(boolean async) {
        RealmResults<Notifi> notifis;

        // Without a date range, every list filter read from the Intent is forwarded; with one,
        // only the package name, search text, favourites flag and the negated adapterModeNotify
        // are used.
        if (!fromDateRange)
            notifis = DBHelper.updateNotifisList(packageId,
                    searchText,
                    title,
                    viewMode,
                    favoritesMode,
                    showOngoing,
                    showMedia,
                    searchMode,
                    -1,
                    adapterModeNotify,
                    async);
        else
            notifis = DBHelper.getNotifisRange(fromDate, untilDate, packageName, searchText, favoritesMode, !adapterModeNotify, async);

        return notifis;
    }

}
