/*
 * Reports sizes of the data partition using StatFs: the total is block count times block size, the
 * free amount is available blocks times block size, and the busy amount is their difference. Each
 * call creates a new StatFs, so the figures reflect that moment. bytesToHuman picks the largest
 * 1024-based unit not above the size and prints at most two decimals.
 */
package com.rb.notifykeeper.helpers;

import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;

public class MemoryHelper {

    public static long BusyMemory() {
        StatFs statFs = new StatFs(Environment.getDataDirectory()
                .getAbsolutePath());
        // Uses the Long variants so the products do not overflow int on large partitions.
        long total = (statFs.getBlockCountLong() * statFs
                .getBlockSizeLong());
        long free = (statFs.getAvailableBlocksLong() * statFs
                .getBlockSizeLong());
        // The available count excludes blocks reserved for the system, so reserved space is
        // counted as busy here.
        return total - free;
    }

    public static long FreeMemory() {
        StatFs statFs = new StatFs(Environment.getDataDirectory()
                .getAbsolutePath());
        return (statFs.getAvailableBlocksLong() * statFs
                .getBlockSizeLong());
    }

    public static long TotalMemory() {
        StatFs statFs = new StatFs(Environment.getDataDirectory()
                .getAbsolutePath());
        return (statFs.getBlockCountLong() * statFs
                .getBlockSizeLong());
    }

    public static String bytesToHuman(long size) {
        long Kb = 1 * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        // Sizes below 1024, negative ones included, are printed in bytes. For example, 1536 gives
        // "1.5 Kb", and 1048575 gives "1024 Kb" because 1023.999… rounds up under #.##.
        if (size < Kb) return floatForm((double) size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " Kb";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " Mb";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " Gb";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " Tb";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " Pb";
        if (size >= Eb) return floatForm((double) size / Eb) + " Eb";

        return "???";
    }

    public static String floatForm (double d) {
        // #.## drops trailing zeros and keeps at most two decimals, so 2.0 prints as "2" and 2.345
        // as "2.35" or "2.34" depending on HALF_EVEN rounding of the binary value.
        return new DecimalFormat("#.##").format(d);
    }
}
