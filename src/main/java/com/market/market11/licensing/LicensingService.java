/*
 * Answers license checks from other apps over Binder. Each incoming checkLicense call is wrapped
 * in an AsynchLicenseChecker and handed to the shared AsynchRequestRunner, so the binder call
 * returns without waiting for the server. The checker confirms that the caller's uid owns the
 * named package. It then sends a CheckLicenseRequest with that package's version code and the
 * caller's nonce, and passes the response code, signed data and signature to the caller's
 * listener. Every outcome, including a missing package or a failed request, is reported through
 * the same verifyLicense callback.
 */
package com.market.market11.licensing;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.market.market11.AsynchRequestRunner;
import com.market.market11.ServiceLocator;
import com.market.market11.api.ApiException;
import com.market.market11.api.CheckLicenseService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.CheckLicenseRequest;
import com.market.market11.model.CheckLicenseResponse;
import com.market.market11.util.Log;

import java.io.IOException;

/**
 * Service used to respond to the licensing requests made by other applications on the
 * device.  Each request is checked against the server and the result is sent back to
 * the requesting application.
 */
public class LicensingService extends Service {

    private final ILicensingService.Stub mBinder =
            new ILicensingService.Stub() {
                @Override
                public void checkLicense(long nonce, String packageName,
                        ILicenseResultListener listener) throws RemoteException {
                    // getCallingUid is read here, on the binder thread while the incoming call is
                    // in progress. Read later on the runner's thread, it would no longer identify
                    // the caller, so the uid is captured into the checker now.
                    ServiceLocator.getAsynchRequestRunner().runRequest(
                            new AsynchLicenseChecker(nonce, packageName, listener, getCallingUid()));
                }
            };
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    private class AsynchLicenseChecker implements AsynchRequestRunner.ManagedAsynchRequest {

        private final long mNonce;
        private final String mPackageName;
        private final ILicenseResultListener mListener;
        private final int mCallingUid;

        public AsynchLicenseChecker(long nonce, String packageName,
                ILicenseResultListener listener, int callingUid) {
            mNonce = nonce;
            mPackageName = packageName;
            mListener = listener;
            mCallingUid = callingUid;
        }

        @Override
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            // The outer try catches RemoteException from every verifyLicense call below, including
            // the early return and the NameNotFoundException handler. A client process that has
            // gone away therefore only produces a log line.
            try {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(mPackageName, 0);
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    if (applicationInfo.uid != mCallingUid) {
                        // The caller is trying to check the license of another application.  That's not
                        // allowed; only applications are allowed to check their own licenses.
                        mListener.verifyLicense(259, null, null);
                        return;
                    }
                    CheckLicenseRequest request = new CheckLicenseRequest();
                    request.setPackageName(mPackageName);
                    request.setVersionCode(packageInfo.versionCode);
                    request.setNonce(mNonce);
                    CheckLicenseService service = new CheckLicenseService(requestManager);
                    service.queueCheckLicense(request);
                    // doRequests sends the queued request. ApiException and IOException thrown by
                    // it are not caught here and leave doRequest for the runner.
                    requestManager.doRequests();
                    CheckLicenseResponse response = service.getCheckLicenseResponse();
                    mListener.verifyLicense(response.getResponseCode(), response.getSignedData(),
                            response.getSignature());
                } catch (PackageManager.NameNotFoundException e) {
                    // The named package is not installed, so there is no uid to compare and code
                    // 258 is sent with no data.
                    mListener.verifyLicense(258, null, null);
                }
            } catch (RemoteException e) {
                Log.w("Failed to send license information to requesting app: " + e);
            }
        }

        @Override
        public void onException(Throwable e) {
            try {
                // Sends code 257 with no signed data or signature, the case the log line below
                // names ERROR_CONTACTING_SERVER.
                mListener.verifyLicense(257, null, null);
            } catch (RemoteException e1) {
                Log.w("Failed to tell requesting app about ERROR_CONTACTING_SERVER: " + e1);
            }
        }
        
    }
    
}
