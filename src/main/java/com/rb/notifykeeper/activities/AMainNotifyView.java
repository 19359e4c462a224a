/*
 * Hosts a single fragment. onCreate sets a layout whose container is frgmCont and puts one
 * FMainNotifyView there. After recreation it reuses the fragment the manager restored instead of
 * stacking a second one. Back and the up arrow both finish the activity.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.rb.notifykeeper.R;

/**
 * Hosts FMainNotifyView, which reads its extras (packageID, the date range, titleB, ...) from this
 * activity's intent. Back and up finish the activity.
 */
public class AMainNotifyView extends BaseActivity {

    private FragmentManager fragmentManager;
    private FMainNotifyView notifyFragment;
    private String tag = getClass().getSimpleName();

    public String getTAG() {
        return tag;
    }

    @Override
    public void onBackPressed() {
        // Skips the default back handling and finishes at once, so no fragment back stack is
        // popped first.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_slideimageview);

        //Restore fragment or create new
        fragmentManager = getSupportFragmentManager();
        // Looking up by tag reuses a fragment restored after recreation instead of adding a second
        // one. The tag must match the one passed to replace.
        notifyFragment = (FMainNotifyView) fragmentManager.findFragmentByTag("FMainNotifyView");
        // After a configuration change the restored fragment is found by tag, so this branch runs
        // only on a fresh start.
        if (notifyFragment == null) {
            notifyFragment = new FMainNotifyView();
            fragmentManager.beginTransaction()
                    .replace(R.id.frgmCont, notifyFragment, "FMainNotifyView")
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes up through onBackPressed so both paths end the same way; returning true marks the
        // up event as handled.
        onBackPressed();
        return true;
    }
}
