package com.market.market11.billing;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.Asset;
import com.market.market11.model.GetImageResponse;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.PurchaseMetadataResponse;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseProductResponse;
import com.market.market11.util.Log;
import com.market.market11.util.Md5Util;

/**
 * This abstract class groups all method needed to process a purchase.
 *
 */
public abstract class BasePurchaseActivity extends BaseActivity
        implements PurchasePostAction.PurchasePostActionListener {
    /**
     * Static, so every purchase activity shares one choice; each onCreate overwrites it with the
     * value read from the service setting.
     */
    protected static AuthService sCheckoutService = AuthService.CHECKOUT;

    // This is the checkout auth token for the current user.
    protected static String sCheckoutToken;

    // The asset id for the current asset being purchased. NULL, if asset id wasn't set yet.
    protected String mAssetId;

    // Are we purchasing an InApp Purchase?
    protected boolean mIsInAppPurchase;

    // Calling package name for InApp Purchases.
    protected String mPackageName;

    // Calling version code for InApp Purchases.
    protected int mVersionCode;

    // The root view used by this activity. This field is initialized in onCreate.
    protected View mRootView;

    // The view that is used to hold the {@link TitleBar}.
    protected View mTitleBarView;

    // The cache signatureHash, need to invalidate in onStart.
    private byte[] mCachedSignatureHash;

    // The cache package name for signatureHash.
    private String mCachedPackageName;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run before getTitleBarView, whose default returns mRootView; if createView returns
        // null, both fields stay null until onStart supplies a view.
        mRootView = createView(icicle);
        mTitleBarView = getTitleBarView();

        // Re-read on each onCreate so a change to the setting takes effect for the next purchase
        // screen.
        sCheckoutService = determineCheckoutAuthService();

        // Dropped so a new instance never reuses a hash computed for another package.
        mCachedSignatureHash = null;

        // Get the asset id from bundle and from intent if it is not already set.
        mAssetId = icicle != null ? icicle.getString("assetid") : null;
        Intent intent = getIntent();
        if (mAssetId == null) {
            mAssetId = intent.getStringExtra("assetid");
        }

        // Only ids with the "inapp:" prefix read package and version extras; for other ids
        // mPackageName stays null and mVersionCode stays 0.
        if (mAssetId != null && mAssetId.startsWith("inapp:")) {
            mIsInAppPurchase = true;
            mPackageName = intent.getStringExtra("asset_package");
            // A missing version extra gives 0.
            mVersionCode = intent.getIntExtra("asset_version_code", 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on every start, since the calling app may have been reinstalled with another
        // signing certificate while this activity was stopped.
        mCachedSignatureHash = null;
        View newRootView = createViewOnStart();
        // A null result keeps the views from onCreate; a new view replaces both the root and the
        // title bar view.
        if (newRootView != null) {
            mRootView = newRootView;
            mTitleBarView = getTitleBarView();
        }
    }

    /*
     * Creates and sets the root view and sets that as the content view.
     *
     * @param icicle the icicle
     * @return the root view
     */
    protected View createView(Bundle icicle) {
        return null;
    }

    /*
     * Creates and sets the root view and sets that as the content view.
     *
     * @return the root view
     */
    protected View createViewOnStart() {
        return null;
    }

    /**
     * Returns the {@link TitleBar} {@link View}.
     *
     * @return the {@link View} containing a {@link TitleBar}.
     */
    protected View getTitleBarView() {
        // Default assumes the title bar widgets are in the root view; subclasses with a separate
        // bar override this.
        return mRootView;
    }

    /**
     * Displays the supplied information about an asset in a title bar.
     *
     * @param title {@link String} title of the asset.
     * @param creator {@link String} name of the asset creator.
     * @param rating {@link Float} value for the assets 5 star system rating.
     * @param formattedOfferPrice {@link String} for the price.
     */
    protected void displayTitleBar(String title, String creator, float rating,
            String formattedOfferPrice) {
        // Skips all view work once the activity is destroyed, which a late async callback can
        // otherwise hit.
        if (!mDestroyed) {
            TextView assetName = (TextView) mTitleBarView.findViewById(R.id.title);
            assetName.setText(title);
            // For when the title is too long.
            assetName.setSelected(true);

            TextView assetCreator = (TextView) mTitleBarView.findViewById(R.id.creator);
            assetCreator.setText(getString(R.string.by_creator, creator));

            RatingBar assetRating = (RatingBar) mTitleBarView.findViewById(R.id.rating);
            // A negative rating means "no rating": the bar becomes INVISIBLE, not GONE, so the
            // layout keeps its space.
            if (rating >= 0) {
                assetRating.setRating(rating);
                assetRating.setVisibility(View.VISIBLE);
            } else {
                assetRating.setVisibility(View.INVISIBLE);
            }

            TextView assetPrice = (TextView) mTitleBarView.findViewById(R.id.price);
            // A null price hides the price field the same way, keeping its space.
            if (formattedOfferPrice != null) {
                assetPrice.setText(formattedOfferPrice);
                assetPrice.setVisibility(View.VISIBLE);
            } else {
                assetPrice.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Determines which checkout service to use.
     * @return {@code CHECKOUT_QA} or {@code CHECKOUT_SANDBOX} if the QA checkout service or
     *         sandbox checkout service is to be used, {@code CHECKOUT} otherwise.
     */
    protected AuthService determineCheckoutAuthService() {
        String useQaCheckoutService = VendingGservicesKeys.VENDING_USE_CHECKOUT_QA_SERVICE.get();
        // Case-insensitive; "true" selects QA, "sandbox" selects sandbox, and any other value,
        // including null, selects the production service.
        return "true".equalsIgnoreCase(useQaCheckoutService) ? AuthService.CHECKOUT_QA :
                "sandbox".equalsIgnoreCase(useQaCheckoutService) ?
                AuthService.CHECKOUT_SANDBOX : AuthService.CHECKOUT;
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
    }

    @Override
    public void onAssetLoaded() {
    }

    @Override
    public void onImageLoaded(GetImageResponse response, Asset.AppImageUsage usage) {
    }

    @Override
    public void onPostResponse(PurchasePostResponse postResult) {
    }

    @Override
    public void onPurchaseProductResponse(PurchaseProductResponse productResult) {
    }

    @Override
    public void onPurchaseMetadataResponse(PurchaseMetadataResponse metadata) {
    }

    @Override
    public void onPurchasePostError() {
        Log.e("PurchasePost error");
    }

    /**
     * Returns the signatureHash to supplied app's signing certificate.
     *
     * @param appPackage {@link String} containing the package name of the app in question.
     * @return {@link byte[]}
     */
    public byte[] computeSignatureHash(String appPackage) {
        // One-entry cache keyed by package name; asking for another package recomputes and
        // replaces it.
        if (mCachedSignatureHash == null || !appPackage.equals(mCachedPackageName)) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm
                        .getPackageInfo(appPackage, PackageManager.GET_SIGNATURES);
                // Only the first signing certificate is hashed; apps signed with several
                // certificates are identified by that one alone.
                byte[] sigArray = packageInfo.signatures[0].toByteArray();
                mCachedSignatureHash = Md5Util.secureHashBytes(sigArray);
                mCachedPackageName = appPackage;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Package name not found: " + appPackage);
                // An uninstalled package returns null and keeps the previous cache entry.
                return null;
            }
        }
        return mCachedSignatureHash;
    }
}
