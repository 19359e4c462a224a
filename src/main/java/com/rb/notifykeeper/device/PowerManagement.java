/*
 * Checks power-saving state and the app's battery-optimization exemption, and prompts the user to
 * turn optimization off. The static checks read DeviceInfo's vendor and API level.
 * showBatteryOptimizationInfo asks checkIfBatteryOptimizationEnabled and, on true, shows a dialog
 * whose positive button opens the settings screen that fits the platform version, while the
 * negative button only dismisses it.
 */
package com.rb.notifykeeper.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.rb.notifykeeper.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PowerManagement {
    /**
     * Lowercase names, matched against DeviceInfo.VENDOR, which is lowercased the same way.
     */
    private static final List<String> exclusionVendors = Arrays.asList("samsung", "huawei", "xiaomi");

    /**
     * LENGTH_INDEFINITE is replaced by setDuration, so the snackbar stays for 5000 ms.
     */
    private void showSnackbar(AppCompatActivity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                .setDuration(5000).show();
    }

    public static Boolean isPowerSavingEnabled(Context context, PowerManager manager) {
        Boolean powerSaving = false;
        // isPowerSaveMode exists from API 21; older devices are reported as not power saving.
        if ( DeviceInfo.API_LEVEL >= 21 ) {
            powerSaving = manager.isPowerSaveMode();
        }
        return powerSaving;
    }

    public static Boolean isPowerSavingExclusionAvailable() {
        return exclusionVendors.contains(DeviceInfo.VENDOR);
    }

    /**
     * Check if battery optimization of app is enabled
     * @return  true if optimization is enabled
     */
    public boolean checkIfBatteryOptimizationEnabled(AppCompatActivity activity) {
        // Per-app exemption exists only from API 23, so older devices and a missing PowerManager
        // both count as optimized, which leads to the dialog being shown.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if(powerManager == null)
                return true;

            String packageName = "com.rb.notifykeeper";
            // Queries the exemption for this literal package name, not for
            // activity.getPackageName().
            return !powerManager.isIgnoringBatteryOptimizations(packageName);
        }

        return true;
    }


    /**
     * Show information about battery optimizations and try to open battery optimization settings.
     */
    public void showBatteryOptimizationInfo(AppCompatActivity activity) {
        // The dialog appears whenever checkIfBatteryOptimizationEnabled returns true, for listed
        // vendors and others alike; the check may run twice.
        if(exclusionVendors.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT)) && checkIfBatteryOptimizationEnabled(activity)
           || (checkIfBatteryOptimizationEnabled(activity))) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.battery_optimization_title))
                    .setMessage(activity.getString(R.string.battery_optimization_message))
                    .setPositiveButton(
                            activity.getString(R.string.battery_optimization_disable),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Asks for the exemption directly for the package named in
                                        // the data URI; the resolveActivity guard avoids starting
                                        // an intent that nothing handles.
                                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        intent.setData(Uri.parse("package:com.rb.notifykeeper"));
                                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                            activity.startActivity(intent);
                                        }
                                    } else {
                                        // Before API 23 the best available target is the battery
                                        // usage screen; if no activity handles it, the dialog
                                        // closes and a snackbar explains.
                                        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                                        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                                            activity.startActivity(intent);
                                        } else {
                                            dialog.dismiss();
                                            showSnackbar(activity, activity.getString(R.string.battery_optimization_no_setting));
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(activity.getString(R.string.battery_optimization_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setIcon(R.drawable.ic_battery_alert)
                    .show();
        }
    }

}
