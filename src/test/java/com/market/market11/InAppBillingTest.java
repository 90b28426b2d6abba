/*
 * Installs a second app whose receiver hears three billing actions, binds the billing service in
 * process and calls it with that app's uid. A first purchase while unpaid is declined; after the
 * server is set to paid, a second one succeeds. Alarms and services then run until an
 * IN_APP_NOTIFY arrives, and its notification id fetches the purchase information. Restoring
 * transactions with a new nonce brings a fresh PURCHASE_STATE_CHANGED. Responses are matched by
 * their request id.
 */
package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.market.market11.billing.IMarketBillingService;
import com.market.market11.billing.InAppBuyPageActivity;
import com.market.market11.billing.MarketBillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-app billing for another app on the device: it checks support, buys an item (declined while
 * unpaid), hears of the purchase, gets the purchase information and restores its transactions.
 */
public class InAppBillingTest extends MarketTestCase {

    private static final String BILLING = "com.market.market11.billing.";
    private static final String PACKAGE = "com.example.sudoku";

    /** The calling app's receiver: what it heard from the store. */
    public static class CallingAppReceiver extends BroadcastReceiver {
        /**
         * Copy-on-write, so find can iterate the list while a delivery adds an intent, without a
         * ConcurrentModificationException.
         */
        final List<Intent> mReceived = new CopyOnWriteArrayList<Intent>();

        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent);
        }
    }

    private final CallingAppReceiver mReceiver = new CallingAppReceiver();

    /** The first broadcast of the action, with the extra's value if given, once it comes. */
    private Intent heard(String action, String extra, Object value) {
        // Polls until a match appears or PATIENCE_MS passes, then searches once more, so a timeout
        // yields null rather than an exception.
        MarketHost.waitFor(() -> find(action, extra, value) != null, MarketHost.PATIENCE_MS);
        return find(action, extra, value);
    }

    private Intent find(String action, String extra, Object value) {
        for (Intent intent : mReceiver.mReceived) {
            // Actions are compared with the BILLING prefix added. When extra is null, value is
            // never read and any intent of the action matches. For example, heard("RESPONSE_CODE",
            // "request_id", declined) matches only the response whose request_id equals that boxed
            // long.
            if (intent.getAction().equals(BILLING + action) && (extra == null
                    || value.equals(intent.getExtras().get(extra)))) {
                return intent;
            }
        }
        return null;
    }

    /** The calling app sends the buy intent; the user taps Buy on the page that opens. */
    private static long buy(PendingIntent buyIntent) throws Exception {
        Intent intent = shadowOf(buyIntent).getSavedIntent();
        Activity page = MarketHost.start(InAppBuyPageActivity.class, intent);
        MarketHost.settle(page);
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_button).performClick();
        MarketHost.settle(page);
        if (!page.isFinishing()) {
            // The order is declined: the user leaves the page from the message.
            ((AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            MarketHost.settle(page);
        }
        // The id is read from the intent the page was started with, or -1 when it is absent, so
        // the caller can match it against the RESPONSE_CODE broadcast.
        return intent.getLongExtra("request_id", -1);
    }

    @Test
    public void anAppBuysAnItemAndGetsItsPurchaseInformation() throws Exception {
        startApp();
        int uid = MarketHost.installApp(mServer, PACKAGE, mReceiver, BILLING + "RESPONSE_CODE",
                BILLING + "PURCHASE_STATE_CHANGED", BILLING + "IN_APP_NOTIFY");
        IMarketBillingService billing = (IMarketBillingService) Robolectric.buildService(
                MarketBillingService.class).create().get().onBind(new Intent())
                .queryLocalInterface("com.market.market11.billing.IMarketBillingService");
        // The service sees the installed app's uid as its caller; installApp published that uid
        // for PACKAGE to the package manager.
        ShadowBinder.setCallingUid(uid);
        assertEquals(0, billing.checkBillingSupported(PACKAGE));

        long declined = buy(billing.requestPurchase(PACKAGE, "hints"));
        assertTrue(heard("RESPONSE_CODE", "request_id", declined) != null);

        mServer.setPurchasesPaid(true);
        long bought = buy(billing.requestPurchase(PACKAGE, "hints"));
        assertEquals(0, heard("RESPONSE_CODE", "request_id", bought)
                .getIntExtra("response_code", -1));
        // Each poll fires the scheduled alarms and starts the services that were asked for, so the
        // notification from that background work can arrive.
        assertTrue(MarketHost.waitFor(() -> {
            try {
                MarketHost.runAlarmsAndServices();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return find("IN_APP_NOTIFY", null, null) != null;
        }, MarketHost.PATIENCE_MS));
        String notice = find("IN_APP_NOTIFY", null, null).getStringExtra("notification_id");
        billing.getPurchaseInformation(PACKAGE, 42, notice);
        Intent information = heard("PURCHASE_STATE_CHANGED", null, null);
        assertTrue(information.getStringExtra("inapp_signed_data").contains("\"productId\":\"hints\""));

        // Clearing makes the next heard return the restore's broadcast, not the earlier
        // PURCHASE_STATE_CHANGED for nonce 42.
        mReceiver.mReceived.clear();
        billing.restoreTransactions(PACKAGE, 43);
        assertTrue(heard("PURCHASE_STATE_CHANGED", null, null)
                .getStringExtra("inapp_signed_data").contains("\"nonce\":43"));
    }
}
