package com.market.market11;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.AuthFailureException;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.AccountManagerHelper;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.controller.Controller;
import com.market.market11.controller.DialogAccessor;
import com.market.market11.controller.RequestParameters;
import com.market.market11.controller.ResultsController;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.LocalAssetCache;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Log;
import com.market.market11.util.MarketDebug;
import com.market.market11.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common functionality for all activities.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener,
    ChainAction, LocalAssetCache.AssetStateListener {
    protected int mSavedRequestCode;
    public boolean mDestroyed;

    public RequestParameters getSharedParameters() {
        return mSharedParameters;
    }
    protected Controller mController;
    private RequestParameters mSharedParameters;

    private ChainAction mFirstChainAction;
    /** Tracks the last element in the chain. */
    private ChainAction mEndChainAction;
    private BaseAction mAutoStartAction;

    protected AlertUtil.MutableDialogAccessor mMutableDialogAccessor;
    protected Asset.AssetType mAssetType = null;

    protected View mMarketIcon;
    protected View mSearchButton;
    /** Request code for accept Terms of Service */
    protected static final int RC_ACCEPT_TOS_ACTIVITY = 430;

    protected VendingApplication mApplication;
    protected final Handler mHandler = new Handler();
    private static boolean sMarketLeaving = false;
    private static boolean sMarketInForeground = false;
    private static Runnable sBackgroundRunnable;
    private static Runnable sForegroundRunnable;

    /**
     * The action currently being executed, or null.
     */
    protected volatile BackendAction mExecutingAction;

    /** Number of times an auth token request has been tried. */
    private int mNumAuthAttempts;
    private boolean mIntentMessageShown;
    private ArrayList<Integer> mOutstandingAuthRequests = new ArrayList<Integer>();

    private AlertUtil.MutableDialogAccessor mRetryPanelAccessor;
    private AlertUtil.MutableDialogAccessor mFinishDialogAccessor;
    protected ProgressDialogAccessor mProgressDialogAccessor;

    // Dialogs requested while the activity is paused are queued and shown on resume.
    private boolean mIsPaused;
    private List<DialogAccessor> mPendingDialogs;

    /** Request manager used to load data. */
    protected RequestManager mRequestManager;

    /** Provides support for dialog-related commands */
    private List<DialogAccessor> mDialogs = new ArrayList<DialogAccessor>();
    /** Enables reverse lookup from a DialogAccessor to a dialog id */
    private Map<DialogAccessor, Integer> mDialogMap = new HashMap<DialogAccessor, Integer>();

    private Set<Integer> mDisplayedDialogs = new HashSet<Integer>();

    /** Non-persisted dialogs that were shown this session */
    private Map<DialogAccessor, Dialog> mNonPersistedDialogs = null;

    /** Whether we've already shown the terms of service activity */
    private boolean mTosActivityShown = false;

    @Override
    public void onClick(View view) {
        if (view == mMarketIcon) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetBrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (view == mSearchButton) {
            onSearchRequested();
        } else {
            mController.handleRequest(view.getId(), this);
        }
    }

    protected void setViewOnClickListener(int viewId) {
        findViewById(viewId).setOnClickListener(this);
    }

    protected void setViewOnClickListener(View view) {
        view.setOnClickListener(this);
    }

    /**
     * Provides access to the current activity to subclasses.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Starts the action.  Starting is ignored if the action is already active
     * or another action is already active.
     * @param action the action to start
     */
    public void startAction(BaseAction action) {
        action.start();
    }

    public void displayAlertMessage(String title, String message) {
        displayAlertMessage(title, message, false);
    }

    public void displayAlertMessage(String title, String message, boolean closeActivity) {
        if (!closeActivity) {
            AlertUtil.displayTitleMessageDialog(
                this, mMutableDialogAccessor, title, message);
        } else {
            AlertUtil.displayTitleMessageDialog(
                this, mFinishDialogAccessor, title, message);
        }
    }

    public void displayToast(int stringResourceId) {
        Toast.makeText(this, stringResourceId, Toast.LENGTH_LONG).show();
    }

    public void displayToast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Displays a dialog handled by the base activity.
     * <p>
     * Persisted dialogs may be created and destroyed by the framework during lifecycle
     * events, so the following must be done. <ul>
     * <li>Must be registered using {@link #registerDialog(DialogAccessor)} in activity onCreate before
     * being displayed.</li>
     * <li>The dialog id must be preserved across lifecycle events by saving its state
     * using saveState(Bundle, int).</li>
     * <li>DialogAccessor must implement {@link DialogAccessor#restoreState(Bundle, int)}
     * and load its state from the supplied Bundle.</li>
     * </ul>
     *
     * @param dialogAccessor the dialog accessor.
     * @see AlertUtil.MutableDialogAccessor
     */
    public void displayDialog(DialogAccessor dialogAccessor) {
        // Avoid showing dialog if paused
        Integer id = mDialogMap.get(dialogAccessor);
        if (id == null) {
            throw new IllegalStateException(
                "registerDialog must be called before displayDialog");
        }
        if (mIsPaused) {
            Log.i("Dialog (id=" + id
                + ") was not shown as the application was paused. Dialog will be shown onResume");
            // Queued accessors are shown again through displayDialog in onResume. If the activity
            // pauses again first, they are simply queued once more.
            mPendingDialogs.add(dialogAccessor);
        } else if (!isFinishing()) {
            Integer dialogId = mDialogMap.get(dialogAccessor);
            showDialog(dialogId);
            // Tracking shown ids lets hideDialog dismiss only dialogs that are up, and lets
            // onSaveInstanceState record which ones to show again.
            mDisplayedDialogs.add(dialogId);
        }
    }

    /**
     * Displays non-persisted dialog.  Non persistent dialogs are not restarted when resuming
     * from a state change.  They are also automatically dismissed when the activity is
     * destroyed.
     *
     * @param dialogAccessor the dialog accessor to show.
     */
    public void displayNonPersistedDialog(DialogAccessor dialogAccessor) {
        if (mDialogMap.containsKey(dialogAccessor)) {
            throw new IllegalArgumentException(
                    "displayNonPersistentDialog() called for a registered dialog.");
        }
        if (!isFinishing()) {
            Dialog dialog = dialogAccessor.create();
            if (mNonPersistedDialogs == null) {
                mNonPersistedDialogs = new HashMap<DialogAccessor, Dialog>();
            }
            mNonPersistedDialogs.put(dialogAccessor, dialog);
            dialog.show();
        }
    }

    public void hideDialog(DialogAccessor dialogAccessor) {
        Integer dialogId = mDialogMap.get(dialogAccessor);
        // An accessor that was never registered gives a null id, which is not in the set, so the
        // call does nothing instead of failing.
        if (mDisplayedDialogs.contains(dialogId)) {
            dismissDialog(dialogId);
            mDisplayedDialogs.remove(dialogId);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id the framework asks for must have come from registerDialog, or this index throws.
        return mDialogs.get(id).create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        mDialogs.get(id).prepare(dialog);
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Registers a DialogAccessor for use in calls to {@link #displayDialog(
     *  DialogAccessor)} or  {@link #hideDialog(DialogAccessor)}.
     * Dialogs registered in this way are repeated (without being explicitly re-registered)
     * in response to the device changes configuration.
     *
     * @param dialogAccessor the dialog to register.
     */
    public final void registerDialog(DialogAccessor dialogAccessor) {
        if (!mDialogMap.containsKey(dialogAccessor)) {
            // The dialog id is the accessor's index in mDialogs. onCreateDialog and
            // onPrepareDialog index the list by that id, so entries must never be removed or
            // reordered. Registering the same accessor twice keeps its first id.
            mDialogMap.put(dialogAccessor, mDialogs.size());
            mDialogs.add(dialogAccessor);
        }
    }

    /**
     * Handles when retry panel is dismissed either by back button or cancel
     * button.
     */
    protected void onRetryPanelCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mApplication = (VendingApplication) getApplication();

        mRequestManager = new RequestManager(mApplication.getApiClientContext(),
            ServiceLocator.getGoogleHttpClient(), ServiceLocator.getCacheManager());

        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mSharedParameters = new RequestParameters();

        if (icicle != null) {
            // Restore the intent message flag and outstanding auth requests
            mIntentMessageShown = icicle.getBoolean("intent_message_shown");
            // A bundle without this key returns null here, and onActivityResult would then fail
            // when it calls remove on the list.
            mOutstandingAuthRequests = icicle.getIntegerArrayList("intent_outstanding_auths");
        }

        // Default: installation chain
        InitializeMarketAction initMarketAction = new InitializeMarketAction();
        ParentalControlChecker parentalChecker = new ParentalControlChecker();
        CarrierProvisioningAction carrierProvisioningAction = new CarrierProvisioningAction();

        // The default chain runs InitializeMarketAction, then ParentalControlChecker, then
        // CarrierProvisioningAction. setAutoStartAction adds the activity itself after
        // mEndChainAction.
        mFirstChainAction = initMarketAction;
        initMarketAction.setNext(parentalChecker);
        parentalChecker.setNext(carrierProvisioningAction);
        mEndChainAction = carrierProvisioningAction;

        mMutableDialogAccessor = AlertUtil.registerMutableDialogAccessor(this);
        mRetryPanelAccessor = AlertUtil.registerMutableDialogAccessor(
            this,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    retryExecutingAction();
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    onRetryPanelCanceled();
                }
            }, null);

        mFinishDialogAccessor = AlertUtil.registerMutableDialogAccessor(
            this,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            }, null, null);

        mProgressDialogAccessor = new ProgressDialogAccessor();
        // The progress dialog is registered on every create, before any state restore, so it
        // always gets the same id after the persisted dialogs.
        registerDialog(mProgressDialogAccessor);

        mIsPaused = false;
        // Dialogs requested before the first resume are queued here. onResume clears mIsPaused
        // before it replays the queue, so a queued dialog is shown rather than queued again.
        mPendingDialogs = new ArrayList<DialogAccessor>();

        // When the terms of service screen is launched, startSetupActionChain and
        // initiateGetAuthToken skip auth requests. This keeps a second terms of service activity
        // from starting.
        mTosActivityShown = forwardIfNeededToTosActivity();
    }

    /**
     * If ToS has not been accepted, forward the activity to the TOS activity.
     *
     * @return true if forwarded to tos activity, false otherwise
     */
    protected boolean forwardIfNeededToTosActivity() {
        if (!TosActivity.isTosAccepted()) {
            startActivityForResult(new Intent(this, TosActivity.class),
                RC_ACCEPT_TOS_ACTIVITY);
            return true;
        }
        return false;
    }

    protected void clearChainActions() {
        mFirstChainAction = null;
        mEndChainAction = null;
    }

    protected void startSetupActionChain(boolean firstrun) {
        if (!firstrun) {
            // Account already selected
            doRetry();
        } else if (!mTosActivityShown) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        setMarketInForeground();

        // Notify the user if their market background data is disabled.
        ConnectivityManager connManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!connManager.getBackgroundDataSetting()) {
            displayNonPersistedDialog(new BackgroundDataDialogAccessor());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hack to add touch exposure around search button so that it's easier
        // to select.  This increases the search button's hit rectangle to
        // include some empty space around the button on all sides.
        View searchButton = findViewById(R.id.wo_search_btn);
        if (searchButton != null && searchButton.getVisibility() == View.VISIBLE) {
            addTouchDelegate(searchButton, R.dimen.search_touch_padding);
        }

        setMarketInForeground();

        mIsPaused = false;

        // Display any dialogs queued while the app was paused
        if (mPendingDialogs != null) {
            for (DialogAccessor dialog : mPendingDialogs) {
                displayDialog(dialog);
            }
        }
        // The list is replaced, not cleared, after the replay loop. Adding to the list being
        // iterated would throw, and the loop cannot add to it because mIsPaused is already false.
        mPendingDialogs = new ArrayList<DialogAccessor>();

        LocalAssetCache.get().setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is set on every pause. onStop treats the stop as the app leaving only if no other
        // activity's onStart or onResume cleared the flag in between.
        sMarketLeaving = true;
        mIsPaused = true;

        LocalAssetCache.get().setListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A nonzero value means the activity is being recreated for a configuration change, so the
        // app is not really leaving the foreground.
        if (getChangingConfigurations() > 0) {
            // Configuration change in progress.
            sMarketLeaving = false;
        }

        if (sMarketLeaving) {
            setMarketLeftForeground();
        }
    }

    private void setMarketInForeground() {
        // The foreground runnable runs once, and only on a switch from background to foreground.
        // It is then dropped.
        if (!sMarketInForeground && sForegroundRunnable != null) {
            sForegroundRunnable.run();
            sForegroundRunnable = null;
        }

        sMarketLeaving = false;
        sMarketInForeground = true;
    }

    private void setMarketLeftForeground() {
        // The background runnable runs once, and only on a switch from foreground to background.
        // It is then dropped.
        if (sMarketInForeground && sBackgroundRunnable != null) {
            sBackgroundRunnable.run();
            sBackgroundRunnable = null;
        }

        sMarketLeaving = false;
        sMarketInForeground = false;
    }

    public static void cancelMarketLeaving() {
        sMarketLeaving = false;
    }

    public static void setBackgroundRunnable(Runnable backgroundRunnable) {
        // In the background the runnable runs at once on the calling thread. Otherwise it replaces
        // any runnable already pending for the next background switch.
        if (!sMarketInForeground) {
            backgroundRunnable.run();
        } else {
            sBackgroundRunnable = backgroundRunnable;
        }
    }

    /**
     * Sets up the common slim title bar.
     *
     * @param title the title for the titlebar, null if no title should be
     *            displayed.
     * @param showSearchButton whether the search button should be shown
     */
    protected void setupSlimTitleBar(CharSequence title, boolean showSearchButton) {
        mMarketIcon = findViewById(R.id.tbar_app_icon);
        if (mMarketIcon != null) {
            mMarketIcon.setOnClickListener(this);
        }

        if (!TextUtils.isEmpty(title)) {

            TextView marketTitle = (TextView) findViewById(R.id.tbar_market_title);
            marketTitle.setText(title);
            BaseActivity.scaleAppearance(marketTitle,
                R.dimen.gels_tbar_market_title_size_orig,
                R.dimen.gels_tbar_market_title_width_max);
        }

        mSearchButton = findViewById(R.id.wo_search_btn);
        if (mSearchButton != null) {
            if (showSearchButton) {
                mSearchButton.setVisibility(View.VISIBLE);
                mSearchButton.setOnClickListener(this);
            } else {
                mSearchButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scales the appearance of a text view to constrain its width.
     * This hack uses a few assumptions:
     * <ol>
     *  <li>If wrap_content is specified for the layout width, the view uses the
     *     the height of the view for the specified font size.</li>
     *  <li>There is sufficient padding in the top and bottom of the view to scale
     *     the text height.
     * </ol>
     * <p>
     * Views that don't respect these assumptions should not call this function.
     */
    public static void scaleAppearance(TextView view,
            int defaultFontSizeResId,
            int targetWidthMaxResId) {

        // Save the layout parameters
        ViewGroup.LayoutParams lpOrig = view.getLayoutParams();

        // Compute the desired font size and target size scaling factors
        Resources res = view.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The default size is turned from pixels into density-independent units, because
        // setTextSize(float) reads its argument as scaled pixels.
        float fontSizeOrigIp = res.getDimension(defaultFontSizeResId) / metrics.density;
        float targetWidthMaxPx = res.getDimension(targetWidthMaxResId);

        // Compute the maximum desired scaling for this view as a fraction of its target size
        // Cap the maximum scaling to avoid scaling up when the device is large
        ViewGroup.LayoutParams lp =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view is measured at wrap_content so that the measured width is the natural width of
        // the text.
        view.setLayoutParams(lp);
        view.setTextSize(fontSizeOrigIp);
        view.measure(0, 0);
        float measuredWidthPx = view.getMeasuredWidth();
        // The scale factor is capped at 1, so text only shrinks and never grows. For example, a
        // 200px limit with a 250px measured width gives 0.8. A measured width of 0 gives infinity,
        // which the cap turns into 1.
        float scaling = Math.min(targetWidthMaxPx / measuredWidthPx, 1.0f);

        // Set the top padding to accommodate the new font size only
        final int standardTextSizeIp = 25;
        // The top padding grows as the text shrinks, to keep the vertical position. For example, a
        // scale of 0.8 gives (1 - 0.8) * 25 = 5px.
        int topPaddingPx = (int) ((1-scaling) * standardTextSizeIp);
        view.setPadding(view.getPaddingLeft(), topPaddingPx,
            view.getPaddingRight(), view.getPaddingBottom());

        // Set the final font size and reset the layout params
        float newTextSize = fontSizeOrigIp * scaling;
        view.setTextSize(newTextSize);
        // The original layout params are put back, so the wrap_content params are used only for
        // the measurement.
        view.setLayoutParams(lpOrig);
    }

    /**
     * Adds a touch delegate around a view object so that the view can be
     * more easily selected.
     *
     * @param view the view to add the touch delegate to.
     * @param extraTouchPaddingResId a dimension resource for the extra amount to extend
     *        the hit rectangle.
     */
    static void addTouchDelegate(View view, int extraTouchPaddingResId) {
        Resources res = view.getResources();
        float density = res.getDisplayMetrics().density;
        float extraTouchPaddingPx = res.getDimension(extraTouchPaddingResId);
        // getDimension already returns pixels, and the result is multiplied by the density once
        // more. For example, a 10px padding at density 1.5 widens each side by 15px.
        int padding = (int) (extraTouchPaddingPx * density);
        Rect hitRect = new Rect();
        view.getHitRect(hitRect);

        // A negative inset grows the rectangle outward by the padding on all four sides.
        hitRect.inset(-padding, -padding);

        View parentView = (View) view.getParent();
        TouchDelegate touchDelegate = new TouchDelegate(hitRect, view);
        // A view holds only one TouchDelegate, so this replaces any delegate the parent already
        // had. The parent must be a View, or the cast fails.
        parentView.setTouchDelegate(touchDelegate);
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mIntentMessageShown = false;
    }

    @Override
    protected void onDestroy() {
        // Dismiss non-persisted dialogs still showing
        if (mNonPersistedDialogs != null) {
            for (Dialog dialog : mNonPersistedDialogs.values()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        super.onDestroy();
        mDestroyed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putBoolean("intent_message_shown", mIntentMessageShown);
        icicle.putIntegerArrayList("intent_outstanding_auths", mOutstandingAuthRequests);

        // Save the state of registered dialogs
        for (int i = mDialogs.size() - 1; i >= 0; i--) {
            mDialogs.get(i).saveState(icicle, i);
            boolean visible = mDisplayedDialogs.contains(i);
            icicle.putBoolean("dialog_visibility" + i, visible);
        }

        // RESULT_FIRST_USER marks "no deferred result". Nothing is saved for that case, and
        // restore falls back to the same marker.
        if (mSavedResultCode != Activity.RESULT_FIRST_USER) {
            icicle.putInt("saved_request_code", mSavedRequestCode);
            icicle.putInt("saved_result_code", mSavedResultCode);
        }
    }

    /**
     * Restores the state of registered dialogs and of any deferred result.
     */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        // Restore the state of registered dialogs
        for (int i = mDialogs.size() - 1; i >= 0; i--) {
            mDialogs.get(i).restoreState(icicle, i);
            boolean displayed = icicle.getBoolean("dialog_visibility" + i);
            if (displayed) {
                mDisplayedDialogs.add(i);
            }
        }

        super.onRestoreInstanceState(icicle);

        mSavedRequestCode = icicle.getInt("saved_request_code", 0);
        // A missing key yields the "no deferred result" marker, so handleDeferredResultIfNecessary
        // does nothing.
        mSavedResultCode = icicle.getInt("saved_result_code", Activity.RESULT_FIRST_USER);
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result;

        // request is no longer outstanding.
        mOutstandingAuthRequests.remove(Integer.valueOf(requestCode));

        // The auth codes run from 438 to 449 and the terms of service code is 430, so every branch
        // matches a different request code.
        if (requestCode == AuthService.ANDROID.getAuthCode()) {
            result = completeGetAuthToken(resultCode, data);
            onAuthTokenComplete(AuthService.ANDROID, result);
        } else if (requestCode == AuthService.ANDROID_SECURE.getAuthCode()) {
            result = completeGetAuthToken(resultCode, data);
            onAuthTokenComplete(AuthService.ANDROID_SECURE, result);
        } else if (requestCode == AuthService.CHECKOUT.getAuthCode()) {
            result = completeGetAuthToken(resultCode, data);
            onAuthTokenComplete(AuthService.CHECKOUT, result);
        } else if (requestCode == AuthService.CHECKOUT_QA.getAuthCode()) {
            result = completeGetAuthToken(resultCode, data);
            onAuthTokenComplete(AuthService.CHECKOUT_QA, result);
        } else if (requestCode == AuthService.CHECKOUT_SANDBOX.getAuthCode()) {
            result = completeGetAuthToken(resultCode, data);
            onAuthTokenComplete(AuthService.CHECKOUT_SANDBOX, result);
        } else if (requestCode == AuthService.ANDROID.getInvalidateCode()) {
            initiateGetAuthToken(AuthService.ANDROID);
        } else if (requestCode == AuthService.ANDROID_SECURE.getInvalidateCode()) {
            initiateGetAuthToken(AuthService.ANDROID_SECURE);
        } else if (requestCode == AuthService.CHECKOUT.getInvalidateCode()) {
            initiateGetAuthToken(AuthService.CHECKOUT);
        } else if (requestCode == AuthService.CHECKOUT_QA.getInvalidateCode()) {
            initiateGetAuthToken(AuthService.CHECKOUT_QA);
        } else if (requestCode == AuthService.CHECKOUT_SANDBOX.getInvalidateCode()) {
            initiateGetAuthToken(AuthService.CHECKOUT_SANDBOX);
        } else if (requestCode == BaseActivity.RC_ACCEPT_TOS_ACTIVITY) {
            // Terms of service activity returned; restart if accepted
            finish();
            if (resultCode == RESULT_OK) {
                startActivity(getIntent());
            }
        } else if (mController instanceof ResultsController) {
            ((ResultsController) mController).handleResult(requestCode, resultCode, this);
        }
    }

    public VendingApplication getVendingApplication() {
        return mApplication;
    }

    public void setAssetType(Asset.AssetType assetType) {
        mAssetType = assetType;
    }

    protected void setAutoStartAction(BaseAction action) {
        mAutoStartAction = action;

        // Make the first and last element in the chain this class
        if (mFirstChainAction == null && mEndChainAction != null) {
            Log.w("First action cannot be null if end action is not null");
            throw new IllegalStateException("Unable to execute chain actions");
        } else if (mFirstChainAction == null && mEndChainAction == null) {
            mFirstChainAction = this;
            mEndChainAction = this;
        } else {
            // mEndChainAction is not moved forward. Calling this again links the activity to the
            // same last element again.
            mEndChainAction.setNext(this);
        }
    }

    /**
     * Retries the executing action. This is usually called when the user taps
     * the "Retry" button in the retry panel.
     */
    protected void retryExecutingAction() {
        if (mExecutingAction != null) {
            mExecutingAction.retry();
        } else {
            Log.d("No executing action.");
        }
    }

    protected void initiateGetAuthToken(AuthService service) {
        Log.start("get_auth_token %s", service.getServiceName());

        // If we already have a cached value, use that.
        String authToken = mApplication.getCachedAuthToken(service);
        if (authToken != null) {
            onAuthTokenComplete(service, authToken);
            return;
        }

        // Something may be wrong if we've already tried 10 times.
        mNumAuthAttempts++;
        if (mNumAuthAttempts > 10) {
            Log.e("Too many login attempts.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Don't initiate a new auth request if one is already going.
        int requestCode = service.getAuthCode();
        // Outstanding request codes are kept across recreation through the saved bundle, so a
        // recreated activity does not fire a duplicate request.
        if (mOutstandingAuthRequests.contains(requestCode)) {
            Log.d("Auth request already outstanding for " + service.getServiceName());
            return;
        }

        // Make sure we don't accidentally launch a second TOS activity
        if (mTosActivityShown) return;

        // Initiate an auth token retrieval for the service.
        AccountManagerHelper.initiateGetAuthToken(BaseActivity.this,
            service.getAuthCode(), service, mHandler,
            new GetAuthTokensCallback(service, true),
            new GetAuthTokensCallback(service, false));
    }

    public DialogAccessor createNoAccountsDialogAccessor(Runnable onAddAccountRunnable) {
      return new NoAccountsDialogAccessor(onAddAccountRunnable);
    }

    protected void onAuthTokenComplete(AuthService service, String authToken) {
        onAuthTokenComplete(service, authToken, true);
        Log.end("get_auth_token");
    }

    protected final void onAuthTokenComplete(AuthService service, String authToken, boolean doRetry) {
        // A null token is not cached and no retry happens, so the chain stops until something
        // calls doRetry or starts an action.
        if (authToken != null) {
            mApplication.setCachedAuthToken(service, authToken);
            if (doRetry) {
                doRetry();
            }
        } else {
            Log.d("null auth token.");
        }
    }

    private static void showDebugDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(MarketDebug.getBasicDebugInfo(context));
        builder.setTitle("Quick summary");
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setPositiveButton("Send full",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                        MarketDebug.getFullDebugInfo(context));

                    Intent chooser = Intent.createChooser(emailIntent,
                        context.getString(R.string.send_market_debug_info));
                    try {
                        context.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // TODO: Should display a message here.
                    }
                }
            });
        builder.show();
    }

    protected void doRetry() {
        // An action that is already executing takes priority over restarting the chain from its
        // first element.
        if (mExecutingAction != null) {
            mExecutingAction.retry();
        } else if (mFirstChainAction != null) {
            mFirstChainAction.runAction(this);
        } else {
            Log.d("No action to start or retry.");
        }
    }

    protected void invalidateAuthToken(AuthService service) {
        // The token is read before the cache is cleared, so the rejected value can be handed to
        // the account manager to invalidate.
        String authToken = mApplication.getCachedAuthToken(service);
        mApplication.invalidateCachedAuthToken(service);

        // Invalidate the cached auth token and then retry the action.
        int requestCode = service.getInvalidateCode();

        AccountManagerHelper.invalidateAuthToken(this, "com.google",
            service, authToken);

        // Fire onActivityResult so that the callbacks are handled correctly
        // when the dummy invalidate token result is received.
        onActivityResult(requestCode, Activity.RESULT_OK, null);
    }

    protected boolean haveAuthToken(AuthService checkoutAuth) {
        return mApplication.getCachedAuthToken(checkoutAuth) != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        if (this instanceof AssetBrowserActivity) {
            menu.findItem(R.id.android_home_menu_find).setVisible(false);
        }
        if (this instanceof MyDownloadsActivity) {
            menu.findItem(R.id.menu_my_downloads).setVisible(false);
        }
        if (this instanceof SettingsActivity) {
            menu.findItem(R.id.menu_settings).setVisible(false);
        }

        // Show the "Debug info" menu item only when enabled in gservices
        menu.findItem(R.id.menu_debug_info).setVisible(
            VendingGservicesKeys.VENDING_ENABLE_DEBUG_INFO.get());
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return onMenuItemSelected(this, featureId, item)
            || super.onMenuItemSelected(featureId, item);
    }

    public static boolean onMenuItemSelected(Activity activity, int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_debug_info: {
                showDebugDialog(activity);
                return true;
            }

            case R.id.menu_doc_search: {
                activity.startSearch(null, false, null, false);
                return true;
            }

            case R.id.menu_my_downloads: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(activity, MyDownloadsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                return true;
            }

            case R.id.menu_settings: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(activity, SettingsActivity.class);
                activity.startActivity(intent);
                return true;
            }

            case R.id.android_home_menu_find: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(activity, AssetBrowserActivity.class);
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                return true;
            }

            case R.id.menu_support:
                openUrl(
                    activity,
                    Util.replaceLocale(VendingGservicesKeys.VENDING_SUPPORT_URL.get()));
                return true;

            default:
                break;
        }

        return false;
    }

    protected static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * Called when the state of the asset changes. The asset received is the
     * updated asset.
     *
     * @param serverAssetId the id for the asset whose state has changed
     * @param newState the new state
     */
    @Override
    public void onAssetStateChanged(String serverAssetId, LocalAssetInfo.AssetState newState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateStateDependentUi(serverAssetId, newState);
            }
        });
    }

    /**
     * Called on the UI thread when the state of the asset changes.
     *
     * @param serverAssetId the id for the asset whose state has changed
     * @param newState the new state
     */
    public abstract void updateStateDependentUi(
            String serverAssetId, LocalAssetInfo.AssetState newState);

    public void postRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void showWaitPanel(CharSequence text) {
        if (!mDestroyed) {
            mProgressDialogAccessor.setMessage(text);
            displayDialog(mProgressDialogAccessor);
        }
    }

    public void hideWaitPanel() {
        if (!mDestroyed) {
            hideDialog(mProgressDialogAccessor);
        }
    }

    public void updateActivity(int flags) {
        // Handled in subclasses
    }

    /**
     * Stores the request/result code set for handling later
     * @param requestCode
     * @param resultCode
     */
    public void deferResultHandling(int requestCode, int resultCode) {
        mSavedRequestCode = requestCode;
        mSavedResultCode = resultCode;
    }

    protected int mSavedResultCode = Activity.RESULT_FIRST_USER;

    /**
     * Continues processing deferred results
     */
    protected void handleDeferredResultIfNecessary() {
        // RESULT_FIRST_USER means nothing is deferred. The marker is reset even without a
        // ResultsController, so a deferred result is handled at most once.
        if (mSavedResultCode != Activity.RESULT_FIRST_USER) {
            if (mController instanceof ResultsController) {
                ((ResultsController) mController).handleResult(
                    mSavedRequestCode, mSavedResultCode, this);
            }
            // Reset saved state
            mSavedResultCode = Activity.RESULT_FIRST_USER;
        }
    }

    public void showIndeterminateProgress(BackendAction action) {
        setProgressBarIndeterminateVisibility(true);
    }

    public void hideIndeterminateProgress(BackendAction action) {
        setProgressBarIndeterminateVisibility(false);
    }

    public void showRetryPanel(CharSequence title, CharSequence message) {
        AlertUtil.displayTitleMessageDialog(this, mRetryPanelAccessor,
            title, message, getString(R.string.retry), getString(R.string.cancel));
    }

    protected void maybeDisplayMessage(Intent intent) {
        if (intent.hasExtra("message_title") && !mIntentMessageShown) {
            displayAlertMessage(intent.getStringExtra("message_title"),
                    intent.getStringExtra("message_body"));
            mIntentMessageShown = true;
        }
    }

    private String completeGetAuthToken(int resultCode, Intent data) {
        String result = null;
        if (resultCode == RESULT_OK) {
            // This is reached only with RESULT_OK. The auth callback always passes a non-null
            // intent, and a missing token key gives a null result.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                result = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Got a canceled during auth token retrieval.  If we can't authenticate
            // can't really do anything so finish the activity with a cancelled result.
            setResult(RESULT_CANCELED);
            Log.d("auth result is RESULT_CANCELED");
            finish();
        }
        return result;
    }

    @Override
    public void runAction(BaseActivity activity) {
        if (mAutoStartAction != null) {
            mAutoStartAction.start();
        }
    }

    @Override
    public void setNext(ChainAction nextAction) {
        // The activity is always the last element in the chain.
    }

    protected void onDisplayErrorUi(BaseAction.RequestErrorType errorType) {
        String title;
        String message;
        if (errorType == BaseAction.RequestErrorType.NETWORK_ERROR) {
            title = getString(R.string.network_error_title);
            message = getString(R.string.network_error_message);
        } else {
            title = getString(R.string.server_error_title);
            message = getString(R.string.server_error_message);
        }
        showRetryPanel(title, message);
    }

    public Uri getReferrerUri(int rowIndex) {
        return null;
    }

    /** An action abstraction that performs work in the background. */
    public abstract static class BackendAction implements Runnable {
        /**
         * For use in {@link BaseActivity}.  Setup perparation for the background
         * processing.
         */
        public abstract void prepare();

        /** Retries the action without running prepare. */
        public abstract void retry();
    }

    /**
     * An action abstraction that perform one or more requests and processes
     * the results.
     */
    public abstract static class BaseAction extends BackendAction {
        protected RequestManager mActionRequestManager;
        protected BaseActivity mBaseActivity;
        protected volatile boolean mCanceled = false;
        protected ActionRunnable mActionRunnable;
        private long mStartTime;

        private boolean mTriedLoadFromCache = false;
        private boolean mLoadedFromCache = false;
        /* If true, the request manager is neither reset nor prepared before
         * the requests are run.  */
        protected final boolean mReuseRequestManager;

        /** Runs the requests in place of the request manager's doRequests. */
        public static interface ActionRunnable {
            public void run(RequestManager requestManager)
                throws AuthFailureException, ApiException, IOException;
        }

        public BaseAction() {
            mReuseRequestManager = false;
        }

        public BaseAction(BaseActivity baseActivity) {
            this(baseActivity, false);
        }

        public BaseAction(BaseActivity baseActivity, boolean reuseRequestManager) {
            setActivity(baseActivity);
            mReuseRequestManager = reuseRequestManager;
        }

        public void setActivity(BaseActivity baseActivity) {
            mBaseActivity = baseActivity;
            mActionRequestManager = baseActivity.mRequestManager;
        }

        public void setActivity(BaseActivity baseActivity, RequestManager requestManager) {
            mBaseActivity = baseActivity;
            mActionRequestManager = requestManager;
        }

        /**
         * True if the action is in progress.
         * <p>
         * A return value of false is not an guarantee that the action is not
         * active, just that it is not the active action on the provided activity
         * at the time of the call.
         */
        public boolean isActive() {
            // The activity is the shared lock for start, retry, cancel and isActive, so checking
            // and setting mExecutingAction happens as one step.
            synchronized (mBaseActivity) {
                return (mBaseActivity.mExecutingAction == this);
            }
        }

        protected void setLoadedFromCache(boolean loadedFromCache) {
            mLoadedFromCache = loadedFromCache;
        }

        protected void setTriedLoadFromCache(boolean triedLoadFromCache) {
            mTriedLoadFromCache = triedLoadFromCache;
        }

        private void executePrepare() {
            // The preparation is skipped after a cache attempt, because tryLoadFromCacheAndDisplay
            // already ran prepare. It is also skipped when the request manager is being reused.
            if (!mTriedLoadFromCache && !mReuseRequestManager) {
                prepare();
            }
        }

        private void executeDisplayResults() {
            displayResults();
            executeSubAction();
        }

        /**
         * Execute any sub action on the UI thread.
         */
        protected void executeSubAction() {
            mBaseActivity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseAction subAction = getSubAction();
                    if (subAction != null) {
                        subAction.start();
                    }
                }
            });
        }

        /**
         * Returns any sub-action that should be executed as a result of
         * completing this action.  Subclasses that have sub actions should
         * override this method and return a BaseAction to run.
         *
         * @return Subclass should return action null
         */
        protected BaseAction getSubAction() {
            return null;
        }

        /**
         * Optional post request processing.
         *
         * Subclasses can override this method to perform any operations
         * they wish to do on the result of request before results are
         * displayed.
         *
         * This method is called on the background thread, so be sure there is
         * no UI operations performed in this method.
         *
         * If there were exceptions thrown during the course of retrieving
         * information, responseSuccess is false.  If no exceptions occurred,
         * we assume the request manager contains the result of the operation, and
         * responseSuccess is true.
         *
         * @param requestSuccess whether the request completed successfully
         */
        protected void onRequestComplete(boolean requestSuccess) {
            // Nothing to perform by default.
        }

        public void start() {
            Log.start(getClass().getSimpleName());

            // Log the elapsed time from the start of the action to the
            // completion/failure of the action.
            mStartTime = SystemClock.uptimeMillis();

            synchronized (mBaseActivity) {
                // Only one action per activity can run at a time. A second start is only logged,
                // and the caller gets no error.
                if (isActive()) {
                    Log.d("Cannot start an action more than once at the same time.");
                } else if (mBaseActivity.mExecutingAction != null) {
                    Log.d("Cannot start more than one action at a time.");
                } else {
                    // Neither action is executing so start this one.
                    mBaseActivity.mExecutingAction = this;
                    mCanceled = false;
                    executeAction();
                }
            }
        }

        @Override
        public void retry() {
            synchronized (mBaseActivity) {
                if (!isActive()) {
                    Log.d("Cannot retry an action that is not active.");
                } else if (mCanceled) {
                    Log.d("Cannot retry an action that is canceled.");
                } else {
                    executeAction();
                }
            }
        }

        private void executeAction() {
            synchronized (mBaseActivity) {
                // A cache hit has already shown its results through tryLoadFromCacheAndDisplay, so
                // this only clears the executing action and runs the sub-action.
                if (mLoadedFromCache) {
                    mBaseActivity.mExecutingAction = null;
                    executeSubAction();
                } else {
                    // The same condition guards executePrepare. Resetting without preparing again
                    // would leave no requests to run.
                    if (!mTriedLoadFromCache && !mReuseRequestManager) {
                        mActionRequestManager.reset();
                    }
                    hideErrorUi();
                    hideWaitingUi();
                    // The waiting UI is hidden before it is shown so that a retry does not stack
                    // progress indicators.
                    displayWaitingUi();
                    executePrepare();
                    runRequestsInThread();
                }
            }
        }

        /**
         * Cancels the executing action.
         */
        public void cancel() {
            synchronized (mBaseActivity) {
                if (isActive()) {
                    // The background thread is not stopped. mCanceled makes run skip posting its
                    // completion, and clearing mExecutingAction lets another action start.
                    mCanceled = true;
                    hideErrorUi();
                    hideWaitingUi();
                    mActionRequestManager.reset();
                    mBaseActivity.mExecutingAction = null;
                } else {
                    Log.d("Cancel called on action that is not active.");
                }
            }
        }

        /**
         * Set the ActionRunnable used by this action.
         */
        public void setActionRunnable(ActionRunnable actionRunnable) {
            mActionRunnable = actionRunnable;
        }

        /**
         * Code that is run on a background thread for performing network requests.
         * <p>
         * In addition to running the request the method should also perform the following
         * tasks.
         * <ul>
         * <li>call onRequestComplete</li>
         * <li>call displayResults on the UI thread</li>
         * <li>call displayErrorUi if exceptions occur during execution</li>
         */
        @Override
        public void run() {
            boolean requestSuccess = false;
            boolean authFailed = false;
            Throwable caughtException = null;

            // Every catch records the failure instead of passing it on, so onRequestComplete
            // always runs once whenever the action was not canceled.
            if (!mCanceled) {
                try {
                    if (mActionRunnable != null) {
                        mActionRunnable.run(mActionRequestManager);
                    } else {
                        mActionRequestManager.doRequests();
                    }
                    requestSuccess = true;
                } catch (AuthFailureException e) {
                    authFailed = true;
                    Log.d("AuthFailureException: " + e);
                } catch (ApiException e) {
                    caughtException = e;
                    Log.d("ApiException: " + e);
                } catch (IOException e) {
                    caughtException = e;
                    Log.d("IOException: " + e);
                } catch (Throwable e) {
                    caughtException = e;  // unlikely cause of exception
                    Log.e("Uncaught runtime error in doRequests(): " + e);
                }
                onRequestComplete(requestSuccess);

                final boolean finalSuccess = requestSuccess;
                final boolean finalAuthFailure = authFailed;
                final Throwable finalException = caughtException;
                // The flag is checked again after the requests finish, because cancel can happen
                // while they run. A cancelled action posts nothing to the UI thread.
                if (!mCanceled) {
                    Runnable onComplete = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (finalAuthFailure) {
                                    // The auth token was rejected, so invalidate the cached
                                    // token and start over.
                                    Log.i("Invalidating auth token.");
                                    // mExecutingAction stays set here. When the new token arrives,
                                    // doRetry calls retry on this same action. This is always done
                                    // for ANDROID, whatever service the action used.
                                    mBaseActivity.invalidateAuthToken(AuthService.ANDROID);
                                } else if (finalSuccess) {
                                    // The executing action is cleared before the results are
                                    // shown, so displayResults or a sub-action can start a new
                                    // action.
                                    mBaseActivity.mExecutingAction = null;
                                    hideWaitingUi();
                                    executeDisplayResults();
                                } else {
                                    // On failure the action stays executing, so the retry panel's
                                    // Retry button can call retry on it.
                                    hideWaitingUi();
                                    displayErrorUi(finalException);
                                }
                            } catch (Throwable e) {
                                // If any runtime exceptions occurred, show the error ui.  This
                                // could get called more than once, but that's OK.
                                hideWaitingUi();
                                displayErrorUi(e);
                                Log.e("Uncaught runtime error in onComplete(): " + e);
                            }

							// Avoid double-logging when cancel or retry is
							// called
							if (mStartTime != 0) {
								long end = SystemClock.uptimeMillis();
								Log.logElapsed(mStartTime, end, BaseAction.this.getClass()
										.getSimpleName());
								// Setting the start time to 0 marks the time as logged. A retry
								// that completes again does not log a second time until start sets
								// a new start time.
								mStartTime = 0;
							}

                            Log.end(BaseAction.this.getClass().getSimpleName());
                        }
                    };

                    mBaseActivity.mHandler.post(onComplete);
                }
            }
        }

        /** Runs the requests in a thread. */
        private void runRequestsInThread() {
            Thread thread = new BackgroundThread(this);
            // The thread runs at background priority through BackgroundThread.
            thread.setName("Vending.BaseAction");
            thread.start();
        }

        protected void displayWaitingUi() {
            mBaseActivity.showIndeterminateProgress(this);
        }

        protected void hideWaitingUi() {
            mBaseActivity.hideIndeterminateProgress(this);
        }

        /**
         * Displays the error UI when a network error occur when performing the
         * actions.
         *
         */
        protected void displayErrorUi(Throwable exception) {
            // IOException is checked first, so an exception that is both kinds counts as a network
            // error. Anything else, including null, is a general error.
            RequestErrorType errorType = RequestErrorType.GENERAL_ERROR;
            if (exception instanceof IOException) {
                errorType = RequestErrorType.NETWORK_ERROR;
                Log.i("Network error in " + getClass().getName() + ": " + exception);
            } else if (exception instanceof ApiException) {
                errorType = RequestErrorType.SERVER_ERROR;
                Log.i("Server error in " + getClass().getName() + ": " + exception);
            } else {
                Log.i("General error in " + getClass().getName() + ": " + exception);
            }

            mBaseActivity.onDisplayErrorUi(errorType);
        }

        protected void hideErrorUi() {
            // subclasses may override to hide error UI.
        }

        /**
         * Displays the results of the network actions on the UI.  This will
         * be called on the UI thread so it can safely modify the UI as
         * necessary.
         *
         * This method will not be called if exceptions were raised during
         * request execution.
         */
        protected abstract void displayResults();

        public enum RequestErrorType {
            NETWORK_ERROR,
            SERVER_ERROR,
            GENERAL_ERROR
        };
    }

    /**
     * Services for which auth tokens are requested.
     */
    public enum AuthService {
        /**
         * Each service has its own auth and invalidate request codes, and onActivityResult relies
         * on all of them being different from each other and from 430.
         */
        CHECKOUT("sierra", 438, 439,
            "legacy_google"),
        CHECKOUT_QA("sierraqa", 440, 441,
            "legacy_google"),
        CHECKOUT_SANDBOX(
            "sierrasandbox",
            448,
            449,
            "legacy_google"),
        ANDROID("android", 442, 443,
            "legacy_hosted_or_google"),
        ANDROID_SECURE(
            "androidsecure",
            444,
            445,
            "legacy_hosted_or_google");

        private final String serviceName;
        private final int authCode;
        private final int invalidateCode;
        private final String[][] requiredFeatureSets;

        /**
         * This is shared state across the whole process, because enum constants are singletons. It
         * keeps the last account chosen for the service.
         */
        private Account preferredAccount;

        AuthService(String serviceName, int authCode, int invalidateCode,
            String requiredFeature) {
            this.serviceName = serviceName;
            this.authCode = authCode;
            this.invalidateCode = invalidateCode;
            this.requiredFeatureSets = new String[][] {{requiredFeature}};
            this.preferredAccount = null;
        }

        public boolean isCheckout() {
            return this == CHECKOUT
                || this == CHECKOUT_QA
                || this == CHECKOUT_SANDBOX;
        }

        public String getServiceName() {
            return serviceName;
        }

        public int getAuthCode() {
            return authCode;
        }

        public int getInvalidateCode() {
            return invalidateCode;
        }

        /**
         * Returns the required feature sets for this service.
         */
        public String[][] getRequiredFeatureSets() {
            return requiredFeatureSets;
        }

        public void setPreferredAccount(String accountName, String accountType) {
            this.preferredAccount = new Account(accountName, accountType);
        }

        public Account getPreferredAccount() {
            return preferredAccount;
        }
    }

    /**
     * Template for dialogs that display a progress indicator
     *
     */
    public class ProgressDialogAccessor implements DialogAccessor {
        private CharSequence mMessage;

        public ProgressDialogAccessor() {

        }

        public ProgressDialogAccessor(CharSequence message) {
            mMessage = message;
        }

        @Override
        public Dialog create() {
            ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
            dialog.setTitle("");
            dialog.setMessage(mMessage);
            dialog.setIndeterminate(true);
            // The dialog can be cancelled with back, which dismisses it without updating
            // mDisplayedDialogs.
            dialog.setCancelable(true);
            return dialog;
        }

        public void setMessage(CharSequence message) {
            mMessage = message;
        }

        @Override
        public void prepare(Dialog dialog) {
            ((ProgressDialog) dialog).setMessage(mMessage);
        }

        @Override
        public void saveState(Bundle outState, int dialogId) {
            String appendedKey = "progress_dialog_" + dialogId;
            outState.putCharSequence(appendedKey, mMessage);
        }

        @Override
        public void restoreState(Bundle inState, int dialogId) {
            String appendedKey = "progress_dialog_" + dialogId;
            mMessage = inState.getCharSequence(appendedKey);
        }
    }

    /**
     * A DialogAccessor that displays a simple AlertDialog with a positive button
     * that navigates directly to the sync settings.
     */
    private class BackgroundDataDialogAccessor implements DialogAccessor {
        @Override
        public void prepare(Dialog dialog) {
        }

        @Override
        public Dialog create() {
            Context context = getContext();
            return new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.bg_data_disabled_title))
                    .setMessage(context.getString(R.string.bg_data_disabled_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.bg_data_disabled_yes_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    startActivity(i);
                                }
                            })
                    .setNegativeButton(R.string.bg_data_disabled_no_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            })
                    .create();
        }

        @Override
        public void saveState(Bundle outState, int dialogId) {
        }

        @Override
        public void restoreState(Bundle inState, int dialogId) {
        }
    }

    /**
     * A DialogAccessor that displays a simple AlertDialog with a positive button
     * that runs the supplied callback.
     */
    private class NoAccountsDialogAccessor implements DialogAccessor {
        private Runnable mCallback;

        public NoAccountsDialogAccessor(Runnable callback) {
            mCallback = callback;
        }

        @Override
        public Dialog create() {
            Context context = getContext();
            return new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.no_account_message))
                    .setPositiveButton(context.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mCallback.run();
                                }
                            })
                    .setNegativeButton(context.getString(R.string.cancel), null)
                    .create();
        }

        @Override
        public void saveState(Bundle outState, int dialogId) {
        }

        @Override
        public void restoreState(Bundle inState, int dialogId) {
        }

        @Override
        public void prepare(Dialog dialog) {
        }
    }

    public void postOnHandler(Runnable runnable) {
        mHandler.post(runnable);
    }

    public RequestManager getRequestManager() {
        return mRequestManager;
    }

    // This is the base handler for the auth token.
    public class GetAuthTokensCallback implements AccountManagerCallback<Bundle> {
      private AuthService mService;
      private int mRequestCode;
      private boolean mAddAccount;

      public GetAuthTokensCallback(AuthService service, boolean addAccount) {
        mService = service;
        mRequestCode = service.getAuthCode();
        mAddAccount = addAccount;
      }

      @Override
      public void run(AccountManagerFuture<Bundle> amFuture) {
        // Results that arrive after the activity starts finishing are dropped, so no token is
        // cached and no retry happens.
        if (BaseActivity.this.isFinishing()) {
          return;
        }
        Intent outIntent = new Intent();
        try {
          Bundle bundle = amFuture.getResult();
          mService.setPreferredAccount(
              bundle.getString(AccountManager.KEY_ACCOUNT_NAME),
              bundle.getString(AccountManager.KEY_ACCOUNT_TYPE));
          // The add-account callback only records the chosen account, and the other callback
          // delivers the token.
          if (!mAddAccount) {
            outIntent.putExtras(bundle);
            BaseActivity.this.onActivityResult(mRequestCode, Activity.RESULT_OK, outIntent);
          }
        } catch (OperationCanceledException ce) {
          // Every failure is reported as RESULT_CANCELED. completeGetAuthToken then finishes the
          // activity.
          BaseActivity.this.onActivityResult(mRequestCode, Activity.RESULT_CANCELED, outIntent);
        } catch (IOException ioe) {
          BaseActivity.this.onActivityResult(mRequestCode, Activity.RESULT_CANCELED, outIntent);
        } catch (AuthenticatorException e) {
          BaseActivity.this.onActivityResult(mRequestCode, Activity.RESULT_CANCELED, outIntent);
        }
      }
    }

    public static final class BackgroundThread extends Thread {
      public BackgroundThread(final Runnable runnable) {
        // Runs the runnable at background thread priority.
        super(new Runnable() {
          @Override
          public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
          }
        });
      }
    }

    public void showSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public abstract static class CacheCheckingBaseAction extends BaseAction {
        public CacheCheckingBaseAction(BaseActivity baseActivity) {
            super(baseActivity);
        }

        public void tryLoadFromCacheAndDisplay() {
            // This flag makes the later executeAction skip both reset and prepare, so the requests
            // queued here are reused for the network fetch.
            setTriedLoadFromCache(true);
            prepare();
            mActionRequestManager.doRequestsFromCache(false);
            boolean loadedFromCache = isLoadedFromCache();
            // The subclass decides whether the cache was enough. If it was, executeAction later
            // skips the network and runs only the sub-action.
            setLoadedFromCache(loadedFromCache);

            if (loadedFromCache) {
                displayResults();
            }
        }

        public abstract boolean isLoadedFromCache();
    }

    public abstract class AssetInfoLoader extends BaseAction {
        private final Iterable<String> mAssetIds;
        private final AssetService mAssetService;
        private final AssetItemAdapter mAssetAdapter;
        private final boolean mLoadExtendedInfo;
        private int mNumAssets;

        public AssetInfoLoader(
                final Iterable<String> assetIds,
                final AssetItemAdapter assetAdapter,
                boolean loadExtendedInfo) {
            super(BaseActivity.this);
            mAssetIds = assetIds;
            mNumAssets = 0;
            mAssetService = new AssetService(
                mActionRequestManager, ServiceLocator.getCacheManager());
            mAssetAdapter = assetAdapter;
            mLoadExtendedInfo = loadExtendedInfo;
        }

        public AssetInfoLoader(
                final String assetId,
                final AssetItemAdapter assetAdapter,
                boolean loadExtendedInfo) {
            // This shorthand loads a single asset.
            this(Collections.singletonList(assetId), assetAdapter, loadExtendedInfo);
        }

        @Override
        public void prepare() {
            AssetRequest assetRequest = new AssetRequest();
            // The counter is reset before counting, so preparing again does not add to an old
            // count.
            mNumAssets = 0;
            for (String id : mAssetIds) {
                assetRequest.addAssetId(id);
                ++mNumAssets;
            }
            assetRequest.setRetrieveExtendedInfo(mLoadExtendedInfo);
            mAssetService.queueGetAssets(assetRequest, mAssetAdapter);
        }

        @Override
        public void displayResults() {
            // A mismatch is only logged, and missing assets are not retried.
            if (mAssetAdapter.getCount() != mNumAssets) {
                Log.w("Couldn't load all assets: " + mNumAssets + " " + mAssetAdapter.getCount());
            }
        }
    }

    protected class SnippetInitializer implements AssetItemAdapter.OnImagesLoadedListener {
        private AssetItemAdapter mHeaderAdapter;
        private AssetService mAssetService;

        public SnippetInitializer(AssetItemAdapter adapter, AssetService assetService) {
            mHeaderAdapter = adapter;
            mAssetService = assetService;

            // Update the view when the controller loads the asset
            mHeaderAdapter.addImagesLoadedListener(this);
            mHeaderAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
            mHeaderAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateSnippet();
                }
            });
        }

        public void updateSnippet() {
            // App info container
            FrameLayout appInfoContainer = (FrameLayout) findViewById(R.id.app_info_container);
            // This adapter should only have one element, so we use position 0
            final View snippetView = mHeaderAdapter.getView(0, null, null);
            appInfoContainer.removeAllViews();
            appInfoContainer.addView(snippetView);
        }

        @Override
        public void onImageLoaded(
                int index, Asset.AppImageUsage usage, int id) {
            if (usage == Asset.AppImageUsage.ICON) {
                // The image view with the icon id
                ImageView appIconView = (ImageView) findViewById(R.id.app_icon);
                // Layouts without the icon view ignore icon loads.
                if (appIconView != null) {
                    BitmapDrawable iconDrawable = mHeaderAdapter
                        .getBitmapAt(index, usage);
                    appIconView.setImageDrawable(iconDrawable);
                    appIconView.invalidate();
                }
            }
        }

        public void sendRequest(String assetId) {
            AssetRequest request = new AssetRequest();
            request.addAssetId(assetId);
            mAssetService.queueGetAssets(request, mHeaderAdapter);
        }
    }
}
