package com.market.market11;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.common.ParentalControl;
import com.market.market11.controller.DialogAccessor;

/**
 * A ChainAction that asynchronously (and optionally, concurrently) checks if
 * the parental controls are enabled on the device.  If they are, a dialog is
 * shown and no more ActionChains are executed.  If they are not, it allows
 * ActionChains to continue.
 * <p>
 * Once a check finds parental controls disabled, the result is cached and
 * future calls go straight to the next action.
 */
public class ParentalControlChecker implements ChainAction {

    /**
     * Static, so once a check finds controls off, later checkers in this process skip the check.
     */
    private static boolean sAlreadyChecked = false;
    private ChainAction mNextAction;
    private BaseActivity mBaseActivity;

    public void runAction(BaseActivity callingActivity) {
        // Any later chain in this process skips straight to the next action.
        if (sAlreadyChecked) {
            // PC has already been checked and the user could use the device.
            runNextAction(callingActivity);
        } else {
            mBaseActivity = callingActivity;
            // If there's no prior check, or the last check found PC enabled,
            // wait for the result of this check.
            if (shouldWaitForCheck(mBaseActivity)) {
                // Display indeterminate progress if waiting for the check
                mBaseActivity.showIndeterminateProgress(null);
                // Foreground check: the chain waits, and PcResultHandler continues it only if
                // controls are off.
                new CheckerThread(true).start();
            } else {
                // Check in the background and continue right away.
                new CheckerThread(false).start();
                // Background check: the chain continues now; if controls turn out on, the dialog
                // still appears later.
                runNextAction(mBaseActivity);
            }
        }
    }

    public void setNext(ChainAction action) {
        mNextAction = action;
    }

    private void runNextAction(BaseActivity callingActivity) {
        if (mNextAction != null) {
            mNextAction.runAction(callingActivity);
        }
    }

    /**
     * Returns true if there is no past PC check, or the last check found
     * parental controls enabled.
     */
    private boolean shouldWaitForCheck(Context context) {
        // Zero or negative last check time means there has never been a check.
        return ParentalControl.getLastCheckTimeMillis(context) <= 0
                || ParentalControl.getLastCheckState(context);

    }

    private class CheckerThread extends Thread {
        private boolean mForeground;

        public CheckerThread(boolean foreground) {
            super("ParentalControlChecker");
            mForeground = foreground;
        }

        @Override
        public void run() {
            boolean enabled = ParentalControl.isEnabled(mBaseActivity,
                    "vending");
            Uri landingPage = ParentalControl.getLandingPage(
                    mBaseActivity, "vending");
            // Posted back to the activity so the dialog and chain run on its thread.
            mBaseActivity.postRunnable(
                    new PcResultHandler(enabled, landingPage, mForeground));
        }
    }

    class PcResultHandler implements Runnable {
        private boolean mEnabled;
        private Uri mLandingPage;
        private boolean mForeground;

        public PcResultHandler(boolean enabled, Uri landingPage, boolean foreground) {
            mEnabled = enabled;
            mLandingPage = landingPage;
            mForeground = foreground;
        }

        @Override
        public void run() {
            if (mForeground) {
                mBaseActivity.hideIndeterminateProgress(null);
            }
            if (mEnabled) {
                mBaseActivity.displayNonPersistedDialog(new PcAlertAccessor(mLandingPage));
            } else {
                sAlreadyChecked = true;
                if (mForeground) {
                    // A background check already ran the next action, so it must not run it again.
                    runNextAction(mBaseActivity);
                }
            }
        }
    }

    class PcAlertAccessor implements DialogAccessor {
        private Uri mParentalControlLandingPage;

        public PcAlertAccessor(Uri parentalControlLandingPage) {
            mParentalControlLandingPage = parentalControlLandingPage;
        }

        @Override
        public Dialog create() {
            Context context = mBaseActivity.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String continueLabel = null;
            // Without a landing page the label is null, so the continue button is not shown.
            if (mParentalControlLandingPage != null) {
                continueLabel = context.getString(2131099763);
            }
            return builder.setTitle(context.getString(2131099761))
                    .setMessage(context.getString(2131099762))
                    .setCancelable(false)
                    .setPositiveButton(2131099691,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mBaseActivity.finish();
                                }
                            })
                    .setNegativeButton(continueLabel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            mParentalControlLandingPage);
                                    // This header allows the other app to
                                    // coordinate back button navigation.
                                    intent.putExtra("com.android.browser.application_id",
                                            mBaseActivity.getContext().getPackageName());
                                    mBaseActivity.getContext().startActivity(intent);
                                    // The activity is finished after the landing page opens, so
                                    // the user does not fall back here.
                                    mBaseActivity.finish();
                                }
                            })
                    .create();
        }

        @Override
        public void prepare(Dialog dialog) {
        }

        @Override
        public void saveState(Bundle wut, int dialogId) {
        }

        @Override
        public void restoreState(Bundle wut, int dialogId) {
        }
    }
}
