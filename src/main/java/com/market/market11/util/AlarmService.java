/*
 * Runs a one-shot in-app billing alarm. When it fires, the service queues a server check for
 * notifications and re-arms itself with a doubled timeout. The static setMarketAlarm methods arm
 * the alarm through AlarmManager and save its timeout, and the two-argument form also saves its
 * start time, in VendingPreferences. rescheduleMarketAlarm and restartAlarmAfterBoot read those
 * values back on background threads. Alarm delivery and restart both arrive as intents to
 * onStartCommand, which dispatches on the action string. Each nested request class queues one
 * request on an InAppPurchaseService and then calls doRequests.
 */
package com.market.market11.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.market.market11.AsynchRequestRunner;
import com.market.market11.ServiceLocator;
import com.market.market11.api.ApiException;
import com.market.market11.api.InAppPurchaseService;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.compat.VendingService;
import com.market.market11.model.AckNotificationsRequest;
import com.market.market11.model.CheckForNotificationsRequest;

import java.io.IOException;

public class AlarmService extends VendingService {

    /**
     * Started-only service: binding is not supported, so null is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches the two known actions and only logs any other action. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("com.market.market11.billing.ALARM")) {
                handleAlarm();
            } else if (action.equals("com.market.market11.billing.RESTART_ALARM")) {
                restartAlarmAfterBoot();
            } else {
                Log.e("unexpected action: " + action);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Each firing starts the notification check and also arms the next, longer alarm. The check
     * runs asynchronously, so rescheduling does not wait for its result.
     */
    private void handleAlarm() {
        ServiceLocator.getAsynchRequestRunner().runRequest(new AsynchCheckForNotifications());
        rescheduleMarketAlarm(this);
    }

    /**
     * Re-arms the alarm with the stored timeout and treats a stored start time of 0 as no pending
     * alarm. The new alarm fires a full timeout from now, and the stored start time is left
     * unchanged.
     */
    private void restartAlarmAfterBoot() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = VendingPreferences.MARKET_ALARM_START_TIME.get();
                if (startTime != 0) {
                    long timeout = VendingPreferences.MARKET_ALARM_TIMEOUT.get();
                    long currentTime = System.currentTimeMillis();
                    long timeElapsed = currentTime - startTime;
                    if (timeElapsed < 0) {
                        Log.e("Current time is wrong? current time: " + currentTime +
                                " alarm start time: " + startTime);
                        timeElapsed = 0;
                    }
                    setMarketAlarm(AlarmService.this, timeout, currentTime);
                }
            }
        }).start();
    }

    /**
     * Arming and cancelling both build an equivalent PendingIntent (same action, target class and
     * request code 0), so cancelMarketAlarm matches the alarm that setMarketAlarm registered.
     * FLAG_ONE_SHOT lets it be sent only once.
     */
    private static PendingIntent createPendingIntentForMarketAlarm(Context context) {
        Intent intent = new Intent("com.market.market11.billing.ALARM");
        intent.setClass(context, AlarmService.class);
        return PendingIntent.getService(context, /*unused*/ 0, intent,
                PendingIntent.FLAG_ONE_SHOT /*flags */);
    }

    /**
     * Saves the current wall-clock time as the start time after arming, which lets
     * restartAlarmAfterBoot detect that an alarm was scheduled.
     */
    public static void setMarketAlarm(Context context, long timeout) {
        long startTime = System.currentTimeMillis();
        setMarketAlarm(context, timeout, startTime);
        VendingPreferences.MARKET_ALARM_START_TIME.put(startTime);
    }

    /**
     * The alarm time is counted on the elapsed-realtime clock from now, and only the timeout is
     * saved here. ELAPSED_REALTIME does not wake the device, so an alarm that comes due during
     * sleep is delivered on the next wake.
     */
    public static void setMarketAlarm(Context context, long timeout, long startTime) {
        PendingIntent pi = createPendingIntentForMarketAlarm(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = SystemClock.elapsedRealtime() + timeout;
        am.set(AlarmManager.ELAPSED_REALTIME, when, pi);
        VendingPreferences.MARKET_ALARM_TIMEOUT.put(timeout);
    }

    public static void cancelMarketAlarm(Context context) {
        PendingIntent pi = createPendingIntentForMarketAlarm(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Exponential backoff: the stored timeout is doubled. If the result exceeds the expiration
     * limit, no further alarm is set. Otherwise it is capped at the max timeout and armed, which
     * also saves it as the next base. Example: a stored 60000 ms becomes 120000; with a max of
     * 90000 the alarm is armed at 90000, and the next round doubles 90000 to 180000 before capping
     * again.
     */
    public static void rescheduleMarketAlarm(final Context context) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final long maxTimeout = VendingGservicesKeys.VENDING_ALARM_EXPIRATION_TIMEOUT_MS.get();
                long requestedTimeout = VendingPreferences.MARKET_ALARM_TIMEOUT.get() * 2;
                if (requestedTimeout <= maxTimeout) {
                    long timeoutToSet = requestedTimeout;
                    long gservicesConfigMaxTimeoutMs =
                        VendingGservicesKeys.VENDING_ALARM_MAX_TIMEOUT_MS.get();
                    if (timeoutToSet > gservicesConfigMaxTimeoutMs) {
                        timeoutToSet = gservicesConfigMaxTimeoutMs;
                    }
                    setMarketAlarm(context, timeoutToSet);
                }
            }
        }).start();
    }

    /**
     * Acknowledges a batch of notification ids for one package, sending the ids, the package's
     * version code and a hash of its signing certificate together in a single request.
     */
    public static class AsynchAckNotifications implements AsynchRequestRunner.ManagedAsynchRequest {
        protected final Context mContext;
        protected final String[] mNotifications;
        protected final String mPackageName;

        public AsynchAckNotifications(Context context, String[] notifications, String packageName) {
            mContext = context;
            mNotifications = notifications;
            mPackageName = packageName;
        }

        @Override
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            AckNotificationsRequest ackNotificationsRequest = new AckNotificationsRequest();
            for (int i = 0; i < mNotifications.length; i++) {
                ackNotificationsRequest.addNotificationId(mNotifications[i]);
            }
            // A package that is not installed ends the request after a log line, without
            // contacting the server. An empty notification array still sends the request.
            try {
                PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES);
                // Only the first signature is hashed, so a package with several certificates is
                // identified by that one alone.
                byte[] signatureBytes = packageInfo.signatures[0].toByteArray();
                ackNotificationsRequest.setPackageParams(mPackageName, packageInfo.versionCode,
                        Md5Util.secureHashBytes(signatureBytes));
                InAppPurchaseService inAppPurchaseService = new InAppPurchaseService(requestManager);
                inAppPurchaseService.queueRequest(ackNotificationsRequest);
                // Queuing alone sends nothing; doRequests performs the network exchange, and its
                // ApiException or IOException propagates out of doRequest.
                requestManager.doRequests();
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Package name not found: " + mPackageName);
            }
        }

        @Override
        public void onException(Throwable e) {
            Log.w("Server error on AckNotificationsRequest:" + e);
        }
    }

    /* Async request to check for notifications regarding in app billing */
    public static class AsynchCheckForNotifications implements AsynchRequestRunner.ManagedAsynchRequest {
        /**
         * Sends a check request with no parameters set; it must be queued before doRequests is
         * called, or nothing reaches the server.
         */
        @Override
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            CheckForNotificationsRequest checkForNotificationsRequest =
                new CheckForNotificationsRequest();
            InAppPurchaseService inAppPurchaseService = new InAppPurchaseService(requestManager);
            inAppPurchaseService.queueRequest(checkForNotificationsRequest);
            requestManager.doRequests();
        }

        @Override
        public void onException(Throwable e) {
            Log.w("Server error on CheckForNotificationsRequest: " + e);
        }
    }
}
