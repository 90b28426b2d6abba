package com.market.market11.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the server's notice of an in-app purchase and tells the application that made it,
 * which then asks for the purchase information.
 */
public class InAppNotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts whose "from" extra is exactly "google.com" are passed on. Any other
        // broadcast is dropped without a log.
        if ("google.com".equals(intent.getStringExtra("from"))) {
            MarketBillingService.sendNotify(context, intent.getStringExtra("asset_package"),
                    intent.getStringExtra("notification_id"));
        }
    }
}
