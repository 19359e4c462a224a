/*
 * Records any uncaught exception before the process ends. It builds a text report of the exception
 * and its direct cause with their stack frames, logs it through FL, sets a flag in the default
 * shared preferences, then passes the exception on to the handler that was default before.
 * Construct it before installing it as the default, because the constructor captures the current
 * default to delegate to.
 */
package com.rb.notifykeeper.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bosphere.filelogger.FL;
import com.rb.notifykeeper.App;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Preference key for the crash flag; other code can read it to tell that a run ended in a
     * crash.
     */
    public static String EXTRA_CRASHED_FLAG = "extra_craches_floag";

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public TopExceptionHandler(App application) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        context = application;
    }

    private void saveCrashedFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flag is stored before the previous handler ends the
        // process.
        prefs.edit().putBoolean(EXTRA_CRASHED_FLAG, true).commit();
    }


    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        String report = exception.toString()+"\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i=0; i<stackTrace.length; i++) {
            report += "    "+stackTrace[i].toString()+"\n";
        }
        report += "-------------------------------\n\n";

        // Append the cause and its stack trace, if any
        report += "--------- Cause ---------\n\n";
        // Only one level of cause is reported; causes nested deeper are left out of the report.
        Throwable cause = exception.getCause();
        if(cause != null) {
            report += cause.toString() + "\n\n";
            stackTrace = cause.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
                report += "    "+stackTrace[i].toString()+"\n";
            }
        }
        report += "-------------------------------\n\n";

        FL.e("stack.trace", report, new Object[0]);
        saveCrashedFlag();
        // Delegating afterwards keeps the platform's normal crash handling.
        defaultHandler.uncaughtException(thread, exception);
    }
}
