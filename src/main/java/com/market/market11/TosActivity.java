package com.market.market11;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Log;
import com.market.market11.util.Util;
import com.market.market11.util.VendingPreferences;

public class TosActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The last version of the TOS which was displayed to the user. This value is set when the
     * version is read via GServices for display and has not been accepted yet.
     */
    private static String sDisplayedTosVersion = null;
    /** Flag for whether the current TOS has already been accepted. */
    private static boolean sAlreadyAccepted = false;

    private TosWebViewClient mTosWebViewClient;
    private BackupManager mBackupManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_activity);
        Button acceptButton = (Button) findViewById(R.id.accept);
        acceptButton.setOnClickListener(this);
        // Stays disabled until onPageFinished sees the expected URL, so the terms can only be
        // accepted after they load.
        acceptButton.setEnabled(false);
        ((Button) findViewById(R.id.decline)).setOnClickListener(this);
        WebView webView = (WebView) findViewById(R.id.tos_content);
        mTosWebViewClient = getTosWebViewClient(findViewById(R.id.content_container),
                findViewById(R.id.root_view), acceptButton);
        webView.setWebViewClient(mTosWebViewClient);
        webView.getSettings().setSupportZoom(false);
        clearChainActions();
        setAutoStartAction(new TosLoadAction());
        // True only on a fresh start, not when restoring from saved state.
        startSetupActionChain(savedInstanceState == null);

        mBackupManager = new BackupManager(getContext());
    }

    /**
     * Overrides {@link BaseActivity#startSetupActionChain} to request an Android auth token
     * if none is present, then retry the action chain.
     */
    @Override
    protected void startSetupActionChain(boolean initiate) {
        // Requests a token if one is missing, then retries the chain whether or not a token is
        // present.
        if (!haveAuthToken(AuthService.ANDROID)) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
        doRetry();
    }

    /**
     * This activity is part of the initial setup, so override
     * {@link BaseActivity#forwardIfNeededToTosActivity} to prevent an infinite recursion.
     *
     * @return False, in all cases.
     */
    @Override
    protected boolean forwardIfNeededToTosActivity() {
        return false;
    }
    
    @Override
    public void updateStateDependentUi(String asset, LocalAssetInfo.AssetState state) { }

    public static boolean isTosAccepted() {
        return isTosAccepted(false);
    }

    /**
     * Checks if the latest TOS has been accepted.
     *
     * @param isDisplayed Whether we intend to redisplay the TOS version if it has not already been
     *        accepted.
     * @return True, if it has been accepted. False, otherwise.
     */
    private static boolean isTosAccepted(boolean isDisplayed) {
        boolean hasAccepted = false;
        if (sAlreadyAccepted) {
            hasAccepted = true;
        } else {
            String serverVersion = VendingGservicesKeys.VENDING_TOS_VERSION.get();
            String acceptedVersion = VendingPreferences.TOS_VERSION.get();
            // TextUtils.equals is null-safe. Two null versions count as equal, so they are treated
            // as accepted.
            if (TextUtils.equals(acceptedVersion, serverVersion)) {
                sAlreadyAccepted = true;
                hasAccepted = true;
            } else if (isDisplayed) {
                // Remembered only when the caller will show the terms. This is the version the
                // accept button stores.
                sDisplayedTosVersion = serverVersion;
            }
        }
        return hasAccepted;
    }

    @Override
    public void onClick(View view) {
        onClick(view.getId());
    }

    /**
     * Handles a click on the view with the given id.
     */
    /* package */ void onClick(int id) {
        switch (id) {
            case R.id.accept:
                // Store the now accepted version in preferences.
                updateAcceptedTosVersion();
                // Set here so later checks in this process skip the version comparison.
                sAlreadyAccepted = true;
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.decline:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Store the accepted TOS version in preferences and notify the backup manager of the change.
     */
    /* package */ void updateAcceptedTosVersion() {
        // Stores the version that was displayed, not a fresh server read, so a version change
        // while the page is open is not accepted by mistake.
        VendingPreferences.TOS_VERSION.put(sDisplayedTosVersion);
        mBackupManager.dataChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ignore the normal options menu activity for this view,
        // since we want it to be all options to accepting or rejecting.
        return false;
    }

    /**
     * A simple action to check if TOS needs accepting.  It goes directly to
     * the TOS if the current TOS version is different from the accepted one.
     */
    private class TosLoadAction extends BaseAction {
        public TosLoadAction() {
            super(TosActivity.this);
        }

        @Override
        public void prepare() {
        }

        @Override
        protected void displayResults() {
            // Already accepted, so return to the calling activity.
            if (TosActivity.isTosAccepted(true)) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Null means isTosAccepted(true) did not record a server version, so there is
                // nothing to show.
                if (sDisplayedTosVersion == null) {
                    // The version was not updated by the call to isTosAccepted.
                    Log.w("Could not check for TOS");
                    displayErrorAlertAndFinish();
                } else {
                    String tos_url = VendingGservicesKeys.VENDING_TOS_URL.get();
                    if (tos_url == null) {
                        Log.w("Could not read TOS URL");
                        displayErrorAlertAndFinish();
                    } else {
                        // Set before the locale substitution. The matcher needs the raw %locale%
                        // placeholder to split on.
                        mTosWebViewClient.setExpectedTosUrl(tos_url);
                        String locale = getString(R.string.ui_locale);
                        if (locale != null && locale.length() != 0) {
                            // Substitutes the UI locale string only when it is non-empty.
                            // Util.replaceLocale then runs in every case.
                            tos_url = tos_url.replace("%locale%", locale);
                        }
                        tos_url = Util.replaceLocale(tos_url);
                        WebView webView = (WebView) findViewById(R.id.tos_content);
                        webView.loadUrl(tos_url);
                    }
                }
            }
        }
    }

    private void displayErrorAlertAndFinish() {
        String title = getContext().getString(R.string.tos_error_dialog_title);
        String message = getContext().getString(R.string.tos_error_dialog_message);
        setResult(RESULT_CANCELED);
        // The cancel result is set before the alert, so the caller sees a decline if the activity
        // finishes through the alert.
        displayAlertMessage(title, message, true);
    }

    /**
     * WebViewClient class to check the URL being loaded.
     */
    /* package */ class TosWebViewClient extends WebViewClient {

        /**
         * A field containing the progress indicator view while the TOS page is loading.
         */
        private final View mProgress;
        /** A field referencing the view containing the actual TOS text to be displayed. */
        private final View mTosDisplayView;
        /** A field indicating the accept button for the TOS, so that it can be enabled once loaded. */
        private final Button mAcceptButton;
        /** URL of the TOS expected. */
        private String mExpectedTosUrl;

        public TosWebViewClient(View progress, View tosDisplayView, Button acceptButton) {
            mProgress = progress;
            mTosDisplayView = tosDisplayView;
            mAcceptButton = acceptButton;
        }

        @Override
        public void onReceivedError (WebView view,
                                     int errorCode,
                                     String description,
                                     String failingUrl) {
            Log.w("Web error: " + description);
            displayErrorAlertAndFinish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!urlMatchesExpected(mExpectedTosUrl, url)) {
                Log.w("Web error: " + url);
                // A page that does not match the expected URL hands off to a fallback page in the
                // browser. If no fallback key is set, the expected URL is opened there, and this
                // activity finishes.
                String newpage = VendingGservicesKeys.VENDING_TOS_MISSING_URL.get();
                if (newpage == null) {
                    newpage = mExpectedTosUrl;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newpage)));
                finish();
            } else {
                // The web view and terms are revealed, and accepting is enabled, only for the
                // expected page.
                view.setVisibility(View.VISIBLE);
                mTosDisplayView.setVisibility(View.VISIBLE);
                mAcceptButton.setEnabled(true);
                mProgress.setVisibility(View.GONE);
            }
        }

        private boolean urlMatchesExpected(String expected, String url) {
            boolean matches;
            // Compared in lowercase. For "a/%locale%/b", any URL starting with "a/" and ending
            // with "/b" matches. With no placeholder there is one piece and the whole URL must
            // match. A trailing placeholder also yields one piece, because split drops trailing
            // empty strings.
            String[] splits = expected.toLowerCase().split("%locale%");
            url = url.toLowerCase();
            if (splits.length == 2) {
                matches = url.startsWith(splits[0]) && url.endsWith(splits[1]);
            } else if (splits.length == 1) {
                matches = expected.equalsIgnoreCase(url);
            } else {
                Log.e("Unexpected splits: " + expected);
                matches = false;
            }
            return matches;
        }

        public void setExpectedTosUrl(String url) {
            mExpectedTosUrl = url;
        }
    }

    /**
     * Returns a {@link TosWebViewClient} object.  Overridable for testing.
     */
    /* package */ TosWebViewClient getTosWebViewClient(
            View progress, View tosDisplayView, Button acceptButton) {
        return new TosWebViewClient(progress, tosDisplayView, acceptButton);
    }
}
