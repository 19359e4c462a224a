/*
 * Checks whether NLService actually receives notifications: the CHECK_NL_SERVICE task posts a test
 * notification with id DEFAULT_NOTIFICATION_TEST and starts a two-second timer. TestResultReceiver
 * listens on NLService.ACTION_LISTENER, and any event carrying the test id sends RESULT_OK and
 * stops the service. When the timer ends without that, the test is re-posted while attempts remain
 * and NLService runs; otherwise RESULT_FAIL is sent. currentTask and taskTimer are shared between
 * the start command, the timer and the receiver.
 */
package com.rb.notifykeeper.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.rb.notifykeeper.App;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.helpers.NotificationHelper;

public class NLTestService extends Service {


    /**
     * The only task value onStartCommand handles; other values are stored in currentTask but start
     * nothing.
     */
    public static final int CHECK_NL_SERVICE = 0;

    public static final int DEFAULT_NOTIFICATION_TEST = 9012348;

    /**
     * Results go out on this action, limited to this package, with PARAM_TASK and PARAM_RESULT set
     * to RESULT_OK or RESULT_FAIL.
     */
    public static final String BROADCAST_NLTEST_ACTION = "com.rb.notifykeeper.services.NLTestService";
    public static final String PARAM_TASK = "task";
    public static final String PARAM_RESULT = "result";

    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL = 0;

    /**
     * -1 means no task has started; the receiver ignores every event until a start command sets
     * it.
     */
    private int currentTask = -1;

    /**
     * Counts total posts, so with the value 3 the test notification is posted at most three times.
     */
    private int maxAttempts = 3;
    private String logTag = getClass().getSimpleName();
    private CountDownTimer taskTimer;

    private TestResultReceiver resultReceiver;

    public void initServiceAndReceiver() {
        resultReceiver = new TestResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NLService.ACTION_LISTENER);
        if (Build.VERSION.SDK_INT >= 33) {
            // Not exported, so only this app's ACTION_LISTENER broadcasts arrive, which is how
            // NLService sends them.
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initServiceAndReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending retry or failure report so it cannot fire after the service is gone.
        if (taskTimer != null)
            taskTimer.cancel();
        // Removes any test notification still shown.
        NotificationHelper.hideNotification(DEFAULT_NOTIFICATION_TEST);
        if (resultReceiver != null)
            unregisterReceiver(resultReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("task")) {
            currentTask = intent.getIntExtra("task", -1);
            switch (currentTask) {
                case CHECK_NL_SERVICE:
                    //Check if Notification Listener Service Works
                    final int[] attemps = new int[]{1};
                    NotificationHelper.sendCompatWithProgress(App.getContext(), getString(R.string.test_notification),
                            "", 0,
                            0, DEFAULT_NOTIFICATION_TEST,
                            false, false, false);
                    // Only onFinish matters. At 2 s attempt 2 is posted, at 4 s attempt 3, and at
                    // 6 s the count 3 is not below 3, so RESULT_FAIL is sent: about six seconds at
                    // most.
                    taskTimer = new CountDownTimer(2000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            // If NLService is not running the first expiry fails at once, without
                            // retrying.
                            if (attemps[0] < maxAttempts && Utils.isMyServiceRunning(NLService.class, App.getContext())){
                                attemps[0]++;
                                // Hiding the old test notification makes NLService broadcast a
                                // removal with the test id, which the receiver also counts as
                                // success.
                                NotificationHelper.hideNotification(DEFAULT_NOTIFICATION_TEST);
                                NotificationHelper.sendCompatWithProgress(App.getContext(), getString(R.string.test_notification),
                                        "", 0,
                                        0, DEFAULT_NOTIFICATION_TEST,
                                        false, false, false);
                                // Restarts the same timer for another two seconds.
                                start();
                            } else {
                                Intent broadcast = new Intent(BROADCAST_NLTEST_ACTION);
                                broadcast.setPackage(getPackageName());
                                broadcast.putExtra(PARAM_TASK, currentTask);
                                broadcast.putExtra(PARAM_RESULT, RESULT_FAIL);
                                sendBroadcast(broadcast);
                                stopSelf();
                            }
                        }}.start();
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    class TestResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default never equals the test id, so broadcasts without notifiID are ignored.
            int notificationID = intent.getIntExtra("notifiID", -1);
            if (currentTask != -1
                    && notificationID == DEFAULT_NOTIFICATION_TEST) {
                //Test notification reached the listener service
                Intent localIntent = new Intent(BROADCAST_NLTEST_ACTION);
                localIntent.setPackage(getPackageName());
                localIntent.putExtra(PARAM_TASK, currentTask);
                localIntent.putExtra(PARAM_RESULT, RESULT_OK);
                sendBroadcast(localIntent);
                // Cancels the pending retry so no later RESULT_FAIL follows the success.
                taskTimer.cancel();
                stopSelf();
            }
        }
    }

}
