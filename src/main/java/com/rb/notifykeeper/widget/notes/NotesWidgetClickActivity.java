/*
 * Receives widget clicks and dispatches on the intent action. It shows a stored note through
 * NotificationHelper, opens FCreateNote to edit or create a note, or rebuilds one widget, then
 * finishes. An intent with a null or empty action returns before any of this.
 */
package com.rb.notifykeeper.widget.notes;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lib.customedittext.CustomEditText;
import com.rb.notifykeeper.activities.FCreateNote;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.Note;

public class NotesWidgetClickActivity extends AppCompatActivity {

    private final String className = getClass().getSimpleName();
    public final static String CREATE_NOTE = "widget_create_note";
    public final static String EXTRA_NOTE_ID = "widget_extra_note_id";
    public final static String EDIT_NOTE = "widget_edit_note";
    public final static String OPEN_NOTE = "widget_open_note";
    public final static String WIDGET_ID = "widget_id";
    public final static String UPDATE_WIDGET = "widget_update";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        NotesAppWidgetManager notesAppWidgetManager = new NotesAppWidgetManager();

        final String action = intent.getAction();

        if (CustomEditText.isNullOrEmpty(action)) {
            return;
        }

        // Missing extras read as -1. EDIT_NOTE still forwards that id as "noteID", while
        // UPDATE_WIDGET skips the rebuild for -1.
        Long noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1);
        int widgetId = intent.getIntExtra(WIDGET_ID, -1);

        Note note;

        switch (action) {

            case OPEN_NOTE:
                // If the lookup returns null, nothing is sent.
                note = DBHelper.getNoteById(noteId);
                if(note != null) NotificationHelper.sendNote(note, this);
                finish();
                break;
            case EDIT_NOTE:
                intent = new Intent(this, FCreateNote.class);
                intent.putExtra("noteID", noteId);
                startActivity(intent);
                finish();
                break;
            case CREATE_NOTE:
                intent = new Intent(this, FCreateNote.class);
                startActivity(intent);
                finish();
                break;
            case UPDATE_WIDGET:
                // Only this widget's layout is rebuilt, but reconfigureWidgets also makes every
                // notes list reload its rows.
                if(widgetId != -1) notesAppWidgetManager.reconfigureWidgets(widgetId);
                finish();
                break;
            // Unknown actions just close the activity.
            default:
                finish();
        }
    }
}
