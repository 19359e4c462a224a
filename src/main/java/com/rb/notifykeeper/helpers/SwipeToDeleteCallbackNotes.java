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
 * Swipe handler for the notes list. Swiping left deletes and swiping right edits the note; a background
 * and icon are drawn behind the moving row. Dragging is disabled.
 */
public class SwipeToDeleteCallbackNotes extends ItemTouchHelper.SimpleCallback {
    private final OnSwipeToDeleteCallbackNotes callback;
    private final ColorDrawable deleteBackground, editBackground;
    private final Drawable deleteIcon, editIcon;

    public interface OnSwipeToDeleteCallbackNotes {
        boolean onDeleteSwipe(int position);
        boolean onEditSwipe(int position);
        boolean onSwiped(boolean released, int position);
    }

    public SwipeToDeleteCallbackNotes(Context context, OnSwipeToDeleteCallbackNotes callback) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.callback = callback;
        deleteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_delete_black_24dp));
        DrawableCompat.setTint(deleteIcon, ContextCompat.getColor(context, R.color.colorTitle));
        editIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_edit_black_24dp));
        DrawableCompat.setTint(editIcon, ContextCompat.getColor(context, R.color.colorTitle));
        // Separate instances, because setBounds changes the drawable it is called on.
        deleteBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.appBackground));
        editBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.appBackground));
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // Every frame of a swipe tells the caller a swipe is in progress.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            callback.onSwiped(false, viewHolder.getAdapterPosition());
        }
        ColorDrawable background;
        Drawable icon;
        if (dX > 0) {
            background = editBackground;
            icon = Utils.drawIcon(editIcon, itemView, false);
            // The strip runs 20 px under the moving row.
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX + 20, itemView.getBottom());
        } else if (dX < 0) {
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
        background.draw(c);
        icon.draw(c);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        final int position = viewHolder.getAdapterPosition();
        switch (direction) {
            case ItemTouchHelper.LEFT:
                callback.onDeleteSwipe(position);
                break;
            case ItemTouchHelper.RIGHT:
                callback.onEditSwipe(position);
                break;
        }
        // onSwiped(true, …) follows 200 ms after the delete or edit callback.
        new Handler().postDelayed(() -> callback.onSwiped(true, position), 200);
    }
}
