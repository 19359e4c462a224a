// Stand-in for com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout (library not
// served here). androidx's SwipeRefreshLayout does the work: the refresh is always pulled from the
// top, and the listener is told the direction last set.
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipyRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;

    public SwipyRefreshLayout(Context context) {
        super(context);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The direction is only passed on and never changes the gesture. A pull always
                // starts at the top, while the library's layout can also be pulled from the
                // bottom.
                listener.onRefresh(direction);
            }
        });
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }
}
