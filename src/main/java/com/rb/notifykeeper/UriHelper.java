/*
 * Finds a name to show for a uri. It asks the content provider for its display name first and
 * falls back to the uri's path.
 */
package com.rb.notifykeeper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class UriHelper {

    /**
     * The display name a content provider gives the uri; for other uris, or when the provider has
     * none, the uri's path.
     */
    public static String getFileName(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Uses App's stored context, so this works only after App.onCreate has run.
            try (Cursor cursor = App.getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // The null check on the column keeps a provider row with no name from being
                // returned; the method falls through to the path instead.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                    return cursor.getString(0);
            }
        }
        // For a content uri this is the provider's path segment, not a file-system path.
        return uri.getPath();
    }
}
