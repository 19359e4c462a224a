/*
 * Adapts the notes list's callback to the notification swipe handler. Delete and swipe-progress
 * calls pass straight through, and the favourite slot carries the edit action.
 */
package com.rb.notifykeeper.helpers;

import android.content.Context;

import com.rb.notifykeeper.R;

/**
 * Swipe handler for the notes list. Swiping left deletes and swiping right edits the note; drawn as
 * the notification lists' swipe, with the edit icon on the right swipe.
 */
public class SwipeToDeleteCallbackNotes extends SwipeToDeleteCallbackNotify {

    public interface OnSwipeToDeleteCallbackNotes {
        boolean onDeleteSwipe(int position);
        boolean onEditSwipe(int position);
        boolean onSwiped(boolean released, int position);
    }

    public SwipeToDeleteCallbackNotes(Context context, final OnSwipeToDeleteCallbackNotes callback) {
        // The edit icon takes the favourite icon's place on the right swipe. Each wrapped
        // callback's return value is handed back unchanged.
        super(context, R.drawable.ic_edit_black_24dp, new OnSwipeToDeleteCallbackNotify() {
            @Override
            public boolean onDeleteSwipe(int position) {
                return callback.onDeleteSwipe(position);
            }

            @Override
            public boolean onFavouriteSwipe(int position) {
                return callback.onEditSwipe(position);
            }

            @Override
            public boolean onSwiped(boolean released, int position) {
                return callback.onSwiped(released, position);
            }
        });
    }
}
