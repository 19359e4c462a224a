/*
 * Hosts MainActivityFragment and reacts to status broadcasts from NLTestService. onCreate reuses
 * the fragment stored under the tag "MainActivityFragment" or adds a new one, then registers
 * ServiceStatusReceiver, which onDestroy unregisters. When a check task reports failure and
 * notification permission is not required, NotificationHelper shows the listener-service error.
 * New intents are passed to the fragment.
 */
package com.rb.notifykeeper.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.services.NLTestService;

public class MainActivity extends BaseActivity {

    private String tag = this.getClass().getSimpleName();

    public static final String SELECTED_PAGE = "selected_page";
    public static final int NOTIFICATIONS_PAGE = 0;
    public static final int NOTES_PAGE = 2;

    private AppCompatActivity activity;
    private MainActivityFragment mainFragment;

    private ServiceStatusReceiver statusReceiver;

    /**
     * Set to true in onDestroy so that a broadcast arriving afterwards shows no error.
     */
    private boolean destroyed = false;

    public String getTAG() {
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        destroyed = false;

        activity = this;

        FragmentManager fragManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment, so looking it up by tag
        // avoids adding a second copy.
        mainFragment = (MainActivityFragment) fragManager
                .findFragmentByTag("MainActivityFragment");
        if (mainFragment == null) {
            mainFragment = new MainActivityFragment();
            fragManager.beginTransaction()
                    .replace(R.id.frgmCont, mainFragment, "MainActivityFragment").commit();
        }

        registerStatusReceiver();

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        destroyed = true;
        unregisterStatusReceiver();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    class ServiceStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            // Missing extras default to 0 for the task and -1 for the result.
            int task = intent.getIntExtra("task", 0);
            int result = intent.getIntExtra("result", -1);

            if (!destroyed) {
                if (task == NLTestService.CHECK_NL_SERVICE && result == NLTestService.RESULT_FAIL) {
                    if (!NotificationHelper.isNotificationPermissionRequired(context))
                        NotificationHelper.nLServiceError(activity);
                }
            }
        }

    }

    private void registerStatusReceiver() {

        try {
            statusReceiver = new ServiceStatusReceiver();
            // Only broadcasts with this action reach the receiver.
            IntentFilter filter = new IntentFilter("com.rb.notifykeeper.services.NLTestService");
            activity.registerReceiver(statusReceiver, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterStatusReceiver() {

        try {
            if (statusReceiver != null) {
                try {
                    // Throws IllegalArgumentException if the receiver was not registered; the
                    // exception is caught and only printed.
                    activity.unregisterReceiver(statusReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle action bar actions click
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // mainFragment is always assigned in onCreate, which runs before any new intent arrives.
        mainFragment.initNotifySummaryStack(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
