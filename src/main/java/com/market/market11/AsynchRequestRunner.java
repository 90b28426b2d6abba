/*
 * Runs requests one at a time on a single background-priority worker thread, giving each up to
 * five attempts with growing waits between them. A request's doRequest gets the shared
 * RequestManager, which is reset after every attempt. Its onException receives the last failure
 * once the attempts run out or a fatal error stops them. An auth failure invalidates both auth
 * tokens before the next attempt.
 */
package com.market.market11;

import android.os.SystemClock;

import com.market.market11.api.ApiException;
import com.market.market11.api.AuthFailureException;
import com.market.market11.api.FatalCommunicationException;
import com.market.market11.api.RequestManager;
import com.market.market11.util.Log;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsynchRequestRunner {

    private final Executor executor;
    private final RequestManager mRequestManager;

    public AsynchRequestRunner(RequestManager requestManager) {
        executor = Executors.newSingleThreadExecutor(new VendingThreadFactory());
        mRequestManager = requestManager;
    }

    /**
     * doRequest may run up to five times per runRequest call; onException runs at most once, and
     * only after the final attempt has failed.
     */
    public interface ManagedAsynchRequest {
        void doRequest(RequestManager requestManager) throws ApiException, IOException;
        void onException(Throwable t);
    }

    /**
     * Wait times between the attempts of an async request.
     */
    private static final int[] RETRY_PERIODS_MS = {500, 1000, 2000, 5000};

    public void runRequest(final ManagedAsynchRequest request) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                Exception requestException = null;
                // i goes from 0 to 4, so there are five attempts, separated by waits of 500, 1000,
                // 2000 and 5000 ms, with no wait after the last one.
                for (int i = 0; i <= RETRY_PERIODS_MS.length; i++) {
                    try {
                        request.doRequest(mRequestManager);
                        return;
                    } catch (AuthFailureException afe) {
                        Log.e("Got auth failure from server -> invalidating auth tokens.");
                        VendingApplication app = VendingApplication.getVendingApplication();
                        // These calls block the worker thread; the attempt still counts as failed,
                        // and the loop retries after the usual wait.
                        app.invalidateAuthTokenBlocking(BaseActivity.AuthService.ANDROID);
                        app.invalidateAuthTokenBlocking(BaseActivity.AuthService.ANDROID_SECURE);
                        requestException = afe;
                    } catch (FatalCommunicationException e) {
                        Log.e("Fatal error from server: " + e.getMessage());
                        requestException = e;
                        // Stops retrying at once; finally still resets the manager, and the wait
                        // below is skipped.
                        break;
                    } catch (ApiException ae) {
                        Log.e("Got ApiException from async request: " + ae.getMessage());
                        requestException = ae;
                    } catch (IOException e) {
                        Log.e("Got IOException from async request: " + e.getMessage());
                        requestException = e;
                    } finally {
                        if (mRequestManager != null) {
                            // Also runs on success, because finally executes before the return
                            // takes effect.
                            mRequestManager.reset();
                        }
                    }
                    // Wait before the next attempt
                    if (i != RETRY_PERIODS_MS.length) {
                        SystemClock.sleep(RETRY_PERIODS_MS[i]);
                    }
                }

                if (requestException != null) {
                    request.onException(requestException);
                }
            }
        });
    }

    private static class VendingThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            return new VendingFactoryThread(r);
        }

        private static class VendingFactoryThread extends Thread {

            public VendingFactoryThread(Runnable r) {
                super(r);
            }

            @Override
            public void run() {
                // Set on the pool thread itself, just before the queued work runs.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                super.run();
            }
        }
    }
}
