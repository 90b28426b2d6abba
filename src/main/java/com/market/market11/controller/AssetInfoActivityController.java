/*
 * Turns numeric request ids from an asset detail screen into actions on the asset stored under the
 * "asset" shared parameter, and turns results from the screens it starts into follow-up steps.
 * handleRequest sends each id to a handler that starts another screen, starts a download or queues
 * a review change. handleResult reads the request code each screen was started with (0 permissions
 * during install, 1 buy, 2 flag, 3 uninstall, 4 permissions, 5 comments, 6 similar) and picks the
 * follow-up. The activity's shared parameters are the shared state: handlers read "rating",
 * "comment" and "auto_update", and ModifyCommentAction writes rating and comment back. Progress
 * reaches the screen as updateActivity state codes.
 */
package com.market.market11.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.net.Uri;
import android.os.RemoteException;
import android.webkit.URLUtil;

import com.market.market11.AssetPermissionsSubActivity;
import com.market.market11.BaseActivity;
import com.market.market11.CommentsActivity;
import com.market.market11.FlagContentActivity;
import com.market.market11.GetAssetAsynchRequest;
import com.market.market11.R;
import com.market.market11.SearchAssetListActivity;
import com.market.market11.ServiceLocator;
import com.market.market11.SimilarAssetListActivity;
import com.market.market11.UninstallActivity;
import com.market.market11.VendingApplication;
import com.market.market11.api.AssetService;
import com.market.market11.api.ModifyCommentService;
import com.market.market11.billing.BuyPageActivity;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.Asset;
import com.market.market11.model.Comment;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.ModifyCommentRequest;
import com.market.market11.util.CommentUtil;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

public class AssetInfoActivityController implements ResultsController {

    public AssetInfoActivityController() {
    }

    @Override
    public void handleRequest(int requestId, final BaseActivity activity) {
        // Every request needs the asset, so callers must store it under "asset" first; with none
        // stored the request is only logged and dropped.
        Asset asset = (Asset) activity.getSharedParameters().get("asset");
        if (asset == null) {
            Log.w("asset is null");
            return;
        }

        // An id with no case here falls through the switch and does nothing.
        switch (requestId) {
            case 0:
                // Request 0 starts the install flow. An asset that is not installable is ignored,
                // an installed one only sends state 3 to the screen, and any other asset goes to
                // the space check, which can lead to handleDoInstall or to the buy screen.
                if (asset.isInstallable()) {
                    if (asset.isInstalled()) {
                        handlePackageAlreadyInstalled(activity, asset);
                    } else {
                        handleCheckForEnoughSpace(activity, asset);
                    }
                }
                break;
            case 14:
                handleCheckForEnoughSpace(activity, asset);
                break;
            case 17:
                handleDoInstall(activity, asset);
                break;
            case 2:
                handleUninstall(activity, asset);
                break;
            case 7:
                handleCancelDownload(activity, asset);
                break;
            case 18:
                handleAutoUpdateChanged(activity, asset);
                break;
            case 4:
                handleLaunch(activity, asset);
                break;
            case 8:
                handleViewPublisherApps(activity, asset);
                break;
            // Both ids open the same permissions screen. Id 20 marks it as part of installing, so
            // an OK from it returns with request code 0 and restarts the install flow.
            case 9:
            case 20:
                handleViewSecurityPermissions(activity, asset,
                        requestId == 20);
                break;
            case 21:
                handleViewSimilar(activity, asset);
                break;
            case 5:
                handleFlagItem(activity, asset);
                break;
            case 6:
                handleEmailContact(activity, asset);
                break;
            case 15:
                handleWebsiteContact(activity, asset);
                break;
            case 16:
                handlePhoneContact(activity, asset);
                break;
            case 10:
                handleViewComments(activity, asset);
                break;
            case 11:
                handleClearReview(activity, asset);
                break;
            case 12:
                handleModifyComment(activity, asset);
                break;
            case 13:
                handleModifyRating(activity, asset);
                break;
            case 19:
                handleShare(activity, asset);
                break;
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, BaseActivity activity) {
        Asset asset = (Asset) activity.getSharedParameters().get("asset");
        // Result code 10 is a custom value sent back by the comments screen. Any code other than
        // OK, cancel or 10 is only logged, and handling still goes on.
        if (resultCode != Activity.RESULT_OK &&
                resultCode != Activity.RESULT_CANCELED &&
                resultCode != 10) {
            Log.e("Unexpected activity result: " + resultCode);
        }
        // If the asset is not available yet, the result goes back to the activity to be handled
        // later, so it is not lost.
        if (asset == null) {
            activity.deferResultHandling(requestCode, resultCode);
            return;
        }

        switch (requestCode) {
            // Code 0 comes from the permissions screen opened during install. An OK reruns request
            // 0, so an asset that is installable but not installed moves on to the space check.
            case 0:
                // User accepted the permissions
                if (resultCode == Activity.RESULT_OK) {
                    handleRequest(0, activity);
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    handleBuyDownload(activity, asset);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    handleFlagContentComplete(activity);
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    handleUninstallComplete(activity);
                }
                break;
            // Codes 4 and 6 (plain permissions view and the similar list) need no follow-up. They
            // are listed so that they are not logged as unexpected.
            case 4:
                break;
            // The comments screen returns 10 when the reviews changed, and that refreshes this
            // screen with state 9.
            case 5:
                if (resultCode == 10) {
                    handleCommentsChanged(activity);
                }
                break;
            case 6:
                break;
            default:
                Log.e("Unexpected activity requestCode: " + requestCode);
        }
    }

    /**
     * Removes the stored rating and comment so the screen keeps no stale review. It then starts an
     * action with both set to null, which ModifyCommentAction treats as a delete.
     */
    private void handleClearReview(BaseActivity activity, Asset asset) {
        activity.getSharedParameters()
                .remove("rating");
        activity.getSharedParameters()
                .remove("comment");
        activity.startAction(new ModifyCommentAction(asset.getLocalId(), null, null, activity));
    }

    private void handleModifyRating(BaseActivity activity, Asset asset) {
        // The rating must be stored as an Integer under "rating"; a missing value fails when it is
        // unboxed here.
        int rating = (Integer)
                activity.getSharedParameters().get("rating");
        activity.startAction(new ModifyCommentAction(asset.getLocalId(), rating, null, activity));
    }

    private void handleModifyComment(BaseActivity activity, Asset asset) {
        // If no comment is stored, both rating and comment reach the action as null, and the
        // action becomes a delete.
        String comment = (String) activity.getSharedParameters()
                .get("comment");
        activity.startAction(new ModifyCommentAction(asset.getLocalId(), null, comment, activity));
    }

    /**
     * Runs after the buy screen returns OK. The toast text depends on whether the asset is free.
     */
    private void handleBuyDownload(BaseActivity activity, Asset asset) {
        activity.displayToast(
                asset.isFree() ? R.string.download_toast : R.string.buy_download_toast);
        postProcessDownload(activity);
    }

    /**
     * A free or already owned asset is fetched at once. Any other asset opens the buy screen with
     * request code 1, and an OK from it reaches handleBuyDownload.
     */
    private void handleDoInstall(BaseActivity activity, Asset asset) {
        if (asset.isFree() || asset.isOwnedByUser()) {
            // Clear the refund period
            if (asset.isInstalled() && !asset.isUpdate()) {
                Asset.setRefundTimeoutByPackageName(asset.getApplicationPackageName(), null);
            }
            ServiceLocator.getAsynchRequestRunner().runRequest(
                    new GetAssetAsynchRequest(asset, activity));
            activity.displayToast(R.string.download_toast);
            postProcessDownload(activity);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(activity.getContext(), BuyPageActivity.class);
            intent.putExtra("assetid",
                    AssetInfoActivityController.getIdFromServer(asset));
            activity.startActivityForResult(intent,
                    1);
        }
    }

    /**
     * Shared tail of both download paths. It requests a heartbeat, invalidates the cached list of
     * downloads so it is loaded again, and sends state 10 to the screen.
     */
    private void postProcessDownload(BaseActivity activity) {
        VendingApplication.getVendingApplication().getGTalkServiceHelper().requestSendHeartbeat();
        new AssetService(null, ServiceLocator.getCacheManager()).invalidateMyDownloads();
        activity.updateActivity(10);
    }

    private void handleFlagContentComplete(BaseActivity activity) {
        activity.displayToast(R.string.flag_item_toast);
    }

    private void handleCancelDownload(BaseActivity activity, Asset asset) {
        LocalAsset la = asset.findMatchingLocalAsset();
        ServiceLocator.getAssetDownloader().cancelDownload(la, activity.getContext());
    }

    private void handleUninstallComplete(BaseActivity activity) {
        activity.updateActivity(11);
    }

    private void handlePackageAlreadyInstalled(BaseActivity activity, Asset asset) {
        activity.updateActivity(3);
    }

    /**
     * Continues an install after the space check. The install goes ahead when the asset is free,
     * is owned, has no refundability flag, or has a refundable next purchase. Example: a paid,
     * unowned asset with hasNextPurchaseRefundable true and isNextPurchaseRefundable false stops
     * here with state 8.
     */
    private void postEnoughSpaceCheck(BaseActivity activity, Asset asset) {
        if (asset.isFree() || asset.isOwnedByUser() || !asset.hasNextPurchaseRefundable() ||
                asset.isNextPurchaseRefundable()) {
            handleDoInstall(activity, asset);
        } else {
            activity.updateActivity(8);
        }
    }

    /**
     * Only an installed asset opens the uninstall screen, which gets both the local id and the
     * server id. An OK from it comes back with code 3 and sends state 11.
     */
    private void handleUninstall(BaseActivity activity, Asset asset) {
        if (!asset.isInstalled()) {
            Log.w("Tried to uninstall asset which is not installed: " + asset.getId());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(activity.getContext(), UninstallActivity.class);
            intent.putExtra("assetid", asset.getLocalId());
            intent.putExtra("assetidserver",
                    AssetInfoActivityController.getIdFromServer(asset));
            activity.startActivityForResult(intent, 3);
        }
    }

    /**
     * If the asset has no launch intent, an alert shows the asset title formatted into the
     * no-activity template.
     */
    private void handleLaunch(BaseActivity activity, Asset asset) {
        Intent launchIntent = asset.getLaunchIntent(activity.getContext());
        if (launchIntent != null) {
            activity.startActivity(launchIntent);
        } else {
            String msg = activity.getContext().getString(
                    R.string.package_has_no_gui_activity_template);
            msg = String.format(msg, asset.getTitle());
            String title = activity.getContext().getString(R.string.dialog_title);
            activity.displayAlertMessage(title, msg);
        }
    }

    private void handleViewPublisherApps(BaseActivity activity, Asset asset) {
        // Builds a search query from the owner id and opens it in the search list as an
        // ACTION_SEARCH query.
        String searchQueryForPublisher = Util.getSearchQueryForPublisher(asset.getOwnerId());
        Intent intent = new Intent();
        intent.setClass(activity.getContext(), SearchAssetListActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, searchQueryForPublisher);
        activity.startActivity(intent);
    }

    private void handleViewSecurityPermissions(BaseActivity activity, Asset asset,
            boolean duringInstall) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity.getContext(), AssetPermissionsSubActivity.class);
        intent.putExtra("assetid",
                AssetInfoActivityController.getIdFromServer(asset));
        intent.putExtra("during_install_flow", duringInstall);
        // Request code 0 makes the OK result restart the install flow. Code 4 is ignored by
        // handleResult.
        activity.startActivityForResult(intent,
                duringInstall ? 0 :
                        4);
    }

    private void handleFlagItem(BaseActivity activity, Asset asset) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity.getContext(), FlagContentActivity.class);
        intent.putExtra("assetid", asset.getLocalId());
        // Tells the flag screen whether the user ever installed the asset. An OK from it comes
        // back with code 2 and shows the flag confirmation toast.
        intent.putExtra("EverInstalled", asset.isEverInstalledByUser());
        activity.startActivityForResult(intent, 2);
    }

    private void handleEmailContact(BaseActivity activity, Asset asset) {
        String emailAddress = asset.getContactEmail();
        // A missing email becomes an empty mailto address, so Uri.fromParts still gets a string.
        // The asset title fills the subject.
        Uri emailUri = Uri.fromParts("mailto", emailAddress == null ? "" : emailAddress, null);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, asset.getTitle());
        activity.startActivity(emailIntent);
    }

    private void handleWebsiteContact(BaseActivity activity, Asset asset) {
        // guessUrl adds a scheme where it can. An invalid result opens nothing, and a valid URL
        // with no app to handle it is only logged.
        String url = URLUtil.guessUrl(asset.getContactWebsite());
        if (URLUtil.isValidUrl(url)) {
            Uri uri = Uri.parse(url);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(webIntent);
            } catch (ActivityNotFoundException ex) {
                Log.w("Invalid url: " + url);
            }
        }
    }

    private void handlePhoneContact(BaseActivity activity, Asset asset) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Uri uri = Uri.fromParts("tel", asset.getContactPhone(), null);
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, uri);
        activity.startActivity(phoneIntent);
    }

    private void handleViewComments(BaseActivity activity, Asset asset) {
        Intent intent = new Intent();
        intent.setClass(activity.getContext(), CommentsActivity.class);
        intent.putExtra("assetid",
                AssetInfoActivityController.getIdFromServer(asset));
        intent.putExtra("asset_name", asset.getTitle());
        // Started with code 5 so that a result of 10, meaning the reviews changed, can refresh
        // this screen.
        activity.startActivityForResult(intent, 5);
    }

    private void handleViewSimilar(BaseActivity activity, Asset asset) {
        Intent intent = new Intent();
        intent.setClass(activity.getContext(), SimilarAssetListActivity.class);
        intent.putExtra("assetid",
                AssetInfoActivityController.getIdFromServer(asset));
        intent.putExtra("asset_package", asset.getApplicationPackageName());
        activity.startActivityForResult(intent, 6);
    }

    private void handleCommentsChanged(BaseActivity activity) {
        activity.updateActivity(9);
    }

    private void handleAutoUpdateChanged(BaseActivity activity, Asset asset) {
        // The flag must be stored as a Boolean under "auto_update". True maps to ENABLED and false
        // maps to DISABLED.
        boolean enabled = (Boolean)
                activity.getSharedParameters().get("auto_update");
        final LocalAssetInfo.AutoUpdateState state =
                enabled ? LocalAssetInfo.AutoUpdateState.ENABLED :
                LocalAssetInfo.AutoUpdateState.DISABLED;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Saves the state in the local asset database, keyed by local id, and then sends
                // state 13 to the screen.
                ServiceLocator.getLocalAssetDatabase().updateAutoUpdateStateOfAsset(asset.getLocalId(),
                        state);
                activity.updateActivity(13);
            }
        }).run();
    }

    private void handleShare(BaseActivity activity, Asset asset) {
        final Context context = activity.getContext();
        // The share text is the configured app-info URL with the server id added to the end. It is
        // sent as plain text through a chooser, and if no app can receive it a toast says so.
        String assetUri = VendingGservicesKeys.VENDING_APP_INFO_URL.get();
        String shareText = assetUri + AssetInfoActivityController.getIdFromServer(asset);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain"); // Simple text sharing
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        String chooseTitle = context.getString(R.string.market_share_chooser_titler);
        Intent chooser = Intent.createChooser(intent, chooseTitle);
        try {
            activity.startActivity(chooser);
        } catch (android.content.ActivityNotFoundException ex) {
           activity.displayToast(R.string.market_no_share_apps);
        }
    }

    /**
     * The buy, permissions, comments, similar and share paths get the asset id through this
     * method. Uninstall, flag and review changes use getLocalId instead.
     */
    public static String getIdFromServer(Asset asset) {
        return asset.getId();
    }

    private void handleCheckForEnoughSpace(final BaseActivity activity, final Asset asset) {
        final Context context = activity.getContext();
        IPackageDataObserver.Stub observer = new IPackageDataObserver.Stub() {

            @Override
            public void onRemoveCompleted(final String packageName, final boolean succeeded) {
                // The result is handed to the activity through postRunnable. The screen first gets
                // state 5, and nothing more happens if the activity is paused by then.
                activity.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        activity.updateActivity(5);
                        if (!activity.isPaused()) {
                            // Success goes on to postEnoughSpaceCheck. Failure sends state 12 and
                            // shows a no-space alert titled with the asset name.
                            if (succeeded) {
                                postEnoughSpaceCheck(activity, asset);
                            } else {
                                activity.updateActivity(
                                        12);
                                activity.displayAlertMessage(asset.getTitle(),
                                        context.getString(R.string.no_space));
                            }
                        }
                    }
                });
            }
        };

        try {
            observer.onRemoveCompleted(null, true);
        } catch (RemoteException e) {
            Log.w("Space check failed: " + e);
        }
    }

    /**
     * Action that changes the user's review of one asset, keyed by local id. A null rating and a
     * null comment together mean delete; otherwise only the parts that are not null are sent.
     */
    static class ModifyCommentAction extends BaseActivity.BaseAction {
        private final BaseActivity mBaseActivity;
        private final String mAssetId;
        private Integer mRating;
        private String mCommentString;

        public ModifyCommentAction(String assetId, Integer rating, String commentString,
                BaseActivity activity) {
            super(activity);
            mBaseActivity = activity;
            mAssetId = assetId;
            mRating = rating;
            mCommentString = commentString;
        }

        @Override
        public void prepare() {
            boolean deleteRequested = false;
            ModifyCommentRequest modifyRequest = new ModifyCommentRequest();
            modifyRequest.setAssetId(mAssetId);

            // Both values null is the delete signal used by handleClearReview, and no Comment
            // object is built in that case.
            if (mRating == null && mCommentString == null) {
                // Deleting
                deleteRequested = true;
                modifyRequest.setDeleteComment(true);
            } else {
                Comment comment = new Comment();
                if (mRating != null) {
                    comment.setRating(mRating);
                }
                if (mCommentString != null) {
                    comment.setBody(mCommentString);
                }
                modifyRequest.setComment(comment);
            }

            // The modify request is queued through ModifyCommentService on the action's request
            // manager.
            ModifyCommentService commentUpdateService =
                new ModifyCommentService(mActionRequestManager);
            commentUpdateService.queueModifyComment(modifyRequest);

            // After queuing, the screen is updated. A delete sends state 2. Otherwise a rating is
            // stored back and sends state 0, and a comment is stored back and sends state 1; both
            // happen when both are set.
            if (deleteRequested) {
                mBaseActivity.updateActivity(2);
            } else {
                if (mRating != null) {
                    mBaseActivity.getSharedParameters().put(
                            "rating", mRating);
                    mBaseActivity.updateActivity(0);
                }
                if (mCommentString != null) {
                    mBaseActivity.getSharedParameters().put(
                            "comment", mCommentString);
                    mBaseActivity.updateActivity(1);
                }
            }
            // Cached comment responses for this asset are invalidated so that the next load of
            // comments shows the change.
            CommentUtil.invalidateCachedCommentsResponses(mAssetId, true);
        }

        /**
         * There are no results to show; every update happens in prepare.
         */
        @Override
        public void displayResults() {
        }
    }
}
