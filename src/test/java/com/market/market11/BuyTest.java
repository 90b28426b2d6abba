/*
 * Buys the paid app "units" through its details screen, buy page, payment dialogs and instrument
 * screens, asserting on the writes that mServer records and on the local asset state. openBuyPage,
 * pickPayment, returnTo and fillCard are the shared steps. buyAndInstall calls
 * mServer.setPurchasesPaid(true) before anything else, and the two tests that use it expect
 * delivery and a refund. The two tests that do not call it expect their card, carrier and order
 * requests to be declined.
 */
package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.market.market11.billing.GermanDirectDebitActivity;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Collections;

/**
 * Buying a paid app from its details screen: declined while the store answers unpaid; once a
 * test lets it be paid, the order goes through and the app is delivered and installed, and
 * uninstalling it within its refund time refunds it. While unpaid, the buy page offers each
 * payment method and declines new cards and orders.
 */
public class BuyTest extends MarketTestCase {

    /** Opens the paid app's buy page from its details screen. */
    private Activity openBuyPage() throws Exception {
        startApp();
        Activity details = MarketHost.openDetails("units", "Unit Converter");
        // The positive button is pressed twice, with a settle after each press; after the second,
        // follow yields the buy page.
        details.findViewById(R.id.positive_button).performClick();
        MarketHost.settle(details);
        details.findViewById(R.id.positive_button).performClick();
        MarketHost.settle(details);
        Activity page = MarketHost.follow(details);
        MarketHost.settle(page);
        return page;
    }

    /** The user picks a payment method on the buy page. */
    private static void pickPayment(Activity page, String label) {
        page.findViewById(R.id.selectpayment_button).performClick();
        // Relies on the payment button having opened the method chooser as the newest dialog.
        AlertDialog methods = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = methods.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Selects every row whose item equals the label exactly. If none matches, nothing is
            // selected, yet the positive button is still pressed.
            if (label.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        methods.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MarketHost.settle(page);
    }

    /** The screen that the page opened for a result is done; the page gets its result. */
    private static void returnTo(Activity page, IntentForResult request, Activity screen) {
        // The order matters: settle the screen so its result is set, pass it to the page with the
        // original request intent, then settle the page so it acts on it.
        MarketHost.settle(screen);
        shadowOf(page).receiveResult(request.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        MarketHost.settle(page);
    }

    /** The user fills the card form; the address form has a field after each label. */
    private static void fillCard(Activity card, String number) {
        String[][] fields = {{"Address line 1", "1 Main St"}, {"City", "Springfield"},
                {"State / Province", "CA"}, {"Postal code", "94000"}};
        ViewGroup address = card.findViewById(R.id.billing_address);
        // Stops one short of the end, because each label needs a following child to take its
        // value.
        for (int i = 0; i + 1 < address.getChildCount(); i++) {
            for (String[] field : fields) {
                if (field[0].equals(String.valueOf(((TextView) address.getChildAt(i)).getText()))) {
                    ((TextView) address.getChildAt(i + 1)).setText(field[1]);
                }
            }
        }
        // Parallel arrays: each id gets the value at the same index.
        int[] ids = {R.id.credit_card_number, R.id.expiration_date_first,
                R.id.expiration_date_second, R.id.credit_card_cvc, R.id.person_name,
                R.id.phone_number};
        String[] values = {number, "30", "12", "123", "Ann User", "5550100"};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) card.findViewById(ids[i])).setText(values[i]);
        }
    }

    @Test
    public void unpaidBuyPageShowsTheCartAndDeclinesANewCardAndTheOrder() throws Exception {
        Activity page = openBuyPage();
        assertTrue(MarketHost.texts(page).toString(), MarketHost.texts(page).contains("$0.99"));

        pickPayment(page, page.getString(R.string.pay_via_credit_card));
        final Activity card = MarketHost.follow(page);
        // The form is there once the billing countries have come.
        MarketHost.waitFor(() -> MarketHost.texts(card).contains("United States"),
                MarketHost.PATIENCE_MS);
        // This number is rejected on the form itself, with the invalid-number error on the number
        // field.
        fillCard(card, "4111111111111112");
        card.findViewById(R.id.save_instrument_button).performClick();
        MarketHost.settle(card);
        assertEquals(card.getString(R.string.invalid_cc_number),
                ((TextView) card.findViewById(R.id.credit_card_number)).getError().toString());
        // Differs only in its last digit and passes the form, so the save reaches the server as
        // new_instrument:card; the server declines it, and the error dialog shows.
        fillCard(card, "4111111111111111");
        card.findViewById(R.id.save_instrument_button).performClick();
        MarketHost.settle(card);
        assertTrue(mServer.getWrites().toString(), mServer.getWrites().contains("new_instrument:card"));
        assertTrue(MarketHost.textsOf(ShadowDialog.getLatestDialog()).contains(
                card.getString(R.string.purchase_error_message)));

        pickPayment(page, page.getString(R.string.pay_via_eft));
        // Choosing direct debit opens GermanDirectDebitActivity.
        assertEquals(GermanDirectDebitActivity.class, MarketHost.follow(page).getClass());

        // The order is sent as purchase_order:units, but because it is declined, no local asset
        // exists afterwards.
        page.findViewById(R.id.buy_button).performClick();
        MarketHost.settle(page);
        assertTrue(mServer.getWrites().contains("purchase_order:units"));
        assertEquals(null, LocalAsset.getById("units"));
    }

    @Test
    public void carrierBillingOpensItsTermsAndPasswordAndTheOrderIsDeclined() throws Exception {
        // The SIM is given before the buy page opens, and the carrier billing label is then picked
        // from the methods.
        MarketHost.giveSim("310260");
        Activity page = openBuyPage();
        String carrier = page.getString(R.string.pay_via_mobile_carrier_billing,
                "Example Mobile picks");

        // The carrier's terms with the subscriber's address: accepting saves the carrier account.
        pickPayment(page, carrier);
        // Peeking leaves the request in place, and its intent is needed later by returnTo.
        IntentForResult terms = shadowOf(page).peekNextStartedActivityForResult();
        Activity termsScreen = MarketHost.follow(page);
        assertTrue(String.join("\n", MarketHost.textsOf(ShadowDialog.getLatestDialog()))
                .contains("1 Main St"));
        // The user edits the address; the edit stays when the screen comes back.
        ShadowDialog.getLatestDialog().findViewById(R.id.carrier_edit_button).performClick();
        Intent edit = shadowOf(termsScreen).getNextStartedActivityForResult().intent;
        // Returns an edited address line as the edit screen's result, copying the request intent
        // and adding the new line.
        shadowOf(termsScreen).receiveResult(edit, Activity.RESULT_OK,
                new Intent(edit).putExtra("billing_address_line1", "2 Oak Ave"));
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Stop, restart and start bring the terms screen back, to check that the edited line
        // survives.
        instrumentation.callActivityOnStop(termsScreen);
        instrumentation.callActivityOnRestart(termsScreen);
        instrumentation.callActivityOnStart(termsScreen);
        MarketHost.settle(termsScreen);
        assertTrue(String.join("\n", MarketHost.textsOf(ShadowDialog.getLatestDialog()))
                .contains("2 Oak Ave"));
        ShadowDialog.getLatestDialog().findViewById(R.id.carrier_tos_accept).performClick();
        // Accepting hands the terms result back to the page, and the server then records
        // new_instrument:carrier.
        returnTo(page, terms, termsScreen);
        assertTrue(mServer.getWrites().contains("new_instrument:carrier"));

        // Buying with it asks for the carrier's password; the order is declined.
        pickPayment(page, carrier);
        page.findViewById(R.id.buy_button).performClick();
        MarketHost.settle(page);
        // Buying with the carrier opens a password screen for a result, which the page receives
        // after the PIN is entered.
        IntentForResult password = shadowOf(page).peekNextStartedActivityForResult();
        Activity passwordScreen = MarketHost.follow(page);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(MarketHost.textsOf(prompt).contains("Carrier PIN"));
        ((TextView) prompt.findViewById(R.id.password_text)).setText("1234");
        prompt.findViewById(R.id.buy_button).performClick();
        returnTo(page, password, passwordScreen);
        // The order still reaches the server, and the page shows the generic purchase error.
        assertTrue(mServer.getWrites().contains("purchase_order:units"));
        assertTrue(MarketHost.textsOf(ShadowDialog.getLatestDialog()).contains(
                page.getString(R.string.generic_purchase_error_message)));
    }

    /** With paying allowed, the user buys the paid app; the device installs what is delivered. */
    private void buyAndInstall() throws Exception {
        // Must come before the page opens, so that the order placed below is accepted.
        mServer.setPurchasesPaid(true);
        Activity page = openBuyPage();

        page.findViewById(R.id.buy_button).performClick();
        // Each poll runs the device's alarms and services and then installs the committed
        // sessions, until an install succeeds or PATIENCE_MS passes. Checked exceptions are
        // rethrown as AssertionError, because the lambda cannot throw them.
        assertTrue(MarketHost.waitFor(() -> {
            try {
                // The server asks the app to poll; the device fires the alarm.
                MarketHost.runAlarmsAndServices();
                return MarketHost.installCommittedSessions(mServer);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, MarketHost.PATIENCE_MS));
        MarketHost.settle(page);
    }

    @Test
    public void paidPurchaseIsDeliveredAndInstalled() throws Exception {
        buyAndInstall();

        assertTrue(mServer.getWrites().contains("purchase_order:units"));
        // The delivered package has been installed, and the local asset records it as INSTALLED.
        assertEquals(LocalAssetInfo.AssetState.INSTALLED, LocalAsset.getById("units").getState());
    }

    @Test
    public void uninstallWithinTheRefundTimeIsRefunded() throws Exception {
        buyAndInstall();
        Activity details = MarketHost.openDetails("units", "Unit Converter");
        // The negative button starts the uninstall, and the dialog's positive button confirms it.
        details.findViewById(R.id.negative_button).performClick();
        MarketHost.settle(details);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity uninstall = MarketHost.follow(details);
        // Completes pending uninstalls on every poll until the uninstall screen shows its status.
        assertTrue(MarketHost.waitFor(() -> {
            MarketHost.completeUninstalls();
            return uninstall.findViewById(R.id.uninstallStatusLayout).isShown();
        }, MarketHost.PATIENCE_MS));

        // Exactly one refund write is required, so a repeated refund fails the test.
        assertEquals(1, Collections.frequency(mServer.getWrites(), "refund:units"));
        assertTrue(uninstall.getPackageManager().getInstalledPackages(0).stream()
                .noneMatch(p -> p.packageName.equals("com.example.units")));
        Activity again = MarketHost.openDetails("units", "Unit Converter");
        // The price shows again, so after the refund the app is no longer owned.
        assertTrue(MarketHost.texts(again).contains("$0.99"));
    }
}
