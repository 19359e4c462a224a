/*
 * Implements horizontal swipe actions for a RecyclerView through ItemTouchHelper, with dragging
 * disabled. A right swipe shows the lock icon on the left edge and a left swipe shows the delete
 * icon on the right edge. Every draw frame while swiping reports onSwiped(false, position). When a
 * swipe completes, the direction is sent to onLockSwipe or onDeleteSwipe, and 200 ms later
 * onSwiped(true, position) is sent. The current fields hold the drawables chosen for the most
 * recent frame.
 */
package com.rb.notifykeeper.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class SwipeToDeleteCallbackAppPackage extends ItemTouchHelper.SimpleCallback {
    private String simpleName = getClass().getSimpleName();

    private Context context;
    private OnSwipeToDeleteCallbackAppPackage callback;

    private final ColorDrawable deleteBackground;
    private Drawable deleteIcon;

    private final ColorDrawable lockBackground;
    private Drawable lockIcon;

    private ColorDrawable currentBackground;
    private Drawable currentIcon;

    /**
     * onSwiped(false, …) is called repeatedly during the gesture and onSwiped(true, …) once after
     * release; the return values are ignored.
     */
    public interface OnSwipeToDeleteCallbackAppPackage {
        boolean onSwiped(boolean released, int position);
        boolean onDeleteSwipe(int position);
        boolean onLockSwipe(int position);
    }

    public SwipeToDeleteCallbackAppPackage(Context context, OnSwipeToDeleteCallbackAppPackage callback) {
        // Drag directions 0 disable reordering; LEFT and RIGHT enable swiping both ways.
        super(0, (ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT));
        this.context = context;
        this.callback = callback;
        // This white background is replaced on the first draw, before anything is painted with it.
        currentBackground = new ColorDrawable(Color.WHITE);

        deleteIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_delete_black_24dp);
        // Wrapping lets setTint apply on every API level.
        deleteIcon = DrawableCompat.wrap(deleteIcon);
        DrawableCompat.setTint(deleteIcon, ContextCompat.getColor(this.context, R.color.colorTitle));
        deleteBackground = new ColorDrawable(context.getResources().getColor(R.color.appBackground));

        lockIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_lock_swipe);
        lockIcon = DrawableCompat.wrap(lockIcon);
        DrawableCompat.setTint(lockIcon, ContextCompat.getColor(this.context, R.color.colorTitle));
        lockBackground = new ColorDrawable(context.getResources().getColor(R.color.appBackground));
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false means no item is ever moved.
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Calling the superclass first applies the default translation of the row by dX before the
        // background is drawn beneath it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // May be RecyclerView.NO_POSITION (-1) while the item is being removed; the callback
        // receives it unchanged.
        int position = viewHolder.getAdapterPosition();

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Runs on every frame of a swipe, not once per gesture.
            callback.onSwiped(false, position);
        }

        int iconMargin;
        int iconBottom;
        int iconTop;

        if (dX > 0) {
            currentIcon = lockIcon;
            currentBackground = lockBackground;

            // The icon is centred vertically, and its side margin equals the vertical gap. For
            // example, a 72 px row with a 24 px icon gives a margin of 24, so the icon spans
            // left+24 to left+48.
            iconMargin = (itemView.getHeight() - currentIcon.getIntrinsicHeight()) / 2;
            iconTop = itemView.getTop() + (itemView.getHeight() - currentIcon.getIntrinsicHeight()) / 2;
            iconBottom = iconTop + currentIcon.getIntrinsicHeight();
            int iconRight = itemView.getLeft() + iconMargin + currentIcon.getIntrinsicWidth();
            int iconLeft = itemView.getLeft() + iconMargin;
            currentIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The background runs from the row's left edge to 20 px past the swipe offset.
            currentBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX + 20, itemView.getBottom());
        } else if (dX < 0) {
            currentIcon = deleteIcon;
            currentBackground = deleteBackground;

            iconMargin = (itemView.getHeight() - currentIcon.getIntrinsicHeight()) / 2;
            iconTop = itemView.getTop() + (itemView.getHeight() - currentIcon.getIntrinsicHeight()) / 2;
            iconBottom = iconTop + currentIcon.getIntrinsicHeight();
            int iconLeft = itemView.getRight() - iconMargin - currentIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            currentIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // Mirrors the right-swipe case: it runs from 20 px before the offset to the row's
            // right edge.
            currentBackground.setBounds(itemView.getRight() + (int) dX - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            currentIcon = deleteIcon;
            currentBackground = deleteBackground;
            // With no offset, the background is given empty bounds so nothing shows behind the
            // row.
            currentBackground.setBounds(0, 0, 0, 0);
        }

        // Painted onto the decoration canvas, which is drawn beneath the translated row.
        currentBackground.draw(c);
        currentIcon.draw(c);

    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is captured once so the delayed runnable reports the same position that the
        // direction callback received.
        final int position = viewHolder.getAdapterPosition();
        switch (direction){
            // Only LEFT and RIGHT are handled, matching the two directions enabled in the
            // constructor.
            case ItemTouchHelper.LEFT:
                callback.onDeleteSwipe(position);
                break;
            case ItemTouchHelper.RIGHT:
                callback.onLockSwipe(position);
                break;
        }

        // Handler() binds to the calling thread's looper, which is the UI thread for
        // ItemTouchHelper callbacks, and the release notice follows 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSwiped(true, position);
            }
        }, 200);

    }
}
