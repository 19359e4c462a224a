/*
 * Launcher step: waits until the settings row exists, then opens MainActivity on the notifications
 * page. It finishes itself so that back from MainActivity does not return here.
 */
package com.rb.notifykeeper.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rb.notifykeeper.database.DBHelperSettings;

/**
 * The launcher, also started again by Utils.restartApp. It opens MainActivity and finishes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity reads the settings row at once. On a first start the row App asked for may
        // not be written yet, so MainActivity opens from the callback of this write, which comes
        // once the row is there.
        DBHelperSettings.initSettings(this::openMain);
    }

    /**
     * Returns true only to fit the callback type. The page is chosen through the SELECTED_PAGE
     * extra, and finish removes this activity from the back stack.
     */
    private boolean openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.SELECTED_PAGE, MainActivity.NOTIFICATIONS_PAGE);
        startActivity(intent);
        finish();
        return true;
    }
}
