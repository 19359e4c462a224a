/*
 * Handles horizontal swipes on RecyclerView rows through ItemTouchHelper. While a row moves,
 * onChildDraw reports progress to the caller and paints a strip and an icon on the side being
 * uncovered. When a swipe completes, onSwiped chooses the delete or favourite action by direction
 * and later reports the swipe as finished with the same position. The caller's callback is the
 * only state shared with the outside.
 */
package com.rb.notifykeeper.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;

/**
 * Swipe handler for the notification lists. Swiping left deletes and swiping right adds to
 * favourites; a background and icon are drawn behind the moving row. Dragging is disabled.
 */
public class SwipeToDeleteCallbackNotify extends ItemTouchHelper.SimpleCallback {
    private final OnSwipeToDeleteCallbackNotify callback;
    private final ColorDrawable deleteBackground, favouriteBackground;
    private final Drawable deleteIcon, favouriteIcon;

    public interface OnSwipeToDeleteCallbackNotify {
        boolean onDeleteSwipe(int position);
        boolean onFavouriteSwipe(int position);
        boolean onSwiped(boolean released, int position);
    }

    public SwipeToDeleteCallbackNotify(Context context, OnSwipeToDeleteCallbackNotify callback) {
        this(context, R.drawable.ic_favorite_grey_gold_swipe, callback);
    }

    /** The right swipe shows the icon given here. */
    protected SwipeToDeleteCallbackNotify(Context context, int rightIcon, OnSwipeToDeleteCallbackNotify callback) {
        // Zero drag directions plus both horizontal swipe directions: rows can be swiped sideways
        // but not reordered.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.callback = callback;
        // Each drawable is wrapped before tinting, so the colorTitle tint also applies on older
        // API levels.
        deleteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_delete_black_24dp));
        DrawableCompat.setTint(deleteIcon, ContextCompat.getColor(context, R.color.colorTitle));
        favouriteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, rightIcon));
        DrawableCompat.setTint(favouriteIcon, ContextCompat.getColor(context, R.color.colorTitle));
        // Separate instances, because setBounds changes the drawable it is called on.
        deleteBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.appBackground));
        favouriteBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.appBackground));
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Refuses any move, matching the zero drag flags.
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The default drawing shifts the row by dX before the background and icon are painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // Every frame of a swipe tells the caller a swipe is in progress.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            callback.onSwiped(false, viewHolder.getAdapterPosition());
        }
        ColorDrawable background;
        Drawable icon;
        // A right swipe (dX > 0) uncovers the left edge. For example, with getLeft() 0 and dX 150
        // the strip spans x 0 to 170.
        if (dX > 0) {
            background = favouriteBackground;
            // Utils.drawIcon is called with false here and with true on the delete side. The
            // drawable it returns is the one drawn below.
            icon = Utils.drawIcon(favouriteIcon, itemView, false);
            // The strip runs 20 px under the moving row.
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX + 20, itemView.getBottom());
        } else if (dX < 0) {
            // A left swipe gives a negative dX. For example, getRight() 1080 and dX -150 make the
            // strip span x 910 to 1080, again 20 px under the row.
            background = deleteBackground;
            icon = Utils.drawIcon(deleteIcon, itemView, true);
            background.setBounds(itemView.getRight() + (int) dX - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            // At rest nothing shows behind the row.
            background = deleteBackground;
            icon = deleteIcon;
            background.setBounds(0, 0, 0, 0);
            icon.setBounds(0, 0, 0, 0);
        }
        // Runs on every frame, including at rest, where the zero bounds paint nothing.
        background.draw(c);
        icon.draw(c);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Read before the callbacks run, so the delayed call reports the same position even if the
        // adapter changes in the meantime.
        final int position = viewHolder.getAdapterPosition();
        // Only LEFT and RIGHT are enabled. Any other direction gets no action but still receives
        // the final onSwiped(true).
        switch (direction) {
            case ItemTouchHelper.LEFT:
                callback.onDeleteSwipe(position);
                break;
            case ItemTouchHelper.RIGHT:
                callback.onFavouriteSwipe(position);
                break;
        }
        // onSwiped(true, …) follows 200 ms after the delete or favourite callback.
        new Handler().postDelayed(() -> callback.onSwiped(true, position), 200);
    }
}
