/*
 * Implements the in-app billing binder service that client apps bind to. Each binder call first
 * checks that the named package belongs to the calling uid and that in-app billing is enabled in
 * the app metadata. It then either returns a buy-page PendingIntent or allocates a random
 * non-negative request id. For the request-id calls, it broadcasts RESULT_BILLING_UNAVAILABLE at
 * once or hands an asynchronous request to the shared AsynchRequestRunner. Those requests send the
 * package's version code, hashed signing certificate and nonce to the server. Results go back to
 * the client as broadcasts: PURCHASE_STATE_CHANGED carries the signed data and signature, and
 * RESPONSE_CODE carries the request id and an enum ordinal.
 */
package com.market.market11.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.market.market11.AsynchRequestRunner;
import com.market.market11.ServiceLocator;
import com.market.market11.VendingApplication;
import com.market.market11.VendingNotificationManager;
import com.market.market11.api.ApiException;
import com.market.market11.api.InAppPurchaseService;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.VendingService;
import com.market.market11.model.InAppPurchaseInformationRequest;
import com.market.market11.model.InAppPurchaseInformationResponse;
import com.market.market11.model.InAppRestoreTransactionsRequest;
import com.market.market11.model.InAppRestoreTransactionsResponse;
import com.market.market11.util.AlarmService;
import com.market.market11.util.Log;
import com.market.market11.util.Md5Util;
import com.market.market11.util.Util;

import java.io.IOException;
import java.util.Random;

public class MarketBillingService extends VendingService {

    /**
     * Clients receive these codes as ordinals, not names, so the declaration order is part of the
     * contract: RESULT_OK is 0, RESULT_BILLING_UNAVAILABLE is 3 and RESULT_ERROR is 6. Reordering
     * or inserting a constant changes what every client sees.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }

    /**
     * Assigned in onCreate and read by the binder methods and by showStatusBarNotifications, so it
     * must be set before any binder call is served.
     */
    private PackageManager mPackageManager;
    /**
     * One generator shared by all instances of the service and used only to draw request ids.
     */
    private static Random sRandom = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        mPackageManager = getPackageManager();
    }

    /**
     * This single stub is returned by onBind to every client. The request-id methods return -1
     * when the package check fails, and otherwise return an id that a later RESPONSE_CODE
     * broadcast repeats so the client can match them.
     */
    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {

        @Override
        public int checkBillingSupported(String packageName) {
            // The package check decides first: a package not owned by the caller yields
            // RESULT_ERROR (6) whatever the flag says; otherwise the flag picks RESULT_OK (0) or
            // RESULT_BILLING_UNAVAILABLE (3).
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            boolean inAppBillingEnabled =
                    vendingApplication.getMetadata(getBaseContext()).getInAppBillingEnabled();
            PackageInfo packageInfo = getPackageInfo(packageName);
            if (packageInfo == null) {
                return ResponseCode.RESULT_ERROR.ordinal();
            }
            return inAppBillingEnabled ? ResponseCode.RESULT_OK.ordinal() :
                    ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal();
        }

        @Override
        public PendingIntent requestPurchase(String packageName, String sku) {
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            boolean inAppBillingEnabled =
                    vendingApplication.getMetadata(getBaseContext()).getInAppBillingEnabled();
            PackageInfo packageInfo = getPackageInfo(packageName);
            if (packageInfo != null && inAppBillingEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(MarketBillingService.this, InAppBuyPageActivity.class);
                // For package com.example.game and sku gold, the asset id is
                // inapp:com.example.game:gold.
                String assetId = "inapp:" + packageName + ":" + sku;
                intent.putExtra("assetid", assetId);
                intent.putExtra("asset_package", packageName);
                intent.putExtra("asset_version_code", packageInfo.versionCode);
                // The id is both put in the extras as a long and cast to int as the request code;
                // the cast keeps only its low 32 bits.
                long requestId = getNextInAppRequestId();
                intent.putExtra("request_id", requestId);
                // Each request has its own request code, so a later request does not match an
                // earlier PendingIntent that is not sent yet.
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(MarketBillingService.this, (int) requestId, intent,
                                PendingIntent.FLAG_ONE_SHOT);
                return pendingIntent;
            } else {
                return null;
            }
        }

        @Override
        public long getPurchaseInformation(String packageName, long nonce, String notifyIds) {
            if (notifyIds == null) {
                return -1;
            }
            PackageInfo packageInfo = getPackageInfo(packageName);
            if (packageInfo == null) {
                return -1;
            }
            // The id is drawn before the billing flag is read, so a disabled service still returns
            // a real id and the unavailable code arrives under that id.
            long requestId = getNextInAppRequestId();
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            boolean inAppBillingEnabled =
                    vendingApplication.getMetadata(getBaseContext()).getInAppBillingEnabled();
            if (!inAppBillingEnabled) {
                // This broadcast is sent synchronously, before the id is returned to the caller,
                // so a client must be ready to receive it before the call returns.
                MarketBillingService.sendResponseCode(MarketBillingService.this, packageName,
                        requestId, ResponseCode.RESULT_BILLING_UNAVAILABLE);
            } else {
                AsynchPurchaseInformation asynchRequest = new AsynchPurchaseInformation(
                        MarketBillingService.this, requestId, nonce, notifyIds, packageName);
                AsynchRequestRunner asynchRequestRunner = ServiceLocator
                        .getAsynchRequestRunner();
                asynchRequestRunner.runRequest(asynchRequest);
            }
            return requestId;
        }

        @Override
        public long confirmNotifications(String packageName, String[] notifyIds) {
            PackageInfo packageInfo = getPackageInfo(packageName);
            if (packageInfo == null) {
                return -1;
            }
            long requestId = getNextInAppRequestId();
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            boolean inAppBillingEnabled =
                    vendingApplication.getMetadata(getBaseContext()).getInAppBillingEnabled();
            if (!inAppBillingEnabled) {
                MarketBillingService.sendResponseCode(MarketBillingService.this, packageName,
                        requestId, ResponseCode.RESULT_BILLING_UNAVAILABLE);
            } else {
                AsynchInAppAckNotifications asynchRequest = new AsynchInAppAckNotifications(
                        MarketBillingService.this, requestId, notifyIds, packageName);
                AsynchRequestRunner asynchRequestRunner = ServiceLocator
                        .getAsynchRequestRunner();
                asynchRequestRunner.runRequest(asynchRequest);
            }
            return requestId;
        }

        @Override
        public long restoreTransactions(String packageName, long nonce) {
            PackageInfo packageInfo = getPackageInfo(packageName);
            if (packageInfo == null) {
                return -1;
            }
            long requestId = getNextInAppRequestId();
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            boolean inAppBillingEnabled =
                    vendingApplication.getMetadata(getBaseContext()).getInAppBillingEnabled();
            if (!inAppBillingEnabled) {
                MarketBillingService.sendResponseCode(MarketBillingService.this, packageName,
                        requestId, ResponseCode.RESULT_BILLING_UNAVAILABLE);
            } else {
                AsynchRestoreTransactions asynchRequest = new AsynchRestoreTransactions(
                        MarketBillingService.this, requestId, nonce, packageName);
                AsynchRequestRunner asynchRequestRunner = ServiceLocator
                        .getAsynchRequestRunner();
                asynchRequestRunner.runRequest(asynchRequest);
            }
            return requestId;
        }

        private long getNextInAppRequestId() {
            // Masking with Long.MAX_VALUE clears the sign bit, so ids lie in 0 to Long.MAX_VALUE
            // and never equal the -1 failure value. For example, nextLong() returning -5
            // (0xFFFFFFFFFFFFFFFB) gives 0x7FFFFFFFFFFFFFFB.
            return sRandom.nextLong() & (Long.MAX_VALUE);
        }

        private PackageInfo getPackageInfo(String packageName) {
            // getCallingUid is the uid of the process making this binder call; comparing it with
            // the package's uid lets an app act only for its own package.
            int uid = getCallingUid();
            PackageInfo packageInfo;
            try {
                packageInfo = mPackageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("cannot find package name: " + packageName);
                return null;
            }
            // A uid mismatch is treated exactly like an unknown package: both return null, and
            // every caller turns null into a failure.
            if (packageInfo.applicationInfo.uid != uid) {
                Log.w("package uid: " + packageInfo.applicationInfo.uid +
                                " does not match caller's uid: " + uid);
                packageInfo = null;
            }
            return packageInfo;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends the purchase state to the package's own receiver; if Util.findReceiverName yields
     * null, nothing is broadcast and false is returned. The shown callers ignore the result.
     */
    private boolean sendPurchaseStateChanged(String packageName, String signedData, String signature) {
        Intent intent = new Intent("com.market.market11.billing.PURCHASE_STATE_CHANGED");
        intent = Util.findReceiverName(this, packageName, intent);
        if (intent != null) {
            intent.putExtra("inapp_signed_data", signedData);
            intent.putExtra("inapp_signature", signature);
            sendBroadcast(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Static so the async requests, which hold only a Context, can report results; the code
     * travels as its ordinal under response_code.
     */
    static boolean sendResponseCode(Context context, String packageName, long requestId,
            ResponseCode code) {
        Intent intent = new Intent("com.market.market11.billing.RESPONSE_CODE");
        intent = Util.findReceiverName(context, packageName, intent);
        if (intent != null) {
            intent.putExtra("request_id", requestId);
            intent.putExtra("response_code", code.ordinal());
            context.sendBroadcast(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows one notification per index up to the count in the response. Every notification opens
     * the package's launch intent carrying the same signed data and signature, and contentTitle is
     * passed both as the title and as a later text argument.
     */
    private void showStatusBarNotifications(Context context, String packageName,
            InAppPurchaseInformationResponse response) {
        int numNotifications = response.getNumStatusBarNotifications();
        String signedData = response.getSignedData();
        String signature = response.getSignature();
        for (int i = 0; i < numNotifications; i++) {
            String tickerText = response.getTickerText(i);
            String contentTitle = response.getContentTitle(i);
            String contentText = response.getContentText(i);
            PackageManager pm = mPackageManager;
            Intent marketIntent = pm.getLaunchIntentForPackage(packageName);
            marketIntent.putExtra("inapp_signed_data", signedData);
            marketIntent.putExtra("inapp_signature", signature);
            VendingNotificationManager nm = ServiceLocator.getVendingNotificationManager();
            nm.showNotification(context, marketIntent, contentTitle, tickerText, contentTitle,
                    contentText, android.R.drawable.stat_sys_warning);
        }
    }

    /**
     * Adds a request id to the inherited acknowledgement request so that its outcome can be
     * reported by a RESPONSE_CODE broadcast.
     */
    private class AsynchInAppAckNotifications extends AlarmService.AsynchAckNotifications {

        private final long mRequestId;

        public AsynchInAppAckNotifications(Context context, long requestId,
                String[] notifyIds, String packageName) {
            super(context, notifyIds, packageName);
            mRequestId = requestId;
        }

        @Override
        public void doRequest(RequestManager requestManager)
                throws ApiException, IOException {
            // When InAppRequestDatabase refuses the package, RESULT_ERROR is sent and no server
            // request is made.
            if (!InAppRequestDatabase.isRequestAllowed(mContext, mPackageName)) {
                MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                        ResponseCode.RESULT_ERROR);
                return;
            }
            super.doRequest(requestManager);
            // Reached only if super.doRequest returns normally; a thrown exception skips this OK
            // broadcast.
            MarketBillingService.sendResponseCode(mContext, mPackageName,
                    mRequestId, ResponseCode.RESULT_OK);
        }

        @Override
        public void onException(Throwable e) {
            // Reports RESULT_ERROR under the same request id that the binder call returned.
            Log.w("Server error on InAppAckNotificationsRequest: " + e);
            MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                    ResponseCode.RESULT_ERROR);
        }
    }

    /**
     * Holds the binder call's arguments until the runner executes the restore.
     */
    private class AsynchRestoreTransactions implements AsynchRequestRunner.ManagedAsynchRequest {

        private final Context mContext;
        private final long mRequestId;
        private final long mNonce;
        private final String mPackageName;

        public AsynchRestoreTransactions(Context context, long requestId, long nonce,
                String packageName) {
            mContext = context;
            mRequestId = requestId;
            mNonce = nonce;
            mPackageName = packageName;
        }

        @Override
        public void doRequest(RequestManager requestManager)
                throws ApiException, IOException {
            if (!InAppRequestDatabase.isRequestAllowed(mContext, mPackageName)) {
                MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                        ResponseCode.RESULT_ERROR);
                return;
            }
            try {
                // Uses the enclosing service's PackageManager with GET_SIGNATURES so the first
                // signing certificate can be hashed and sent with the version code to identify the
                // client build.
                PackageManager pm = getPackageManager();
                int flags = PackageManager.GET_SIGNATURES;
                PackageInfo packageInfo = pm.getPackageInfo(mPackageName, flags);
                InAppRestoreTransactionsRequest request = new InAppRestoreTransactionsRequest();
                byte[] bytes = packageInfo.signatures[0].toByteArray();
                byte[] signatureHash = Md5Util.secureHashBytes(bytes);
                request.setPackageParams(mPackageName, packageInfo.versionCode, signatureHash);
                request.setNonce(mNonce);
                InAppPurchaseService service = new InAppPurchaseService(requestManager);
                service.queueRequest(request);
                // queueRequest only queues; doRequests sends the queue, and only after it returns
                // can the response be read from the service.
                requestManager.doRequests();
                InAppRestoreTransactionsResponse response =
                        service.getInAppRestoreTransactionsResponse();
                // The purchase state broadcast goes out before the OK code, so a client sees the
                // data before the code for that request.
                MarketBillingService.this.sendPurchaseStateChanged(mPackageName,
                        response.getSignedData(), response.getSignature());
                MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                        ResponseCode.RESULT_OK);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package can no longer be found, the problem is only logged and no
                // response code is broadcast for this request id.
                Log.e("Package name not found: " + mPackageName);
            }
        }

        @Override
        public void onException(Throwable e) {
            Log.w("Server error on InAppRestoreTransactionsRequest: " + e);
            MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                    ResponseCode.RESULT_ERROR);
        }

    }

    /**
     * Broadcasts a single notification id to the package's receiver, returning false and sending
     * nothing if no receiver intent is found.
     */
    static boolean sendNotify(Context context, String packageName, String notifyId) {
        Intent intent = new Intent("com.market.market11.billing.IN_APP_NOTIFY");
        intent = Util.findReceiverName(context, packageName, intent);
        if (intent != null) {
            intent.putExtra("notification_id", notifyId);
            context.sendBroadcast(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds the binder arguments, including the unsplit comma-separated notification ids, until
     * the runner executes the request.
     */
    private class AsynchPurchaseInformation implements AsynchRequestRunner.ManagedAsynchRequest {
        private final Context mContext;
        private final long mRequestId;
        private final long mNonce;
        private final String mNotifications;
        private final String mPackageName;

        public AsynchPurchaseInformation(Context context, long requestId, long nonce,
                String notifications, String packageName) {
            mContext = context;
            mRequestId = requestId;
            mNonce = nonce;
            mNotifications = notifications;
            mPackageName = packageName;
        }

        @Override
        public void doRequest(RequestManager requestManager)
                throws ApiException, IOException {
            if (!InAppRequestDatabase.isRequestAllowed(mContext, mPackageName)) {
                MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                        ResponseCode.RESULT_ERROR);
                return;
            }
            try {
                PackageManager pm = getPackageManager();
                int flags = PackageManager.GET_SIGNATURES;
                PackageInfo packageInfo = pm.getPackageInfo(mPackageName, flags);
                InAppPurchaseInformationRequest request = new InAppPurchaseInformationRequest();
                byte[] bytes = packageInfo.signatures[0].toByteArray();
                byte[] signatureHash = Md5Util.secureHashBytes(bytes);
                request.setPackageParams(mPackageName, packageInfo.versionCode, signatureHash);
                request.setNonce(mNonce);
                // For example, "n1,n2,n3" adds three notification ids to the request in that
                // order.
                String[] notifications = mNotifications.split(",");
                for (int i = 0; i < notifications.length; i++) {
                    request.addNotificationId(notifications[i]);
                }
                InAppPurchaseService service = new InAppPurchaseService(requestManager);
                service.queueRequest(request);
                requestManager.doRequests();
                InAppPurchaseInformationResponse response =
                        service.getInAppPurchaseInformationResponse();
                // Order of effects: purchase state broadcast, then RESULT_OK, then status bar
                // notifications from the same response.
                MarketBillingService.this.sendPurchaseStateChanged(mPackageName,
                        response.getSignedData(), response.getSignature());
                MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                        ResponseCode.RESULT_OK);
                MarketBillingService.this.showStatusBarNotifications(MarketBillingService.this,
                        mPackageName, response);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Package name not found: " + mPackageName);
            }
        }

        @Override
        public void onException(Throwable e) {
            Log.w("Server error on InAppPurchaseInformationRequest: " + e);
            MarketBillingService.sendResponseCode(mContext, mPackageName, mRequestId,
                    ResponseCode.RESULT_ERROR);
        }

    }

}
