/*
 * Handles an updates-available broadcast by logging it and asking the CheckinUpdater obtained for
 * the receiving context to check for updates.
 */
package com.market.market11;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.market.market11.util.Log;

/**
 * Receives a notification of updates available.
 */
public class UpdatesAvailableReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("Received updates available notification");

        CheckinUpdater.get(context).checkForUpdates();
    }
}
