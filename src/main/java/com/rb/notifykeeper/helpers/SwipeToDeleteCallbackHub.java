/*
 * Handles horizontal swipes on the hub list. A left swipe asks the FHubView fragment to delete the
 * row and a right swipe asks it to favourite the row, while onChildDraw paints a coloured strip
 * and an icon behind the moving row. The constructor builds both tinted icons and both coloured
 * backgrounds once. After that, onChildDraw only switches which pair the background and icon
 * fields point to. It also writes the fragment's actionModeLock flag on every draw.
 */
package com.rb.notifykeeper.helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.activities.FHubView;

public class SwipeToDeleteCallbackHub extends ItemTouchHelper.SimpleCallback {

    /**
     * Points at redBackground or greenBackground after the first draw. The white drawable set in
     * the constructor is only the value before that.
     */
    private ColorDrawable background;
    private final ColorDrawable redBackground, greenBackground;
    private Drawable deleteIcon, favoriteIcon, icon;
    private FHubView hubView;

    public SwipeToDeleteCallbackHub(FHubView fragment) {
        // Drag flags are 0, so rows cannot be dragged and only left and right swipes are enabled.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        hubView = fragment;
        background = new ColorDrawable(Color.WHITE);
        deleteIcon = ContextCompat.getDrawable(hubView.getContext(), R.drawable.ic_delete_black_24dp);
        deleteIcon = DrawableCompat.wrap(deleteIcon);
        // Both icons are tinted white so they stand out on the red and green strips.
        DrawableCompat.setTint(deleteIcon, ContextCompat.getColor(hubView.getContext(), R.color.white));
        redBackground = new ColorDrawable(fragment.getResources().getColor(R.color.pureRed));
        favoriteIcon = ContextCompat.getDrawable(hubView.getContext(), R.drawable.ic_favorite_grey_gold_swipe);
        favoriteIcon = DrawableCompat.wrap(favoriteIcon);
        DrawableCompat.setTint(favoriteIcon, ContextCompat.getColor(hubView.getContext(), R.color.white));
        greenBackground = new ColorDrawable(fragment.getResources().getColor(R.color.pureGreen));
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Directions other than LEFT and RIGHT fall through the switch and do nothing.
        int position = viewHolder.getAdapterPosition();
        switch (direction) {
            case ItemTouchHelper.LEFT:
                hubView.deleteItemSwipe(position);
                break;
            case ItemTouchHelper.RIGHT:
                hubView.favItemSwipe(position);
                break;
        }
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // super moves the row by dX first, then the strip and icon are drawn on the same canvas.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // True while the finger is on the row, false while the row settles back or flies off.
        hubView.actionModeLock = isCurrentlyActive;

        View itemView = viewHolder.itemView;
        // The strip reaches 20 px past the row's moving edge. For example, a row with left 0 and
        // dX 150 gives a green strip from 0 to 170.
        int backgroundCornerOffset = 20;

        if (dX > 0){
            background = greenBackground;
            icon = Utils.drawIcon(favoriteIcon, itemView, false);
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            background = redBackground;
            icon = Utils.drawIcon(deleteIcon, itemView, true);
            // Measured from the right edge: with right 1080 and dX -200, the red strip spans 860
            // to 1080.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            icon = deleteIcon;
            background = redBackground;
            // Zero bounds make the background draw nothing while the row is at rest.
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(c);
        icon.draw(c);

    }
}
