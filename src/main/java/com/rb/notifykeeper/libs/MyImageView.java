/*
 * Image view that makes itself square by reusing the width measure spec for its height.
 */
package com.rb.notifykeeper.libs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The gallery grid's picture: as tall as it is wide, so the cells form a square grid.
 */
public class MyImageView extends AppCompatImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice makes the measured height follow the width. A cell given
        // exactly 300 px of width also gets 300 px of height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
