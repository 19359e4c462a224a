/*
 * Hosts one FSlideImageView in frgmCont and reuses the fragment restored under its tag after a
 * recreation. Back and Up both call the fragment's resultIntent instead of finishing here.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.rb.notifykeeper.R;

public class ASlideImageView extends BaseActivity {

    private FragmentManager fragmentManager;
    private FSlideImageView slideFragment;
    private String tag = this.getClass().getSimpleName();

    public String getTAG() {
        return tag;
    }

    @Override
    public void onBackPressed() {
        // Calls neither finish nor super, so what happens on back is left to resultIntent. Relies
        // on slideFragment, which onCreate always sets.
        slideFragment.resultIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_slideimageview);

        //Restore fragment or create new
        fragmentManager = getSupportFragmentManager();
        slideFragment = (FSlideImageView) fragmentManager.findFragmentByTag("FSlideImageView");
        if (slideFragment == null) {
            slideFragment = new FSlideImageView();
            fragmentManager.beginTransaction()
                    .replace(R.id.frgmCont, slideFragment, "FSlideImageView")
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
