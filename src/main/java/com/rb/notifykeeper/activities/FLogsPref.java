/*
 * Fragment that builds its preference screen from the logs_pref XML resource.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.rb.notifykeeper.R;

public class FLogsPref extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.logs_pref, rootKey);
    }
}
