/*
 * Turns a uri into a file path by trying three cases in order: a file uri's own path, then a
 * primary external-storage document id, then a content query for the data column. Anything that
 * matches none of them, or fails its case, yields null.
 */
package com.rb.notifykeeper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {

    /**
     * The file-system path behind uri: a file uri's own path, a primary external-storage document's
     * path, or the file column a content provider reports. Null when none can be found.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // A document id such as "primary:Download/a.txt" splits into "primary" and
            // "Download/a.txt". The limit of 2 keeps any further colons inside the path part.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Ids for other volumes, or ids without a colon (split length 1), return null rather
            // than guess a mount point.
            return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                    ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A null cursor is allowed in try-with-resources; close is simply skipped then.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (IllegalArgumentException | SecurityException e) {
                // The provider has no file column or refuses the query.
                e.printStackTrace();
            }
        }
        return null;
    }
}
