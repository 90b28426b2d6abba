package com.market.market11;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.market.market11.controller.DialogAccessor;

/**
 * Message dialogs whose title, message and buttons can change each time they are shown.
 */
public class AlertUtil {

    /**
     * A registered dialog with a mutable title, message and button labels. A null label hides
     * its button. The texts are kept across activity recreation.
     */
    public static class MutableDialogAccessor implements DialogAccessor {

        private final Context mContext;
        private final DialogInterface.OnClickListener mPositiveListener;
        private final DialogInterface.OnClickListener mNegativeListener;
        private final DialogInterface.OnCancelListener mCancelListener;
        /**
         * Null until displayTitleMessageDialog or restoreState sets it; prepare() copies all four
         * texts into the dialog.
         */
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveLabel;
        private CharSequence mNegativeLabel;

        /**
         * Package-private; instances come from registerMutableDialogAccessor, which also registers
         * them with the activity.
         */
        MutableDialogAccessor(Context context, DialogInterface.OnClickListener positive,
                DialogInterface.OnClickListener negative, DialogInterface.OnCancelListener cancel) {
            mContext = context;
            mPositiveListener = positive;
            mNegativeListener = negative;
            mCancelListener = cancel;
        }

        /**
         * The listeners are fixed here; prepare() passes the same ones again with each new label.
         */
        public Dialog create() {
            // The placeholders make the builder create the message view and both buttons, which
            // prepare() then fills or hides.
            return new AlertDialog.Builder(mContext)
                    .setTitle(" ")
                    .setMessage(" ")
                    .setPositiveButton(" ", mPositiveListener)
                    .setNegativeButton(" ", mNegativeListener)
                    .setOnCancelListener(mCancelListener)
                    .create();
        }

        /**
         * The dialog's texts are replaced with the ones set last, so a reused dialog shows no
         * earlier texts.
         */
        public void prepare(Dialog dialog) {
            AlertDialog alert = (AlertDialog) dialog;
            alert.setTitle(mTitle);
            alert.setMessage(mMessage);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveLabel, mPositiveListener);
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeLabel, mNegativeListener);
            // A dialog that was shown before has its button views already; they are updated too.
            showButton(alert.getButton(DialogInterface.BUTTON_POSITIVE), mPositiveLabel);
            showButton(alert.getButton(DialogInterface.BUTTON_NEGATIVE), mNegativeLabel);
        }

        /**
         * getButton gives null while the dialog's views do not exist yet; the setButton calls in
         * prepare() cover that case.
         */
        private static void showButton(Button button, CharSequence label) {
            if (button != null) {
                button.setText(label);
                button.setVisibility(label == null ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * The keys carry the dialog id, so several accessors can share one bundle; restoreState
         * must read the same keys.
         */
        public void saveState(Bundle bundle, int id) {
            bundle.putCharSequence("alert_title_" + id, mTitle);
            bundle.putCharSequence("alert_message_" + id, mMessage);
            bundle.putCharSequence("alert_positive_" + id, mPositiveLabel);
            bundle.putCharSequence("alert_negative_" + id, mNegativeLabel);
        }

        /**
         * A key missing from the bundle gives null, so that text is empty and a missing label
         * hides its button.
         */
        public void restoreState(Bundle bundle, int id) {
            mTitle = bundle.getCharSequence("alert_title_" + id);
            mMessage = bundle.getCharSequence("alert_message_" + id);
            mPositiveLabel = bundle.getCharSequence("alert_positive_" + id);
            mNegativeLabel = bundle.getCharSequence("alert_negative_" + id);
        }
    }

    /**
     * Registers a plain message dialog with the activity.
     */
    public static MutableDialogAccessor registerMutableDialogAccessor(BaseActivity activity) {
        return registerMutableDialogAccessor(activity, null, null, null);
    }

    /**
     * Registers a message dialog whose buttons call the given listeners; any may be null.
     */
    public static MutableDialogAccessor registerMutableDialogAccessor(BaseActivity activity,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
            DialogInterface.OnCancelListener cancel) {
        MutableDialogAccessor accessor = new MutableDialogAccessor(activity, positive, negative,
                cancel);
        activity.registerDialog(accessor);
        return accessor;
    }

    /**
     * Shows the dialog with the title and message and a single OK button.
     */
    public static void displayTitleMessageDialog(BaseActivity activity,
            MutableDialogAccessor accessor, CharSequence title, CharSequence message) {
        // The null negative label leaves a single button.
        displayTitleMessageDialog(activity, accessor, title, message,
                activity.getString(android.R.string.ok), null);
    }

    /**
     * Shows the dialog with the title, message and button labels; a null label hides its button.
     */
    public static void displayTitleMessageDialog(BaseActivity activity,
            MutableDialogAccessor accessor, CharSequence title, CharSequence message,
            CharSequence positiveLabel, CharSequence negativeLabel) {
        // The texts are set before displayDialog, so the dialog shows these and not the previous
        // ones.
        accessor.mTitle = title;
        accessor.mMessage = message;
        accessor.mPositiveLabel = positiveLabel;
        accessor.mNegativeLabel = negativeLabel;
        activity.displayDialog(accessor);
    }

    /**
     * The message that tells the user an app was removed from the device.
     */
    public static String getAssetRemovedMessage(Context context, String assetName,
            boolean isConsideredMalicious) {
        // The asset name fills the chosen string's format argument.
        return context.getString(isConsideredMalicious ? R.string.asset_removed_malicious_message
                : R.string.asset_removed_message, assetName);
    }
}
