package com.rb.notifykeeper.activities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.rb.notifykeeper.PHeldler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.billing.BillingViewModel;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.widget.notes.NotesAppWidgetManager;

public class FCreateNote extends BaseActivity{
    private boolean ongoing = false, undead = false;
    private PHeldler premiumHelper;
    private Note note;
    /**
     * -1 marks a new note. Any other value means an existing note is being edited.
     */
    private Long noteId = -1l;
    private EditText editText;
    private Button createButton;
    private NotesAppWidgetManager widgetManager;
    private AppCompatActivity activity;
    private String tag = this.getClass().getSimpleName();
    private BillingViewModel billingViewModel;
    private Boolean entitled = false;

    public String getTAG(){
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_create_note);
        editText = findViewById(R.id.tvText);
        createButton = findViewById(R.id.buttonCreate);
        activity = this;
        widgetManager = new NotesAppWidgetManager();
        premiumHelper = new PHeldler(this.activity);
        // Observing starts here, so entitlement can arrive before the user taps a toggle.
        observePremiumStatus();
        //Check if the activity had been opened with an Intent which has an EXTRA with a note ID
        noteId = getIntent().getLongExtra("noteID", -1);
        //If the note ID is not -1 then get the note for that ID and set its text to the EditText
        if (noteId != -1){
            // For any id other than -1, the note is assumed to exist. Its text, flags and title
            // are read without a check.
            note = DBHelper.getNoteById(noteId);
            editText.setText(note.getText());
            //Take over the ongoing and undead flags of the note
            ongoing = note.getOngoing();
            undead = note.getUndead();
            //If the note ID was not -1 then change the button text with save
            createButton.setText(getResources().getString(R.string.save));
        }
        setUpActionBar();
        //Request keyboard
        editText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method service may be unavailable. In that case the keyboard is simply not
        // requested.
        if (keyboard != null)
            keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Get the text typed in
                String text = editText.getText().toString();
                //If there is no text then close the activity
                if (!text.isEmpty()){
                    //Get the title part from the text: up to the first line break, else up to the second space
                    String title;
                    // The title runs up to the second space. For example, "Buy milk today" gives
                    // firstSpace=3 and secondSpace=8, so the title is "Buy milk". With no space,
                    // both indexes are -1. With only one space, secondSpace is -1. In both cases
                    // the whole text becomes the title.
                    int firstSpace = text.indexOf(' ');
                    int secondSpace = text.indexOf(' ',firstSpace+1);
                    int carriageReturn = text.indexOf('\n');
                    // A line break wins over the space rule. "a b c\nd" gives "a b c". Text that
                    // starts with '\n' gives an empty title.
                    if (carriageReturn != -1){
                        title = text.substring(0,carriageReturn);
                    } else {
                        if (secondSpace != -1){
                            title = text.substring(0, secondSpace);
                        } else {
                            title = text;
                        }
                    }
                    //Add the note or edit it if it already exists
                    if (noteId != -1){
                        // Only the fields passed here are written. The ongoing and undead flags
                        // come from the toggles, which start from the stored note.
                        DBHelper.editNote(note.getNoteId(), title, text, ongoing, undead, new DBHelper.OnDBChangeListenerLong() {
                            @Override
                            public boolean onChanged(long result) {
                                notifyAndFinish();
                                return false;
                            }
                        });
                    } else {
                        DBHelper.addNote(title,text,ongoing,undead, new DBHelper.OnDBChangeListenerLong() {
                            @Override
                            public boolean onChanged(long result) {
                                // noteId must be set before notifyAndFinish, because that method
                                // loads the note by noteId. Otherwise it would look up -1.
                                noteId = result;
                                notifyAndFinish();
                                return false;
                            }
                        });
                    }
                } else {
                    // Only a truly empty field discards. Text made only of spaces or line breaks
                    // is still saved.
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar_new_note, menu);
        // This runs after onCreate, so the tint already reflects the flags taken over from an
        // edited note. colorIcon marks a flag as on and colorSecondIcon marks it as off.
        if (ongoing){
            Drawable icon = DrawableCompat.wrap(menu.findItem(R.id.ongoing).getIcon());
            DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorIcon));
            menu.findItem(R.id.ongoing).setIcon(icon);
        } else {
            Drawable icon = DrawableCompat.wrap(menu.findItem(R.id.ongoing).getIcon());
            DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorSecondIcon));
            menu.findItem(R.id.ongoing).setIcon(icon);
        }
        if (undead){
            Drawable icon = DrawableCompat.wrap(menu.findItem(R.id.undead).getIcon());
            DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorIcon));
            menu.findItem(R.id.undead).setIcon(icon);
        } else {
            Drawable icon = DrawableCompat.wrap(menu.findItem(R.id.undead).getIcon());
            DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorSecondIcon));
            menu.findItem(R.id.undead).setIcon(icon);
        }
        return true;
    }

    @Override
    protected void onDestroy(){
        // Widgets are refreshed on every exit, including discard and back, not only after a save.
        widgetManager.updateWidgets();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ongoing:
                // entitled is false until the premium LiveData delivers a value. Until then, a tap
                // shows the purchase prompt even for entitled users.
                if (entitled) {
                    ongoing = !ongoing;
                    if (ongoing){
                        Drawable icon = DrawableCompat.wrap(item.getIcon());
                        DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorIcon));
                        item.setIcon(icon);
                    } else {
                        Drawable icon = DrawableCompat.wrap(item.getIcon());
                        DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorSecondIcon));
                        item.setIcon(icon);
                    }
                } else {
                    premiumHelper.showBuyPremium(new PHeldler.OnBillingChange() {
                        @Override
                        public boolean onChanged() {
                            return false;
                        }
                    });
                }
                return true;
            case R.id.undead:
                if (entitled) {
                    undead = !undead;
                    if (undead){
                        Drawable icon = DrawableCompat.wrap(item.getIcon());
                        DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorIcon));
                        item.setIcon(icon);
                    } else {
                        Drawable icon = DrawableCompat.wrap(item.getIcon());
                        DrawableCompat.setTint(icon, ContextCompat.getColor(this,R.color.colorSecondIcon));
                        item.setIcon(icon);
                    }
                } else {
                    premiumHelper.showBuyPremium(new PHeldler.OnBillingChange() {
                        @Override
                        public boolean onChanged() {
                            return false;
                        }
                    });
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends a notification for the note and then closes the activity.
     */
    private void notifyAndFinish(){
        Intent notificationIntent = new Intent(activity, MainActivity.class).putExtra(MainActivity.SELECTED_PAGE, MainActivity.NOTES_PAGE);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with the same target intent means every note's notification shares one
        // PendingIntent. FLAG_UPDATE_CURRENT reuses it rather than creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // This reloads the note by id, so the notification shows what was just stored rather than
        // the copy loaded in onCreate.
        Note note = DBHelper.getNoteById(noteId);
        Notification notification = NotificationHelper.createCompatNote(activity, note, pendingIntent);
        NotificationHelper.sendNoteNotification(activity, notification, note);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Called to setup the ActionBar with the note title if an existing note is edited,
     * or "New note", with a back button arrow to act as a discard button
     */
    private void setUpActionBar(){
        //Set action bar
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null){
            //If the intent is new note, then set title to "New note", else set title to the note title
            if (noteId != -1){
                actionBar.setTitle(note.getTitle());
            } else {
                actionBar.setTitle(getString(R.string.new_note));
            }
            // The up arrow leaves through onSupportNavigateUp, which finishes without saving, so
            // it acts as discard.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void observePremiumStatus(){
        // The view model is scoped to this activity, so it survives configuration changes while
        // the activity's task lives.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        LiveData<PremiumStatus> premiumStatusLiveData = billingViewModel.getPremiumStatusLiveData();
        premiumStatusLiveData.observe(activity, new Observer<PremiumStatus>() {
            @Override
            public void onChanged(PremiumStatus premiumStatus) {
                applyPremiumStatus(premiumStatus);
            }
        });
    }

    /**
     * A missing status counts as not entitled.
     */
    private void applyPremiumStatus(PremiumStatus premiumStatus) {
        if (premiumStatus != null){
            entitled = premiumStatus.getEntitled();
        } else {
            entitled = false;
        }
    }

}
