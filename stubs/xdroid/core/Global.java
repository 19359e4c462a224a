// Stand-in for xdroid.core.Global (library not served here): the application's resources.
package xdroid.core;

import android.content.res.Resources;

import com.rb.notifykeeper.App;

public final class Global {

    private Global() {
    }

    public static Resources getResources() {
        return App.getContext().getResources();
    }
}
