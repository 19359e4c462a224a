/*
 * Supplies the rows of one notes widget's list. The service creates one factory per bound adapter
 * intent. The constructor reads the widget theme once from Realm, onDataSetChanged replaces the
 * note list from the database, and getCount, getItemId and getViewAt then read that list by
 * position. Every row layout, icon and click target is picked by the theme string: "dark" and
 * "light" get their own variants, and any other value falls to the auto variant. Row clicks carry
 * only an action and a note id, which the list's shared template intent turns into a launch of
 * NotesWidgetClickActivity.
 */
package com.rb.notifykeeper.widget.notes;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.ThemeHelper;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class NotesScrollableViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final String className = getClass().getSimpleName();
    private final int widgetId;
    private final int marginPx;

    /**
     * Starts empty, so getCount reports 0 until the first onDataSetChanged load.
     */
    private List<Note> notes = new ArrayList<>();

    private Realm realm;
    private Settings settings;
    /**
     * Read once in the constructor, so a theme change reaches the rows only through a new factory.
     * The fresh adapter Uri set by NotesWidget leads the service to create one.
     */
    private String theme;
    private boolean effectsIcons;

    public NotesScrollableViewsFactory(int widgetId) {

        this.widgetId = widgetId;
        Resources resources = App.getContext().getResources();
        float scale = resources.getDisplayMetrics().density;
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px.
        marginPx = (int) (20 * scale);


        // Opened only for these reads and closed right after, so the factory holds no Realm
        // instance afterwards.
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);
        effectsIcons = settings.isEffectsIcons();
        theme = ThemeHelper.getWidgetNotesTheme(realm);
        realm.close();

    }

    /**
     * Builds one themed row for the given position. Any exception, including a position past the
     * end of the list, is logged and yields null instead of a row.
     */
    private RemoteViews buildRowViews(int position) {

        try {
            Note note = notes.get(position);

            RemoteViews rv = createRowLayout();

            if (note != null) {

                // Fill-in intents supply the action and note id that the list's template intent
                // lacks. The whole row opens the note, and the edit button edits it.
                Intent intentOpen = new Intent(NotesWidgetClickActivity.OPEN_NOTE)
                        .putExtra(NotesWidgetClickActivity.EXTRA_NOTE_ID, note.getNoteId());
                rv.setOnClickFillInIntent(R.id.lLBaseTextWidget, intentOpen);

                Intent intentEdit = new Intent(NotesWidgetClickActivity.EDIT_NOTE)
                        .putExtra(NotesWidgetClickActivity.EXTRA_NOTE_ID, note.getNoteId());
                rv.setOnClickFillInIntent(R.id.button_edit_note, intentEdit);

                rv.setTextViewText(R.id.when_text_view, Utils.sdfTimeDate.format(note.getPostTime()));
                rv.setTextViewText(R.id.title_text_view, note.getTitle());

                // Removes every occurrence of the title from the body so it is not shown twice.
                // For title "Buy milk" and text "Buy milk 2 liters", the body line reads "2
                // liters"; an empty result hides that line.
                String text = note.getText().replace(note.getTitle(), "").trim();
                if (!text.isEmpty()) {
                    rv.setTextViewText(R.id.text_text_view, text);
                    rv.setViewVisibility(R.id.text_text_view, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.text_text_view, View.GONE);
                }

                boolean ongoing = note.getOngoing();
                if (ongoing) {

                    // Pinned notes get the theme's highlighted pin, and all other notes get a gray
                    // one.
                    switch (theme) {

                        case "dark":
                            rv.setImageViewResource(R.id.iv_ongoing, R.drawable.ic_pin_light_widget);
                            break;
                        case "light":
                            rv.setImageViewResource(R.id.iv_ongoing, R.drawable.ic_pin_black_widget);
                            break;
                        default:
                            rv.setImageViewResource(R.id.iv_ongoing, R.drawable.ic_pin_color_widget_night);
                    }
                } else {

                    switch (theme) {

                        case "dark":
                            rv.setImageViewResource(R.id.iv_ongoing, R.drawable.ic_pin_gray_widget_night);
                            break;
                        case "light":
                            rv.setImageViewResource(R.id.iv_ongoing, R.drawable.ic_pin_gray_widget);
                            break;
                        default:
                            rv.setImageViewResource(R.id.iv_ongoing, R.drawable.ic_pin_gray_widget);
                    }
                }

                boolean undead = note.getUndead();
                if (undead) {

                    // Follows the same pattern as the pin, using the undying flag and the refresh
                    // icon.
                    switch (theme) {

                        case "dark":
                            rv.setImageViewResource(R.id.iv_undying, R.drawable.ic_refresh_light_widget);
                            break;
                        case "light":
                            rv.setImageViewResource(R.id.iv_undying, R.drawable.ic_refresh_black_widget);
                            break;
                        default:
                            rv.setImageViewResource(R.id.iv_undying, R.drawable.ic_refresh_color_widget);
                    }
                } else {

                    switch (theme) {

                        case "dark":
                            rv.setImageViewResource(R.id.iv_undying, R.drawable.ic_refresh_gray_widget_night);
                            break;
                        case "light":
                            rv.setImageViewResource(R.id.iv_undying, R.drawable.ic_refresh_gray_widget);
                            break;
                        default:
                            rv.setImageViewResource(R.id.iv_undying, R.drawable.ic_refresh_gray_widget);
                    }
                }

                // The edit button's icon follows the theme whatever the note's flags are.
                switch (theme) {

                    case "dark":
                        rv.setImageViewResource(R.id.button_edit_note, R.drawable.ic_edit_light);
                        break;
                    case "light":
                        rv.setImageViewResource(R.id.button_edit_note, R.drawable.ic_edit_black_24dp);
                        break;
                    default:
                        rv.setImageViewResource(R.id.button_edit_note, R.drawable.ic_edit_gray);
                }

            }

            return rv;

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks the row layout for the theme; getLoadingView reuses it as an empty placeholder row.
     */
    private RemoteViews createRowLayout() {

        RemoteViews rv;

        switch (theme) {

            case "dark":
                rv = new RemoteViews("com.rb.notifykeeper", R.layout.note_widget_row_dark);
                break;
            case "light":
                rv = new RemoteViews("com.rb.notifykeeper", R.layout.note_widget_row_light);
                break;
            default:
                rv = new RemoteViews("com.rb.notifykeeper", R.layout.note_widget_row_auto);
        }

        return rv;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    /**
     * Uses the note id as the stable id that hasStableIds promises; a null entry maps to 0.
     */
    @Override
    public long getItemId(int position) {

        Note note = notes.get(position);
        return note == null ? 0 : note.getNoteId();
    }

    @Override
    public RemoteViews getLoadingView() {
        return createRowLayout();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return buildRowViews(position);
    }

    /**
     * Reloads the whole list each time the host asks, such as after
     * NotesAppWidgetManager.updateWidgets.
     */
    @Override
    public void onDataSetChanged() {
        notes = DBHelper.getNotesForWidget();
    }

    @Override
    public int getViewTypeCount() {
        // One view type, since a factory's theme is fixed and so all its rows use the same layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

}
