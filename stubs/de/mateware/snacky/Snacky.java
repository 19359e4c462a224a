// Stand-in for de.mateware.snacky.Snacky (library not served here): a builder that makes
// material's Snackbar on the activity's content view.
package de.mateware.snacky;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class Snacky {

    private Snacky() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Activity activity;
        private CharSequence text = "";
        private int textRes;
        private int actionTextRes;
        private int duration = Snackbar.LENGTH_LONG;
        private View.OnClickListener actionClickListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            this.textRes = 0;
            return this;
        }

        public Builder setText(int resId) {
            this.textRes = resId;
            return this;
        }

        public Builder setActionText(int resId) {
            this.actionTextRes = resId;
            return this;
        }

        /** A Snackbar length constant or a time in milliseconds. */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener listener) {
            this.actionClickListener = listener;
            return this;
        }

        public Snackbar build() {
            // The anchor can only come from setActivity. The library also takes setView and has
            // styled success, error, info and warning builds, none of which exist here.
            View view = activity.findViewById(android.R.id.content);
            Snackbar snackbar = Snackbar.make(view, textRes != 0 ? activity.getText(textRes) : text, duration);
            if (actionTextRes != 0) {
                snackbar.setAction(actionTextRes, actionClickListener);
            }
            return snackbar;
        }
    }
}
