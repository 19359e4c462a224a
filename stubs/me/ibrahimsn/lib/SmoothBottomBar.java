// Stand-in for me.ibrahimsn.lib.SmoothBottomBar (library not served here): a row of one clickable
// title per item of the menu named by the layout attribute app:menu; the active item is selected
// and opaque, the others half transparent.
package me.ibrahimsn.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.rb.notifykeeper.R;

public class SmoothBottomBar extends LinearLayout {

    private OnItemSelectedListener listener;

    public SmoothBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmoothBottomBar);
        // Only app:menu is read, so the library's styling attributes, such as its colours, text
        // size and icon size, have no effect in this stub.
        int menuRes = a.getResourceId(R.styleable.SmoothBottomBar_menu, 0);
        a.recycle();
        if (menuRes == 0) return;
        Menu menu = new PopupMenu(context, null).getMenu();
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final int index = i;
            // Each item is a plain TextView with the menu title only; the icons and animated
            // indicator that the library draws are absent.
            TextView item = new TextView(context);
            item.setText(menu.getItem(i).getTitle());
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveItem(index);
                    if (listener != null) listener.onItemSelect(index);
                }
            });
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        setActiveItem(0);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks item pos active without calling the listener. */
    public void setActiveItem(int pos) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == pos);
            getChildAt(i).setAlpha(i == pos ? 1f : 0.5f);
        }
    }
}
