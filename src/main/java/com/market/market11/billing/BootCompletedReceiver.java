package com.market.market11.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.market.market11.util.AlarmService;

/**
 * This class is notified when the device is booted, and it starts
 * the {@link AlarmService} with the restart alarm action.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sends the restart action to AlarmService on every boot.
        Intent alarmIntent = new Intent("com.market.market11.billing.RESTART_ALARM");
        alarmIntent.setClass(context, AlarmService.class);
        context.startService(alarmIntent);
    }
}
