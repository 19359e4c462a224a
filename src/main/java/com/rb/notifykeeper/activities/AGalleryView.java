/*
 * Hosts one FGalleryView fragment in the frgmCont container. After a recreation the fragment
 * manager has already restored the fragment under the "FGalleryView" tag, so that one is reused
 * and no second copy is added. Back and Up both finish the activity.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.rb.notifykeeper.R;

public class AGalleryView extends BaseActivity {

    private FragmentManager fragmentManager;
    private FGalleryView galleryFragment;
    private String tag = getClass().getSimpleName();

    public String getTAG() {
        return tag;
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_gallery_view);

        //Restore fragment or create new
        fragmentManager = getSupportFragmentManager();
        galleryFragment = (FGalleryView) fragmentManager.findFragmentByTag("FGalleryView");
        // Null only on a first start, when nothing was restored under the tag.
        if (galleryFragment == null) {
            galleryFragment = new FGalleryView();
            fragmentManager.beginTransaction()
                    .replace(R.id.frgmCont, galleryFragment, "FGalleryView")
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
