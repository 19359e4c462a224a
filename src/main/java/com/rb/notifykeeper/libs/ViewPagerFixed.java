/*
 * A ViewPager whose swipe paging can be switched off at runtime. While it is switched off, touch
 * events never reach the base pager. Some exceptions thrown by the base touch handling are caught,
 * logged and reported as an unhandled event instead of crashing.
 */
package com.rb.notifykeeper.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerFixed extends ViewPager {

    private Boolean scrollDisabled = false;

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableScroll(Boolean disable){
        this.scrollDisabled = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The && short-circuits, so while scrolling is disabled the base class never sees the
            // gesture and child views keep receiving it.
            return !scrollDisabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception; false means the event is not intercepted.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return !scrollDisabled && super.onTouchEvent(ev);
        } catch (IllegalArgumentException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return false;
    }
}
