/*
 * Shows the stored notes in a list and lets the user search, sort, open, swipe-delete, swipe-edit
 * and multi-select them. onCreateView opens Realm, reads the settings and runs loadNotes before
 * setupRecyclerView, because the recycler setup installs the adapter and listeners that read the
 * `notes` results loadNotes produces. Every reload replaces both `notes` and `noteAdapter`. The
 * selection state (selectedIds, selectionMode, actionMode) is shared by the touch listener,
 * toggleSelection and the action-mode callbacks. A billing LiveData keeps `premium` current, and
 * the ongoing and undead buttons check it at tap time.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rb.notifykeeper.Handler;
import com.rb.notifykeeper.PHeldler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.adapters.NoteAdapter;
import com.rb.notifykeeper.adapters.RecyclerTouchListener;
import com.rb.notifykeeper.billing.BillingViewModel;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.helpers.SwipeToDeleteCallbackNotes;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own ActionMode.Callback, so a long press starts the contextual bar with this
 * instance, and its four callbacks inflate, handle and tear down the selection menu.
 */
public class FMainNoteView extends BaseFragment implements ActionMode.Callback {

    // Widgets
    private RecyclerView recyclerView;
    /**
     * Rebuilt on every loadNotes call, with the current selection pushed into each new instance
     * straight after the swap.
     */
    private NoteAdapter noteAdapter;
    /**
     * Live results of the latest asynchronous query. Positions from clicks, swipes and the scroll
     * listener are looked up in this list, and helpFollower is attached only to the current one.
     */
    private RealmResults<Note> notes;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton addButton;
    private FloatingActionButton toTopButton;
    /**
     * Kept in a field so it can be removed from the recycler before it is added again.
     */
    private RecyclerTouchListener touchListener;
    private RecyclerView.OnScrollListener scrollListener;
    private SearchView searchView;
    private RelativeLayout helpLayout;
    /** Shows the help layout while the live notes list is empty, and hides it once it is not. */
    private final RealmChangeListener<RealmResults<Note>> helpFollower =
            results -> helpLayout.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    private ProgressBar progressBar;
    private AppCompatActivity activity;
    /**
     * Used only to show the buy-premium prompt when a gated button is tapped without entitlement.
     */
    private PHeldler billingHelper;
    private BillingViewModel billingViewModel;
    private ActionBar actionBar;
    /**
     * Non-null while the selection bar is showing. toggleSelection ignores taps whenever it is
     * null.
     */
    private ActionMode actionMode;
    /**
     * Holds the most recently created sort dialog.
     */
    private AlertDialog dialog;

    // Database
    private Realm realm;
    /**
     * Created in onCreateView and shared by the recycler and the scroll listener, which asks it
     * for the first visible position.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The swipe helper. editItemSwipe detaches and reattaches it to put the swiped row back in
     * place.
     */
    private ItemTouchHelper touchHelper;
    private Settings settings;

    // Fields
    private boolean selectionMode = false;
    /**
     * Ids of the selected notes in the order they were selected. A new list replaces it when a
     * selection starts and when one ends, and the edit action reads its last element.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Set when the list is known to be at its top: on creation, on pull-to-refresh, on a to-top
     * tap, and when a fling settles on the first note. A fling that settles elsewhere clears it.
     */
    private boolean scrolledToTop = false;
    /**
     * A copy of the effects setting. onResume uses it to choose between a smooth and an instant
     * scroll to the top.
     */
    private boolean smoothScroll = false;
    /**
     * The simple class name, returned by getTAG.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Empty until a search broadcast arrives. Every query is filtered by it, so one search
     * persists across refreshes and sort changes.
     */
    private String searchText = "";
    /**
     * Public. The swipe callback sets it to the opposite of the visibility it reports, and while
     * it is true a long press does not start selection.
     */
    public boolean actionModeLock = false;
    /**
     * Boxed and false until the first billing status arrives. A null status also maps to false.
     */
    private Boolean premium = false;
    /**
     * The last position passed to toggleSelection, recorded even when the toggle itself is
     * skipped.
     */
    int selectedPosition = 0;

    // =========================================================================
    // RECEIVERS / LISTENERS
    // =========================================================================

    private void registerSearchReceiver() {
        // Registration failures show up as IllegalArgumentException and are only logged, so view
        // creation still completes.
        try {
            // A recreated view drops the receiver of the earlier one.
            if (searchReceiver != null)
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(searchReceiver);
            // Reacts only to intents whose ACTION extra equals SEARCH. Any other broadcast on the
            // same filter is ignored.
            searchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent != null &&
                            intent.hasExtra(MainActivityFragment.ACTION) &&
                            intent.getStringExtra(MainActivityFragment.ACTION).equals(MainActivityFragment.SEARCH)) {

                        // The new text replaces the old filter entirely, and the list is requeried
                        // with it immediately.
                        searchText = intent.getStringExtra(MainActivityFragment.SEARCH_TEXT);

                        loadNotes();
                    }
                }
            };

            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    searchReceiver,
                    new IntentFilter(MainActivityFragment.INTENT)
            );

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the first registration. onDestroy unregisters whichever instance it holds last.
     */
    private BroadcastReceiver searchReceiver;

    private void setupRefreshListener() {
        // A pull-down reruns the current query with the current search text and sort order.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                loadNotes();

                // After a refresh the list is treated as being at its top again.
                scrolledToTop = true;
            }
        });
    }

    // =========================================================================
    // BILLING
    // =========================================================================

    private void applyPremiumStatus(PremiumStatus status) {

        // A null status, such as no stored record yet, counts as not entitled.
        if (status != null) {
            premium = status.getEntitled();
        } else {
            premium = false;
        }
    }

    private void observeBillingStatus() {

        // The ViewModel is scoped to this fragment, so it is shared by every call made on the same
        // fragment instance.
        billingViewModel =
                ViewModelProviders.of(this)
                        .get(BillingViewModel.class);

        billingViewModel
                .getPremiumStatusLiveData()
                .observe(activity, status -> {

                    applyPremiumStatus(status);
                });
    }

    // =========================================================================
    // SELECTION
    // =========================================================================

    private void toggleSelection(int position) {

        // An out-of-range position only logs the exception and leaves the selection unchanged.
        try {

            selectedPosition = position;

            Note selectedNote =
                    noteAdapter.getItem(position);

            // Does nothing for a null item or while no selection bar is running, which is why a
            // long press starts the bar before its first toggle.
            if (selectedNote != null && actionMode != null) {

                // Flips membership. With [5, 9] selected, tapping note 9 leaves [5] and the title
                // reads "1". Tapping note 5 after that empties the list and ends the bar.
                if (selectedIds.contains(selectedNote.getNoteId())) {

                    // The argument is a Long object, so this removes by value and not by index.
                    selectedIds.remove(selectedNote.getNoteId());

                } else {

                    selectedIds.add(selectedNote.getNoteId());
                }

                // The bar title shows how many notes are selected. An empty selection blanks the
                // title and finishes the bar, which resets the selection state in
                // onDestroyActionMode.
                if (selectedIds.size() > 0) {

                    actionMode.setTitle(
                            String.valueOf(selectedIds.size())
                    );

                } else {

                    actionMode.setTitle("");
                    actionMode.finish();
                }

                // Passes the changed position so the adapter can redraw that row with its new
                // selection state.
                noteAdapter.setSelectedIds(
                        selectedIds,
                        position
                );
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    // =========================================================================
    // SCROLL
    // =========================================================================

    private void scrollToTop() {

        // Guards against calls made before the view has been created.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    // =========================================================================
    // SELECT ALL
    // =========================================================================

    private void selectAll() {

        // Equal counts are read as everything being selected, so every row is toggled off. With 3
        // notes and 3 selected, the third toggle empties the list and ends the bar. Otherwise only
        // the unselected rows are toggled: with 5 notes and 2 selected, the 3 others are added and
        // the title becomes 5.
        if (selectedIds.size() == notes.size()) {

            for (int i = 0; i < notes.size(); i++) {
                toggleSelection(i);
            }

        } else {

            for (int i = 0; i < notes.size(); i++) {

                Note note = notes.get(i);

                if (note != null) {

                    if (!selectedIds.contains(note.getNoteId())) {
                        toggleSelection(i);
                    }
                }
            }
        }
    }

    // =========================================================================
    // LOAD NOTES
    // =========================================================================

    private void loadNotes() {

        // The refresh spinner is shown only after the first load. The first load is covered by the
        // progress bar, which is hidden further down.
        if (progressBar.getVisibility() == View.GONE) {
            refreshLayout.setRefreshing(true);
        }

        // The listener is detached from the previous result set so that only the current query
        // drives the help layout.
        if (notes != null) notes.removeChangeListener(helpFollower);
        // Starts an asynchronous query filtered by searchText. helpFollower fires when the results
        // load and on later changes.
        notes = DBHelper.getAllNotesAsync(
                searchText,
                -1,
                false
        );
        notes.addChangeListener(helpFollower);

        // The new adapter is told whether selection mode is active, so a reload during a selection
        // keeps showing selection state.
        noteAdapter = new NoteAdapter(
                notes,
                activity,
                selectionMode
        );

        // Passing false keeps the existing row views for reuse instead of recycling them all
        // during the swap.
        recyclerView.swapAdapter(
                noteAdapter,
                false
        );

        // The spinner is turned off right after the swap, without waiting for the asynchronous
        // results to arrive.
        refreshLayout.setRefreshing(false);

        // Restores the current selection into the fresh adapter, so a search run during a
        // selection does not visually drop the selected notes.
        noteAdapter.setSelectedIds(selectedIds);

        // The progress bar is used only once. Every later load shows the refresh spinner instead.
        if (progressBar.getVisibility() == View.VISIBLE) {

            progressBar.setVisibility(View.GONE);
        }

        // The help layout is shown only when the query returns no notes; helpFollower keeps it so.
        if (notes.isEmpty()) {

            helpLayout.setVisibility(View.VISIBLE);

        } else {

            helpLayout.setVisibility(View.GONE);
        }
    }

    // =========================================================================
    // SORT
    // =========================================================================

    private void showSortDialog() {

        // The dialog's layout is inflated through the activity's inflater with no parent, because
        // the dialog supplies the container.
        LayoutInflater inflater =
                (LayoutInflater)
                        getActivity()
                                .getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE
                                );

        final View view =
                inflater.inflate(
                        R.layout.note_sort,
                        null,
                        false
                );

        final CheckBox checkBoxAsc =
                view.findViewById(R.id.checkBoxAsc);

        final RadioGroup radioGroup =
                view.findViewById(R.id.fieldsRadioGroup);

        final RadioButton nameRadioButton =
                view.findViewById(R.id.nameRadioButton);

        final RadioButton timeRadioButton =
                view.findViewById(R.id.timeRadioButton);

        AlertDialog.Builder alert =
                new AlertDialog.Builder(
                        getActivity()
                );

        alert.setTitle(
                getString(R.string.sort_by)
        );

        // Preselects the stored sort field. "title" and "postTime" are the only values the dialog
        // itself writes.
        if (settings.getNotesSortBy().equals("title")) {
            nameRadioButton.setChecked(true);
        }

        if (settings.getNotesSortBy().equals("postTime")) {
            timeRadioButton.setChecked(true);
        }

        // The checkbox mirrors the stored ascending flag.
        checkBoxAsc.setChecked(
                settings.isNotesSortAsc()
        );

        alert.setView(view);

        alert.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {

                        // The spinner stays on from the OK tap until the new sort has been saved.
                        refreshLayout.setRefreshing(true);

                        String field = "";

                        // If no radio button is checked, the sort falls back to the title field.
                        switch (radioGroup.getCheckedRadioButtonId()) {

                            case R.id.nameRadioButton:

                                field = "title";

                                break;

                            case R.id.timeRadioButton:

                                field = "postTime";

                                break;

                            default:

                                field = "title";
                        }

                        boolean checkedAsc =
                                checkBoxAsc.isChecked();

                        // Saves the field and direction, and the completion callback stops the
                        // spinner and reloads so the new order takes effect.
                        DBHelperSettings.setNotesSort(
                                field,
                                checkedAsc,
                                new DBHelperSettings.OnSettingChangeListener() {

                                    @Override
                                    public boolean onChanged() {

                                        refreshLayout.setRefreshing(false);

                                        loadNotes();

                                        return true;
                                    }
                                }
                        );
                    }
                }
        );

        dialog = alert.create();

        dialog.show();
    }

    // =========================================================================
    // ADD
    // =========================================================================

    private void setupAddButton() {

        // Opens the editor with no "noteID" extra, unlike the edit paths that pass one.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent =
                        new Intent(
                                activity,
                                FCreateNote.class
                        );

                startActivity(intent);
            }
        });
    }

    // =========================================================================
    // TO TOP BUTTON
    // =========================================================================

    private void updateToTopButton(boolean hide) {

        // Either hides the button, or sets its icon and a click handler ready for it to be shown.
        if (hide) {

            toTopButton.hide();

        } else {

            toTopButton.setImageDrawable(
                    getResources().getDrawable(
                            R.drawable.ic_arrow_up
                    )
            );

            // A tap jumps straight to the first row without animation, marks the list as at its
            // top and hides the button.
            toTopButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    scrollToTop();

                    scrolledToTop = true;

                    toTopButton.hide();
                }
            });
        }
    }

    // =========================================================================
    // RECYCLERVIEW
    // =========================================================================

    private void setupRecyclerView() {

        // With effects off all item animations are removed. With effects on the default animator
        // is kept, but change animations are disabled so a notifyItemChanged redraw does not
        // cross-fade.
        if (!settings.isEffectsOn()) {

            recyclerView.setItemAnimator(null);

        } else {

            ((SimpleItemAnimator) recyclerView.getItemAnimator())
                    .setSupportsChangeAnimations(false);
        }

        // Row changes do not alter the recycler's own size, so a layout pass for the whole view
        // can be skipped.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(layoutManager);

        // The swipe callback routes delete and edit gestures to the methods below, and reports a
        // visibility flag that feeds actionModeLock.
        touchHelper = new ItemTouchHelper(
                new SwipeToDeleteCallbackNotes(
                        activity,
                        new SwipeToDeleteCallbackNotes.OnSwipeToDeleteCallbackNotes() {

                            @Override
                            public boolean onDeleteSwipe(int position) {

                                deleteItemSwipe(position);

                                return true;
                            }

                            @Override
                            public boolean onEditSwipe(int position) {

                                editItemSwipe(position);

                                return true;
                            }

                            @Override
                            public boolean onSwiped(boolean visible, int itemCount) {

                                actionModeLock = !visible;

                                return true;
                            }
                        }
                )
        );

        touchHelper.attachToRecyclerView(recyclerView);

        // Installs the adapter built by loadNotes, which must already have run.
        recyclerView.swapAdapter(noteAdapter, false);

        // Hides the to-top button on any downward scroll and shows it again on an upward step of
        // more than 70 pixels. The local hidden flag keeps either action from repeating. For
        // example, dy = +12 hides the button, dy = -40 then does nothing, and dy = -80 shows it.
        scrollListener = new RecyclerView.OnScrollListener() {

            boolean hidden = false;

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx,
                                   int dy) {

                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0 && !hidden) {

                    hidden = true;

                    toTopButton.hide();
                }

                if (dy < -70 && hidden) {

                    updateToTopButton(false);

                    toTopButton.show();

                    hidden = false;
                }

                // Only while a fling is settling does the listener check whether the first visible
                // row is the first note.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {

                    try {

                        // An empty list, or a first-visible position of -1 when no rows are laid
                        // out, throws IndexOutOfBoundsException, which is caught below.
                        Note first = notes.first();

                        Note firstVisible =
                                notes.get(
                                        layoutManager.findFirstVisibleItemPosition()
                                );

                        if (first != null && firstVisible != null) {

                            // The rows are compared by note id rather than by position, and
                            // reaching the first note hides the to-top button.
                            if (firstVisible.getNoteId().equals(first.getNoteId())) {

                                if (!scrolledToTop) {
                                    scrolledToTop = true;
                                }

                                updateToTopButton(true);

                            } else {

                                if (scrolledToTop) {
                                    scrolledToTop = false;
                                }
                            }
                        }

                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // A tap toggles selection during selection mode. Otherwise it binds the row's card and its
        // two buttons to the tapped note. A long press starts selection mode.
        touchListener = new RecyclerTouchListener(
                activity,
                recyclerView,
                new RecyclerTouchListener.ClickListener() {

                    @Override
                    public void onClick(View view, int position) {

                        if (selectionMode) {

                            toggleSelection(position);

                        } else {

                            try {

                                // Captured as final so the inner click handlers act on this note.
                                final Note clickedNote =
                                        notes.get(position);

                                if (clickedNote != null) {

                                    // SHOW

                                    view.findViewById(
                                            R.id.cardViewNote
                                    ).setOnClickListener(
                                            new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {

                                                    NotificationHelper.sendNote(
                                                            clickedNote,
                                                            activity
                                                    );
                                                }
                                            }
                                    );

                                    // ONGOING (premium only)

                                    view.findViewById(
                                            R.id.button_ongoing
                                    ).setOnClickListener(
                                            new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {

                                                    // premium is read when the button is tapped, so a
                                                    // later entitlement change takes effect without
                                                    // rebinding.
                                                    if (premium) {

                                                        // Stores the opposite of the note's current ongoing
                                                        // flag.
                                                        DBHelper.setNoteOngoing(
                                                                clickedNote.getNoteId(),
                                                                !clickedNote.getOngoing()
                                                        );

                                                    } else {

                                                        // Without premium the purchase prompt is shown
                                                        // instead, and its callback does nothing further.
                                                        billingHelper.showBuyPremium(
                                                                new PHeldler.OnBillingChange() {

                                                                    @Override
                                                                    public boolean onChanged() {
                                                                        return false;
                                                                    }
                                                                }
                                                        );
                                                    }
                                                }
                                            }
                                    );

                                    // UNDEAD

                                    view.findViewById(
                                            R.id.button_undead
                                    ).setOnClickListener(
                                            new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {

                                                    // Same gate as the ongoing button, applied to the
                                                    // undead flag.
                                                    if (premium) {

                                                        DBHelper.setNoteUndead(
                                                                clickedNote.getNoteId(),
                                                                !clickedNote.getUndead()
                                                        );

                                                    } else {

                                                        billingHelper.showBuyPremium(
                                                                new PHeldler.OnBillingChange() {

                                                                    @Override
                                                                    public boolean onChanged() {
                                                                        return false;
                                                                    }
                                                                }
                                                        );
                                                    }
                                                }
                                            }
                                    );
                                }

                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                        // Ignored while actionModeLock is set by the swipe callback.
                        if (!actionModeLock) {

                            // Replaces the card's click handler with a no-op, so a card tap during
                            // selection does not act on the note.
                            view.findViewById(
                                    R.id.cardViewNote
                            ).setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                        }
                                    }
                            );

                            // Only the first long press starts a selection. Later long presses
                            // during a selection change nothing.
                            if (!selectionMode) {

                                selectedIds = new ArrayList<>();

                                selectionMode = true;

                                if (actionMode == null) {

                                    // The fragment itself is passed as the callback, so the four
                                    // action-mode methods below receive its events.
                                    actionMode =
                                            getActivity()
                                                    .startActionMode(
                                                            FMainNoteView.this
                                                    );
                                }

                                // Must come after the bar has started, because toggleSelection
                                // ignores taps while actionMode is null.
                                toggleSelection(position);
                            }
                        }
                    }
                }
        );

        // Removing the listener before adding it keeps one instance from being registered twice.
        // The same is done for the touch listener below.
        if (scrollListener != null) {

            recyclerView.removeOnScrollListener(scrollListener);
        }

        recyclerView.addOnScrollListener(scrollListener);

        if (touchListener != null) {

            recyclerView.removeOnItemTouchListener(touchListener);
        }

        recyclerView.addOnItemTouchListener(touchListener);
    }

    // =========================================================================
    // DELETE
    // =========================================================================

    public void deleteItemSwipe(int position) {

        // Toggling first drops the swiped note from any running selection before it is deleted.
        // An unselected note is not toggled, which would select it.
        if (noteAdapter.getItem(position) != null && selectedIds.contains(noteAdapter.getItem(position).getNoteId()))
            toggleSelection(position);

        // Read again here, after the possible toggle, so the deletion targets the note currently
        // at that position.
        Note currentNote =
                noteAdapter.getItem(position);

        if (currentNote != null) {

            // Deletes just this one note, using the same removal call as the multi-select delete.
            DBHelper.removeNoteListFromDB(
                    Collections.singletonList(
                            currentNote.getNoteId()
                    ),
                    activity,
                    new DBHelper.OnDBChangeListener() {

                        @Override
                        public boolean onChanged() {

                            // The callback can arrive after onDestroy, and the destroyed flag
                            // keeps it from touching the views then.
                            if (!destroyed) {

                                refreshLayout.setRefreshing(false);

                                // Redraws the row at the swiped position once the delete
                                // completes.
                                noteAdapter.notifyItemChanged(position);
                            }

                            return true;
                        }
                    }
            );
        }
    }

    // =========================================================================
    // EDIT
    // =========================================================================

    public void editItemSwipe(int position) {

        // Detaching and reattaching resets the helper's swipe state, so the swiped row is drawn
        // back in place before the editor opens.
        touchHelper.attachToRecyclerView(null);

        touchHelper.attachToRecyclerView(recyclerView);

        Note currentNote =
                noteAdapter.getItem(position);

        if (currentNote != null) {

            Intent intent =
                    new Intent(
                            getActivity(),
                            FCreateNote.class
                    );

            // Passes the note id under "noteID", the same key the action-mode edit uses.
            intent.putExtra(
                    "noteID",
                    currentNote.getNoteId()
            );

            startActivity(intent);
        }
    }

    // =========================================================================
    // GETTERS
    // =========================================================================

    public SearchView getSearchView() {

        // Returns the search view field, which the shown code never assigns.
        return searchView;
    }

    public String getTAG() {

        // Returns the simple class name stored at construction.
        return tag;
    }

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    private boolean destroyed = false;

    /**
     * Edit, select-all and delete are handled here. Delete formats the selection count into its
     * confirmation message.
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_edit:

                Intent intent =
                        new Intent(
                                getActivity(),
                                FCreateNote.class
                        );

                // Edit opens the most recently selected note that is still selected, so with
                // several notes selected it follows the latest tap that selected one.
                intent.putExtra(
                        "noteID",
                        selectedIds.get(selectedIds.size() - 1)
                );

                // The bar is finished only after the editor has started, and finishing it clears
                // the selection.
                startActivity(intent);

                mode.finish();

                return true;

            case R.id.action_select_all:

                // Select-all leaves the bar open. It closes only if the toggles empty the
                // selection.
                selectAll();

                return true;

            case R.id.action_delete:

                AlertDialog.Builder alert =
                        new AlertDialog.Builder(activity);

                alert.setTitle(
                        getString(R.string.delete_ask)
                );

                // The confirmation message includes the number of selected notes.
                alert.setMessage(
                        getString(
                                R.string.remove_note,
                                selectedIds.size()
                        )
                );

                alert.setPositiveButton(
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                // onDestroyActionMode assigns a new list rather than clearing the
                                // old one, so finishing the bar right after this call does not
                                // empty the list passed here.
                                DBHelper.removeNoteListFromDB(
                                        selectedIds,
                                        activity,
                                        new DBHelper.OnDBChangeListener() {

                                            @Override
                                            public boolean onChanged() {

                                                return false;
                                            }
                                        }
                                );

                                // The bar closes as soon as the delete is requested, without
                                // waiting for it to complete.
                                mode.finish();
                            }
                        }
                );

                alert.setNegativeButton(
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                // Declining also ends the selection.
                                mode.finish();
                            }
                        }
                );

                alert.show();

                return true;
        }

        // Items not handled above are reported as unhandled.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reset on creation so a new instance starts with delete callbacks allowed to update the
        // views.
        destroyed = false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Inflates the selection menu and tints the delete, select-all and edit icons with the
        // icon colour. Each icon is wrapped, tinted and set back on its item.
        MenuInflater inflater =
                mode.getMenuInflater();

        inflater.inflate(
                R.menu.menu_action_select_notes,
                menu
        );

        Drawable drawable =
                menu.findItem(
                        R.id.action_delete
                ).getIcon();

        drawable = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(
                        activity,
                        R.color.colorIcon
                )
        );

        menu.findItem(
                R.id.action_delete
        ).setIcon(drawable);

        drawable =
                menu.findItem(
                        R.id.action_select_all
                ).getIcon();

        drawable = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(
                        activity,
                        R.color.colorIcon
                )
        );

        menu.findItem(
                R.id.action_select_all
        ).setIcon(drawable);

        drawable =
                menu.findItem(
                        R.id.action_edit
                ).getIcon();

        drawable = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(
                drawable,
                ContextCompat.getColor(
                        activity,
                        R.color.colorIcon
                )
        );

        menu.findItem(
                R.id.action_edit
        ).setIcon(drawable);

        // Returning true lets the selection bar start.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view =
                inflater.inflate(
                        R.layout.f_main_note_view,
                        container,
                        false
                );

        // Without retention, the fragment is recreated on configuration changes.
        setRetainInstance(false);

        // Makes the settings and sort items reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        Handler.setHighPriorityView(true);

        // The activity reference is used by the receiver registration, the adapter, the dialogs
        // and the billing helper.
        activity =
                (AppCompatActivity) getActivity();

        // A new view starts at the top of the list.
        scrolledToTop = true;

        actionBar =
                ((AppCompatActivity)
                        getActivity())
                        .getSupportActionBar();

        // Billing is set up before the widgets so that premium may already be known when the first
        // row is tapped.
        billingHelper =
                new PHeldler(activity);

        observeBillingStatus();

        refreshLayout =
                view.findViewById(
                        R.id.swipe_container_notes
                );

        recyclerView =
                view.findViewById(
                        R.id.recyclerViewNote
                );

        layoutManager =
                new LinearLayoutManager(
                        activity
                );

        addButton =
                view.findViewById(
                        R.id.foatABAdd
                );

        toTopButton =
                view.findViewById(
                        R.id.foatABToTop
                );

        helpLayout =
                view.findViewById(
                        R.id.rlHelp
                );

        progressBar =
                view.findViewById(
                        R.id.progressBar
                );

        // The Realm instance is opened with the first view and closed only in onDestroy, and only
        // if it is still open.
        if (realm == null)
            realm =
                    Realm.getDefaultInstance();

        // Read before setupRecyclerView, which needs the effects flag, and reused later by the
        // sort dialog.
        settings =
                DBHelperSettings.getSettings(realm);

        smoothScroll =
                settings.isEffectsOn();

        // Must run before setupRecyclerView, which installs noteAdapter and reads notes.
        loadNotes();

        // The to-top button starts hidden because the list starts at the top.
        updateToTopButton(true);

        setupAddButton();

        setupRecyclerView();

        setupRefreshListener();

        // Registered last, once loadNotes can safely run in response to a search.
        registerSearchReceiver();

        return view;
    }

    @Override
    public void onDestroy() {

        // Set before any teardown so that delete callbacks still pending skip their view updates.
        destroyed = true;

        try {

            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is only logged.
            LocalBroadcastManager.getInstance(activity)
                    .unregisterReceiver(searchReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The Realm instance is closed only if it is still open.
        if (!realm.isClosed()) {
            realm.close();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        // Clears every piece of selection state and gives the adapter an empty selection, so rows
        // drop their selected look.
        actionMode = null;

        selectionMode = false;

        selectedIds = new ArrayList<>();

        noteAdapter.setSelectedIds(
                new ArrayList<>()
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings opens its own screen, and sort opens the dialog. Anything else goes to the
        // superclass.
        switch (item.getItemId()) {

            case R.id.settings:

                startActivity(
                        new Intent(
                                getContext(),
                                FSettings.class
                        )
                );

                return true;

            case R.id.sort:

                showSortDialog();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (recyclerView != null) {

            // Each resume returns the list to the top, smoothly only when effects are on.
            if (smoothScroll) {
                recyclerView.smoothScrollToPosition(0);
            } else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu did not change, since nothing here updates
        // it.
        return false;
    }
}
