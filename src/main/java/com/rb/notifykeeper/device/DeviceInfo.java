/*
 * Provides static device facts: the lowercased manufacturer, the SDK level, camera presence and a
 * per-install identifier. getDeviceId creates an INSTALLATION file in the app's files directory on
 * first use, containing ANDROID_ID, a hyphen and a random UUID, then reads it back and caches it
 * in a static field. Because the method is synchronized, two threads making the first call cannot
 * both create the file, and later calls return the cached string without disk access.
 */
package com.rb.notifykeeper.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {

    /**
     * Lowercased with Locale.ROOT so comparisons against lowercase vendor lists give the same
     * result whatever the device locale is.
     */
    public static String VENDOR = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    public static Integer API_LEVEL = Build.VERSION.SDK_INT;

    private static String cachedDeviceId = null;

    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // The whole file is read into one array sized by its length, then decoded with the
        // platform default charset.
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(Context context, File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + "-" + UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    public synchronized static String getDeviceId(Context context) {
        if (cachedDeviceId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeInstallationFile(context, installation);
                cachedDeviceId = readFile(installation);
            } catch (Exception e) {
                // Any I/O failure surfaces as an unchecked exception; the cache stays null, so the
                // next call tries again.
                throw new RuntimeException(e);
            }
        }
        return cachedDeviceId;
    }

    public static Boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

}
