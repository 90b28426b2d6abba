package com.market.market11.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that keeps the app alive with a {@link WorkService} while the
 * intent is handled on a background thread.
 */
public abstract class ServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Subclasses override this to return false and get a plain thread without a wakelock.
     */
    public boolean needWakeLock() {
        return true;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Mark C2DM broadcasts as handled.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // The result is set here on the receiver thread, because the work runs later on
            // another thread after onReceive has returned.
            setResultCode(Activity.RESULT_OK);
        }

        // Start the service to keep the app alive while we handle the intent.
        // Prevent the service from stopping until the intent is handled.
        final Intent serviceIntent = new Intent(context, WorkService.class);
        // The service keeps the process alive once onReceive returns; it is stopped only after
        // handleIntent finishes.
        context.startService(serviceIntent);
        Runnable task = new Runnable() {
            public void run() {
                handleIntent(context, intent);
                // If handleIntent throws, this line is skipped and the service keeps running.
                context.stopService(serviceIntent);
            }
        };

        // Background thread that handles the intent and then stops the service.
        Thread t = needWakeLock() ? new WakelockedThread(
                getClass().getSimpleName(), context, task) : new Thread(task);
        t.start();
    }

    /**
     * Runs on a background thread, not the main thread.
     */
    public abstract void handleIntent(Context context, Intent intent);
}
