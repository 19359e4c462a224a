// Stand-in for xdroid.toaster.Toaster (library not served here): shows a Toast from any thread.
package xdroid.toaster;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rb.notifykeeper.App;

public final class Toaster {

    private Toaster() {
    }

    /** Posts the Toast to the main looper, so it may be called from any thread. */
    public static void toast(final CharSequence text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toast(int resId) {
        toast(App.getContext().getResources().getText(resId));
    }
}
