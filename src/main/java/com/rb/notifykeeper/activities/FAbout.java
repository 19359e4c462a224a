/*
 * About screen showing the app name, version name, Realm version number, a credit line, the
 * current year and whether premium is activated. Two gear images spin without end. Tapping the
 * first speeds both up and tapping the second restores their starting speeds. The premium status
 * comes from a BillingViewModel whose LiveData is observed for the activity's lifetime, and each
 * update rebuilds the whole text.
 */
package com.rb.notifykeeper.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProviders;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.billing.BillingViewModel;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;

import io.realm.Realm;

import java.util.Calendar;

public class FAbout extends BaseActivity {

    private String tag = getClass().getSimpleName();
    private TextView versionText;
    private Animation fadeInAnimation;
    private ImageView gear1View;
    private ImageView gear2View;
    private BillingViewModel billingViewModel;

    public String getTAG() {
        return tag;
    }

    /**
     * A null status counts as not activated.
     */
    private void updateVersionText(long realmVersion, PremiumStatus premiumStatus) {
        boolean isPremium;
        if (premiumStatus != null) {
            isPremium = premiumStatus.getEntitled();
        } else {
            isPremium = false;
        }
        // The first line is the app name, a space, versionName, an underscore and the Realm
        // version. Then come the credit string, the current year, a blank line and the premium
        // line.
        String description = getString(R.string.app_name) + " "
                + Utils.getPackageInfo(this).versionName + "_"
                + realmVersion
                + "\n" + getString(R.string.developed_by_denis_shulzhenko)
                + "\n" + Calendar.getInstance().get(Calendar.YEAR)
                + "\n" + "\n" + "Premium " + (isPremium ? "activated" : "not activated");

        versionText.setText(description);
    }

    private void setUpBillingViewModel() {
        // Scoped to this activity, so the same model is returned across configuration changes.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
    }

    private void startGearAnimations() {
        // Gear 1 turns clockwise once per 10 s and gear 2 counter-clockwise once per 5 s, so gear
        // 2 starts twice as fast.
        Animation gear1Rotation = createRotation(gear1View, 360f, 10000);
        gear1View.setAnimation(gear1Rotation);

        Animation gear2Rotation = createRotation(gear2View, -360f, 5000);
        gear2View.setAnimation(gear2Rotation);

        gear1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gear 1's new duration is taken from gear 2's, not its own. The first tap gives
                // 5000 - 50 = 4950 and 4900, the second 4850 and 4800. Gear 2 stops shrinking at
                // 100 ms after 49 taps, the next tap sets gear 1 to 50 ms, and after that neither
                // changes.
                if (gear1Rotation.getDuration() > 100) {
                    gear1Rotation.setDuration(gear2Rotation.getDuration() - 50L);
                }
                if (gear2Rotation.getDuration() > 100) {
                    gear2Rotation.setDuration(gear2Rotation.getDuration() - 100L);
                }


            }
        });

        gear2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts both durations back to their starting 10000 and 5000 ms.
                if (gear1Rotation.getDuration() != 10000)
                    gear1Rotation.setDuration(10000L);
                if (gear2Rotation.getDuration() != 5000)
                    gear2Rotation.setDuration(5000L);
            }
        });
    }

    /**
     * Spins from 0 to angle about the view's center at constant speed and repeats without end;
     * fillAfter keeps the final transform.
     */
    private Animation createRotation(ImageView imageView, float angle, int duration) {
        Animation rotation = new RotateAnimation(0f, angle,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        rotation.setDuration(duration);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.INFINITE);
        rotation.setFillAfter(true);
        return rotation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_about);

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(750L);

        setUpBillingViewModel();
        gear1View = findViewById(R.id.gear1_iv);
        gear2View = findViewById(R.id.gear2_iv);

        setUpActionBar();
        startGearAnimations();

        // Opened only to read its version, and closed in the finally even if a step inside the try
        // throws.
        Realm billingRealmDb = Realm.getDefaultInstance();
        try {
            versionText = findViewById(R.id.versionDescription);

            // The status is delivered through LiveData bound to this activity, so updates stop
            // when it is destroyed. They come after the Realm below is closed, so its version is
            // read now.
            long realmVersion = billingRealmDb.getVersion();
            billingViewModel.getPremiumStatusLiveData().observe(this,
                    premiumStatus -> updateVersionText(realmVersion, premiumStatus));

        } finally {
            // Closed only if still open.
            if (!billingRealmDb.isClosed()) {
                billingRealmDb.close();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void setUpActionBar() {
        // Set up your ActionBar
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.about));
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
