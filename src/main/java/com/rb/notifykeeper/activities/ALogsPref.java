/*
 * Shows an FLogsPref fragment in the aLogsPref container under an action bar titled for sending
 * logs, with Up finishing the screen. It extends AppCompatActivity directly, so it skips
 * BaseActivity's lifecycle logging, widget refresh and tinted up arrow.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rb.notifykeeper.R;

public class ALogsPref extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_logs_pref);

        setUpActionBar();
        // Replaces on every onCreate, so after a recreation a new FLogsPref takes the place of the
        // restored one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.aLogsPref, new FLogsPref())
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    public void setUpActionBar() {
        // Set up your ActionBar
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.send_logs_to_dev));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
