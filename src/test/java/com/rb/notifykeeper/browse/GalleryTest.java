/*
 * Checks the picture gallery of one app and the full-screen slide view over it. `setUp` posts
 * three chat notifications a second apart, two with big pictures, then opens the gallery and waits
 * until both picture tiles are laid out. Each test drives the screens with taps, long presses and
 * menu actions. It reads the activities they start from the Robolectric shadows and the stored
 * state through `notifi`. The newest picture, Harbour, takes grid position 0 and Sunset position
 * 1, and the tests' indexes rely on this.
 */
package com.rb.notifykeeper.browse;

import static com.rb.notifykeeper.browse.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.activities.AGalleryView;
import com.rb.notifykeeper.activities.ANotifySummaryView;
import com.rb.notifykeeper.activities.ASlideImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J8: the gallery of one app's pictures and the full-screen slide view. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The stored ids of the two picture notifications.
     */
    private Long sunset, harbour;
    private AGalleryView gallery;
    private RecyclerView grid;

    private static Notification picture(String title, int colour) {
        // A small bitmap in one solid colour is enough to count as a big picture; the text becomes
        // "<title> photo".
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return builder(title, title + " photo").setStyle(new Notification.BigPictureStyle().bigPicture(bitmap)).build();
    }

    @Before
    public void setUp() {
        settingsReady();
        long now = System.currentTimeMillis();
        // Posting times one second apart fix the order, with Harbour the newest.
        sunset = post("com.example.chat", 1, picture("Sunset", Color.RED), now - 3000);
        // This notification has no picture, so the gallery shows two tiles, not three.
        post("com.example.chat", 2, builder("Plain", "no picture").build(), now - 2000);
        harbour = post("com.example.chat", 3, picture("Harbour", Color.BLUE), now - 1000);
        // As the gallery item of one app's list opens it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AGalleryView.class)
                .putExtra("packageID", notifi(sunset).getAppPackage().getPackageID()).putExtra("viewMode", 0)
                .putExtra("adapterModeNotify", true).putExtra("titleB", "-9153234123").putExtra("search", false).putExtra("str", "");
        // `setup` runs create, start and resume.
        gallery = Robolectric.buildActivity(AGalleryView.class, open).setup().get();
        // The grid may appear only after the asynchronous load, so poll for the view first.
        waitFor(() -> gallery.findViewById(R.id.gridView) != null);
        grid = gallery.findViewById(R.id.gridView);
        // Both the adapter count and the laid-out children are awaited, because `tap` and
        // `longPress` use `getChildAt`.
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2);
    }

    @Test
    public void tapOpensSlideViewThatSharesAndJumpsToTheNotification() {
        // Position 1 is Sunset, the older picture, which the next checks confirm.
        tap(grid, grid.getChildAt(1).findViewById(R.id.selection_state));
        Intent slideIntent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ASlideImageView.class.getName(), slideIntent.getComponent().getClassName());
        // The default −1 is boxed to a `Long` so it compares with the stored id.
        assertEquals(sunset, (Long) slideIntent.getLongExtra("notifiID", -1));

        ASlideImageView slide = Robolectric.buildActivity(ASlideImageView.class, slideIntent).setup().get();
        ViewPager2 pager = slide.findViewById(R.id.pagerGallery);
        waitFor(() -> pager.getAdapter().getItemCount() == 2);
        // The pager opens on the tapped picture, at the same index it has in the grid.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Sunset", slide.getSupportActionBar().getTitle());
        pager.setCurrentItem(0);
        // The title follows the page change only after it is handled, so poll for it.
        waitFor(() -> "Harbour".equals(slide.getSupportActionBar().getTitle()));

        menu(slide).performIdentifierAction(R.id.share, 0);
        // Share starts a chooser; `peek` leaves the intent in the queue and the next `get` takes
        // it. The sent intent sits in `EXTRA_INTENT`.
        waitFor(() -> shadowOf(slide).peekNextStartedActivity() != null);
        Intent share = shadowOf(slide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);

        // Opens the summary of the current page, which is now Harbour.
        menu(slide).performIdentifierAction(R.id.notification, 0);
        Intent summary = shadowOf(slide).getNextStartedActivity();
        assertEquals(ANotifySummaryView.class.getName(), summary.getComponent().getClassName());
        assertEquals(harbour, (Long) summary.getLongExtra("notifiID", -1));

        slide.onBackPressed();
        // Leaving returns `RESULT_OK` with the id of the page shown last.
        assertEquals(Activity.RESULT_OK, shadowOf(slide).getResultCode());
        assertEquals(harbour, (Long) shadowOf(slide).getResultIntent().getLongExtra("notifiID", -1));
    }

    @Test
    public void slideViewInADateRangeKeepsToItsApp() {
        // A picture from another app, posted inside the range used below.
        post("com.example.mail", 4, picture("Invoice", Color.GREEN), System.currentTimeMillis());
        long now = System.currentTimeMillis();
        // As the summary of a statistics bar's range opens it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ASlideImageView.class).putExtra("notifiID", sunset)
                .putExtra("packageID", notifi(sunset).getAppPackage().getPackageID()).putExtra("str", "")
                .putExtra("isFromDateRange", true).putExtra("fromDateTime", now - 60_000).putExtra("untilDateTime", now + 60_000);
        ViewPager2 pager = Robolectric.buildActivity(ASlideImageView.class, open).setup().get().findViewById(R.id.pagerGallery);
        // Waiting for any count and then asserting exactly 2 makes a wrong count fail instead of
        // time out.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 0);
        assertEquals(2, pager.getAdapter().getItemCount());
    }

    @Test
    public void galleryFromTheSummaryKeepsItsFilter() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ANotifySummaryView.class).putExtra("notifiID", sunset)
                .putExtra("viewMode", 1).putExtra("titleB", "-9153234123").putExtra("str", "");
        ANotifySummaryView summary = Robolectric.buildActivity(ANotifySummaryView.class, open).setup().get();
        menu(summary).performIdentifierAction(R.id.gallery, 0);
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(AGalleryView.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("viewMode", 0));
        // The gallery started from the summary keeps the summary's view mode and is set to show
        // big pictures.
        assertTrue(intent.getBooleanExtra("bigPicture", false));
    }

    @Test
    public void mediaModeSharesTheLargeIconsItShows() {
        Bitmap cover = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // This one has a large icon but no big picture, so only it shows in media mode.
        post("com.example.chat", 4, builder("Song", "playing").setLargeIcon(cover).build(), System.currentTimeMillis());
        // A copy of the gallery's own intent with only `showMedia` added.
        AGalleryView media = Robolectric.buildActivity(AGalleryView.class, new Intent(gallery.getIntent()).putExtra("showMedia", true)).setup().get();
        RecyclerView tiles = media.findViewById(R.id.gridView);
        waitFor(() -> tiles.getAdapter().getItemCount() == 1 && tiles.getChildCount() == 1);
        // The long press selects the single tile and starts the action mode.
        longPress(tiles, tiles.getChildAt(0));
        actionMenu(media).performIdentifierAction(R.id.action_share, 0);
        waitFor(() -> shadowOf(media).peekNextStartedActivity() != null);
        Intent share = shadowOf(media).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Multiple-item sharing is used even for one selected item.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void restoredAfterTheProcessWasKilledItLoadsThePicturesAgain() {
        Bundle saved = new Bundle();
        // State is saved from a separate instance, which is then taken through to destroy as if
        // the process were ending.
        Robolectric.buildActivity(AGalleryView.class, gallery.getIntent()).setup().saveInstanceState(saved).pause().stop().destroy();
        RecyclerView restored = Robolectric.buildActivity(AGalleryView.class, gallery.getIntent()).setup(saved).get().findViewById(R.id.gridView);
        // Building with the saved bundle must still load both pictures again.
        waitFor(() -> restored.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aFavouriteRefreshesItsTileOnce() {
        longPress(grid, grid.getChildAt(1)); // the selection binds the tile again
        List<Integer> changed = new ArrayList<>();
        // Registered after the selection's rebind, so only the favourite's changes are recorded.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed.add(positionStart);
            }
        });
        actionMenu(gallery).performIdentifierAction(R.id.action_add_to_favorites, 0);
        // Waits for both the stored flag and at least one tile refresh.
        waitFor(() -> notifi(sunset).isInFavorites() && !changed.isEmpty());
        // Draining gives any late second refresh the chance to arrive before the count is checked.
        drain();
        // Exactly one change, at Sunset's position 1.
        assertEquals(Arrays.asList(1), changed);
    }

    @Test
    public void selectionSharesFavouritesAndDeletes() {
        longPress(grid, grid.getChildAt(0));
        actionMenu(gallery).performIdentifierAction(R.id.action_select_all, 0);
        actionMenu(gallery).performIdentifierAction(R.id.action_share, 0);
        waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> pictures = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Select all put both pictures into the share.
        assertEquals(2, pictures.size());

        longPress(grid, grid.getChildAt(1));
        actionMenu(gallery).performIdentifierAction(R.id.action_add_to_favorites, 0);
        waitFor(() -> notifi(sunset).isInFavorites());
        // Harbour stays out of favourites, so only the newly selected Sunset was marked.
        assertTrue(!notifi(harbour).isInFavorites());

        longPress(grid, grid.getChildAt(0));
        actionMenu(gallery).performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the row is gone and the grid is down to one tile.
        waitFor(() -> notifi(harbour) == null && grid.getAdapter().getItemCount() == 1);
        assertNull(notifi(harbour));
    }
}
