/*
 * Base for the app's screens. It logs lifecycle steps with the local class name and tints the up
 * arrow. It also refreshes the notes and notifications home-screen widgets whenever a screen
 * pauses or is destroyed, so edits made on a screen reach the widgets.
 */
package com.rb.notifykeeper.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.widget.notes.NotesAppWidgetManager;
import com.rb.notifykeeper.widget.notifications.NotificationsAppWidgetManager;

public class BaseActivity extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    private NotesAppWidgetManager notesWidgetManager;
    private NotificationsAppWidgetManager notificationsWidgetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers are created here and used in onPause and onDestroy, so subclasses must
        // call super.onCreate.
        notificationsWidgetManager = new NotificationsAppWidgetManager(this);
        notesWidgetManager = new NotesAppWidgetManager();
        Log.d("Lifecycle onCreate", this.getLocalClassName());

        // Tint the up arrow icon
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        // SRC_ATOP paints colorIcon over the arrow's opaque pixels and keeps its shape.
        upArrow.setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.SRC_ATOP);

        ActionBar ab = getSupportActionBar();
        // Applied only when an action bar exists at this point.
        if (ab != null) {
            ab.setHomeAsUpIndicator(upArrow);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Lifecycle onDestroy", this.getLocalClassName());
        // Leaving a screen refreshes the widgets twice, once in onPause and again here.
        notificationsWidgetManager.updateWidgets();
        notesWidgetManager.updateWidgets();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Lifecycle onPause", this.getLocalClassName());
        notificationsWidgetManager.updateWidgets();
        notesWidgetManager.updateWidgets();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Lifecycle onResume", this.getLocalClassName());
    }
}
