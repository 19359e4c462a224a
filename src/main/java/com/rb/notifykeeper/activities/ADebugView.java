/*
 * Debug screen that fills seven RecyclerViews in the a_debug_view layout, one per data set: app
 * packages, notifications, notes, all messages, all people, lost messages and lost people. Each
 * loader finds its own view, gives it a vertical LinearLayoutManager, runs one DBHelper query and
 * wraps the results in the matching adapter. The loaders share no state, so their order in
 * onCreate only decides which query starts first. They must run after setContentView, because
 * findViewById needs the inflated layout. Back and Up both finish the activity.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.adapters.NMessagesAdapter;
import com.rb.notifykeeper.adapters.NPersonAdapter;
import com.rb.notifykeeper.adapters.NoteAdapter;
import com.rb.notifykeeper.adapters.NotifyAdapter;
import com.rb.notifykeeper.adapters.PackageAdapter;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.Note;
import com.rb.notifykeeper.model.Notifi;

import io.realm.RealmResults;

public class ADebugView extends BaseActivity {
    private String tag = this.getClass().getSimpleName();

    private void loadAllMessages() {

        RecyclerView rView = findViewById(R.id.recyclerViewMessages);
        rView.setLayoutManager(new LinearLayoutManager(this));
        RealmResults<NMessage> allMsgs = DBHelper.getAllMessagesAsync(false);
        NMessagesAdapter adapter = new NMessagesAdapter(null, allMsgs, false);
        rView.setAdapter(adapter);
    }

    private void loadPeople() {

        RecyclerView rView = findViewById(R.id.recyclerViewPeople);
        rView.setLayoutManager(new LinearLayoutManager(this));
        RealmResults<NPerson> allPpl = DBHelper.getAllPeopleAsync(false);
        NPersonAdapter adapter = new NPersonAdapter(allPpl);
        rView.setAdapter(adapter);

    }

    /**
     * Same adapter setup as loadAllMessages but fed by getLostMessages, so lost messages and all
     * messages are drawn alike.
     */
    private void loadLostMessages() {

        RecyclerView rView = findViewById(R.id.recyclerViewMessagesLost);
        rView.setLayoutManager(new LinearLayoutManager(this));
        RealmResults<NMessage> lostMsgs = DBHelper.getLostMessages(false);
        NMessagesAdapter adapter = new NMessagesAdapter(null, lostMsgs, false);
        rView.setAdapter(adapter);
    }

    /**
     * Mirrors loadPeople with getLostPeople as the source.
     */
    private void loadLostPeople() {

        RecyclerView rView = findViewById(R.id.recyclerViewPeopleLost);
        rView.setLayoutManager(new LinearLayoutManager(this));
        RealmResults<NPerson> lostPeople = DBHelper.getLostPeople(false);
        NPersonAdapter adapter = new NPersonAdapter(lostPeople);
        rView.setAdapter(adapter);

    }

    private void loadNotes() {

        RecyclerView rView = findViewById(R.id.recyclerViewNotes);
        rView.setLayoutManager(new LinearLayoutManager(this));
        RealmResults<Note> allNotes = DBHelper.getAllNotesAsync("", -1, false);
        NoteAdapter adapter = new NoteAdapter(allNotes, this, Boolean.FALSE);
        rView.setAdapter(adapter);

    }

    private void loadNotifications() {

        RecyclerView rView = findViewById(R.id.recyclerViewNotify);
        rView.setLayoutManager(new LinearLayoutManager(this));
        RealmResults<Notifi> allNotifis = DBHelper.getNotifisByTextAsync("", false, -1, false);
        NotifyAdapter adapter = new NotifyAdapter(allNotifis, 0, false, Const.DEFAULT_VIEW, false, false, false, false, false, Boolean.FALSE);
        rView.setAdapter(adapter);

    }

    private void loadPackagesList() {

        RecyclerView rView = findViewById(R.id.recyclerViewPackage);
        rView.setLayoutManager(new LinearLayoutManager(this));
        RealmResults<AppPackage> packageList = DBHelper.getAllAppPackagesAsync("", -1, false);
        PackageAdapter adapter = new PackageAdapter(packageList, false, false, false);
        rView.setAdapter(adapter);

    }

    /**
     * Finishes directly instead of running the default back handling.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_debug_view);

        loadPackagesList();
        loadNotifications();
        loadNotes();
        loadAllMessages();
        loadPeople();
        loadLostMessages();
        loadLostPeople();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so both exits behave the same.
        onBackPressed();
        return true;
    }
}
