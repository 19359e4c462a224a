/*
 * Hosts one FNotifySummaryView in frgmCont and reuses the fragment restored under the
 * "FNotifySummaryPager" tag after a recreation. It also hands every activity result it receives to
 * each fragment held by the support fragment manager, and Up finishes the screen.
 */
package com.rb.notifykeeper.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rb.notifykeeper.R;

import java.util.List;

public class ANotifySummaryView extends BaseActivity {

    private String tag = this.getClass().getSimpleName();
    private FragmentManager fragmentManager;
    private FNotifySummaryView summaryFragment;

    public String getTAG() {
        return tag;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every fragment gets every result whatever its request code, so each one has to check
        // requestCode itself and ignore results it did not ask for.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_slideimageview);

        //Restore fragment or create new
        fragmentManager = getSupportFragmentManager();
        summaryFragment = (FNotifySummaryView) fragmentManager.findFragmentByTag("FNotifySummaryPager");
        // Null only on a first start; otherwise the restored fragment is kept.
        if (summaryFragment == null) {
            summaryFragment = new FNotifySummaryView();
            fragmentManager.beginTransaction()
                    .replace(R.id.frgmCont, summaryFragment, "FNotifySummaryPager")
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }
}
