/*
 * Counts stored notifications per app package over the last range calendar days, filtered by
 * search, and formats the counts as text. All three analyses build the same window and query it
 * through DBHelper.getNotifisRange. analyzeByAllRange counts every row, while the day and night
 * variants keep only rows whose lastUpdateTime hour passes checkIfDay or checkIfNight. With
 * several packages the text is a total line followed by app-name lines ordered by
 * MapUtil.sortByValue; with one package it is just that count, and with none it is "0".
 */
package com.rb.notifykeeper.helpers;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.libs.MapUtil;
import com.rb.notifykeeper.model.DatabaseAnalyze;
import com.rb.notifykeeper.model.Notifi;

import io.realm.RealmResults;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseAnalyzeUtil {

    public static DatabaseAnalyze analyzeByAllRange(int range, String search) {
        StringBuilder builder = new StringBuilder();

        // The window runs from midnight range-1 days ago to midnight tomorrow. For example, with
        // range 7 on a Wednesday at 15:30 it runs from the previous Thursday 00:00 to Thursday
        // 00:00, which is seven whole days including today. With range 1 it covers only today, and
        // with range 0 the start equals the end.
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();
        cStart.set(Calendar.MILLISECOND, 0);
        cStart.set(Calendar.SECOND, 0);
        cStart.set(Calendar.MINUTE, 0);
        cStart.set(Calendar.HOUR_OF_DAY, 0);
        cStart.add(Calendar.DAY_OF_MONTH, -range + 1);
        cEnd.set(Calendar.MILLISECOND, 0);
        cEnd.set(Calendar.SECOND, 0);
        cEnd.set(Calendar.MINUTE, 0);
        cEnd.set(Calendar.HOUR_OF_DAY, 0);
        cEnd.add(Calendar.DAY_OF_MONTH, 1);
        RealmResults<Notifi> notifis = DBHelper.getNotifisRange(cStart, cEnd, search, "", false, false, false);

        HashMap<String, Integer> countingMap = new HashMap<>();
        int total = 0;
        // The results are iterated directly, which touches every matching row once.
        for (Notifi notifi : notifis) {
            String key = notifi.getPackageName();
            Integer stored = countingMap.get(key);
            // A missing entry means this is the package's first notification, so counting starts
            // from 0.
            int count = (stored == null) ? 0 : stored;
            countingMap.put(key, ++count);
            total++;
        }

        // The per-app breakdown appears only when at least two packages matched; otherwise the
        // count alone is enough.
        if (countingMap.size() > 1) {
            builder.append(App.getContext().getResources().getString(R.string.total)).append(": ").append(total).append("\n\n");

            Map<String, Integer> sortedCounts = MapUtil.sortByValue(countingMap, false);

            for (Map.Entry<String, Integer> entry : sortedCounts.entrySet()) {
                Integer count = entry.getValue();
                // Expects a stored app entry for every counted package, because its result is
                // dereferenced at once.
                String appName = DBHelper.getAppPackageByPackageName(entry.getKey()).getAppName();
                if (count != null) {
                    builder.append(appName).append(": ").append(count).append("\n");
                }
            }
        } else {
            // Here the map holds at most one entry, so the loop adds a single bare count or
            // nothing.
            for (Map.Entry<String, Integer> entry : countingMap.entrySet()) {
                Integer count = entry.getValue();
                if (count != null) {
                    builder.append(count).append("\n");
                }
            }
        }

        // A zero total means the map was empty and the builder is still empty, so "0" becomes the
        // whole text.
        if (total == 0) {
            builder.append("0");
        }

        DatabaseAnalyze databaseAnalyze = new DatabaseAnalyze();
        // trim removes the trailing newline left by the last appended line.
        databaseAnalyze.setText(builder.toString().trim());

        return databaseAnalyze;
    }

    public static DatabaseAnalyze analyzeByDayRange(int range, String search) {
        StringBuilder builder = new StringBuilder();

        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();
        cStart.set(Calendar.MILLISECOND, 0);
        cStart.set(Calendar.SECOND, 0);
        cStart.set(Calendar.MINUTE, 0);
        cStart.set(Calendar.HOUR_OF_DAY, 0);
        cStart.add(Calendar.DAY_OF_MONTH, -range + 1);
        cEnd.set(Calendar.MILLISECOND, 0);
        cEnd.set(Calendar.SECOND, 0);
        cEnd.set(Calendar.MINUTE, 0);
        cEnd.set(Calendar.HOUR_OF_DAY, 0);
        cEnd.add(Calendar.DAY_OF_MONTH, 1);
        List<Notifi> notifis = DBHelper.getNotifisRange(cStart, cEnd, search, "", false, false, false);

        HashMap<String, Integer> countingMap = new HashMap<>();

        int total = 0;
        for (int i = 0; i < notifis.size(); i++) {
            Notifi notifi = notifis.get(i);
            // Only rows whose last update falls in daytime hours are counted; the query window is
            // the same as in analyzeByAllRange.
            if (checkIfDay(msToCalendar(notifi.getLastUpdateTime()))) {
                String key = notifi.getPackageName();
                Integer stored = countingMap.get(key);
                int count = (stored == null) ? 0 : stored;
                countingMap.put(key, ++count);
                total++;
            }
        }

        if (countingMap.size() > 1) {
            builder.append(App.getContext().getResources().getString(R.string.total)).append(": ").append(total).append("\n\n");
            Map<String, Integer> sortedCounts = MapUtil.sortByValue(countingMap, false);

            for (Map.Entry<String, Integer> entry : sortedCounts.entrySet()) {
                Integer count = entry.getValue();
                String appName = DBHelper.getAppPackageByPackageName(entry.getKey()).getAppName();
                if (count != null) {
                    builder.append(appName).append(": ").append(count).append("\n");
                }
            }
        } else {
            for (Map.Entry<String, Integer> entry : countingMap.entrySet()) {
                Integer count = entry.getValue();
                if (count != null) {
                    builder.append(count);
                }
            }
        }

        if (total == 0) {
            builder.append("0");
        }

        DatabaseAnalyze databaseAnalyze = new DatabaseAnalyze();
        databaseAnalyze.setText(builder.toString().trim());

        return databaseAnalyze;
    }

    public static DatabaseAnalyze analyzeByNightRange(int range, String search) {
        StringBuilder builder = new StringBuilder();

        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();
        cStart.set(Calendar.MILLISECOND, 0);
        cStart.set(Calendar.SECOND, 0);
        cStart.set(Calendar.MINUTE, 0);
        cStart.set(Calendar.HOUR_OF_DAY, 0);
        cStart.add(Calendar.DAY_OF_MONTH, -range + 1);
        cEnd.set(Calendar.MILLISECOND, 0);
        cEnd.set(Calendar.SECOND, 0);
        cEnd.set(Calendar.MINUTE, 0);
        cEnd.set(Calendar.HOUR_OF_DAY, 0);
        cEnd.add(Calendar.DAY_OF_MONTH, 1);
        List<Notifi> notifis = DBHelper.getNotifisRange(cStart, cEnd, search, "", false, false, false);

        HashMap<String, Integer> countingMap = new HashMap<>();

        int total = 0;
        for (int i = 0; i < notifis.size(); i++) {
            Notifi notifi = notifis.get(i);
            // Mirrors analyzeByDayRange with the complementary hour test, so each row in the
            // window falls into exactly one of the two.
            if (checkIfNight(msToCalendar(notifi.getLastUpdateTime()))) {
                String key = notifi.getPackageName();
                Integer stored = countingMap.get(key);
                int count = (stored == null) ? 0 : stored;
                countingMap.put(key, ++count);
                total++;
            }
        }

        if (countingMap.size() > 1) {
            builder.append(App.getContext().getResources().getString(R.string.total)).append(": ").append(total).append("\n\n");

            Map<String, Integer> sortedCounts = MapUtil.sortByValue(countingMap, false);

            for (Map.Entry<String, Integer> entry : sortedCounts.entrySet()) {
                Integer count = entry.getValue();
                String appName = DBHelper.getAppPackageByPackageName(entry.getKey()).getAppName();
                if (count != null) {
                    builder.append(appName).append(": ").append(count).append("\n");
                }
            }
        } else {
            for (Map.Entry<String, Integer> entry : countingMap.entrySet()) {
                Integer count = entry.getValue();
                if (count != null) {
                    builder.append(count);
                }
            }
        }

        if (total == 0) {
            builder.append("0");
        }

        DatabaseAnalyze databaseAnalyze = new DatabaseAnalyze();
        databaseAnalyze.setText(builder.toString().trim());

        return databaseAnalyze;
    }

    /**
     * Runs three separate queries and appends each DatabaseAnalyze object through its toString,
     * with no separator between them; the text set by setText is not read here.
     */
    public static String analyzeDatabase(int range, String search) {
        StringBuilder builder = new StringBuilder();

        builder.append(analyzeByAllRange(range, search));
        builder.append(analyzeByNightRange(range, search));
        builder.append(analyzeByDayRange(range, search));

        return builder.toString();
    }

    /**
     * Day covers hours 6 to 22 inclusive, that is 06:00 to 22:59; for example 22:45 counts as day
     * and 23:10 as night.
     */
    public static boolean checkIfDay(Calendar current) {
        int currentHour = current.get(Calendar.HOUR_OF_DAY);
        return (currentHour <= 22 && currentHour >= 6);
    }

    public static boolean checkIfNight(Calendar current) {
        int currentHour = current.get(Calendar.HOUR_OF_DAY);
        // The exact complement of checkIfDay, covering 23:00 to 05:59.
        return currentHour < 6 || currentHour > 22;
    }

    /**
     * Uses the default time zone, the same one the query window uses; a null time fails on
     * unboxing.
     */
    public static Calendar msToCalendar(Long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

}
