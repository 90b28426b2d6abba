/*
 * Runs purchase-related requests in phases over one request manager. A queued asset request runs
 * alone first; failing that, an icon fetch by asset id runs alone; otherwise the metadata, post,
 * product and image requests go out together. Queue methods fill single slots, prepare sends the
 * phase those slots select, and displayResults reads each answer back from the same service for
 * the listener. After an asset or icon phase, start runs again while any slot is still filled, so
 * phases chain until the last one clears everything, and a failed phase's slots move to the mLast
 * fields that retry restores.
 */
package com.market.market11.billing;

import android.os.SystemClock;

import com.market.market11.BaseActivity;
import com.market.market11.ServiceLocator;
import com.market.market11.api.AssetService;
import com.market.market11.api.GetImageService;
import com.market.market11.api.InAppPurchaseService;
import com.market.market11.api.PurchaseMetadataService;
import com.market.market11.api.PurchasePostService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.GetImageResponse;
import com.market.market11.model.PurchaseInfo;
import com.market.market11.model.PurchaseMetadataRequest;
import com.market.market11.model.PurchaseMetadataResponse;
import com.market.market11.model.PurchasePostRequest;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseProductRequest;
import com.market.market11.model.PurchaseProductResponse;

public class PurchasePostAction extends BaseActivity.BaseAction {
    /**
     * The listener that will be notified when new data is loaded or if an
     * error occurs while loading data.
     */
    public interface PurchasePostActionListener {
        /**
         * Called with the image service's response; imageUsage is ICON for the asset-id icon phase
         * and the queued usage for the final phase.
         */
        void onImageLoaded(GetImageResponse imageResponse, Asset.AppImageUsage imageUsage);

        void onPostResponse(PurchasePostResponse response);

        void onPurchaseProductResponse(PurchaseProductResponse response);

        void onPurchaseMetadataResponse(PurchaseMetadataResponse response);

        /**
         * Carries no data: prepare passes the receiver given to queueAssetRequest to the asset
         * service along with the request.
         */
        void onAssetLoaded();

        void onPurchasePostError();
    }

    private final PurchasePostService mPurchasePostService;
    private final InAppPurchaseService mInAppPurchaseService;
    private final PurchaseMetadataService mPurchaseMetadataService;
    private final AssetService mAssetService;
    private final GetImageService mImageService;
    private PurchasePostActionListener mListener;
    private final RequestManager mRequestManager;
    /**
     * Pending slots: non-null means the request is still to be sent in prepare or its response
     * read in displayResults; each mLast field beside it keeps a failed request for retry.
     */
    private PurchasePostRequest mPurchasePostRequest;
    private PurchasePostRequest mLastPurchasePostRequest;
    private PurchaseProductRequest mPurchaseProductRequest;
    private PurchaseProductRequest mLastPurchaseProductRequest;
    private PurchaseMetadataRequest mPurchaseMetadataRequest;
    private PurchaseMetadataRequest mLastPurchaseMetadataRequest;
    private AssetRequest mAssetRequest;
    private AssetRequest mLastAssetRequest;
    private String mAssetId;
    private String mLastAssetId;
    private String mImageId;
    private String mLastImageId;
    /**
     * Stored with mImageId and never cleared, but only read while mImageId is set, so a retried
     * image reuses it.
     */
    private Asset.AppImageUsage mImageUsage;
    /**
     * Kept with mAssetRequest and never cleared, so a retried asset request goes to the same
     * receiver.
     */
    private AssetService.GetAssetsReceiver mGetAssetsReceiver;

    public PurchasePostAction(BaseActivity activity, RequestManager requestManager) {
        // Assigned before setActivity, which hands mRequestManager to the base class and would
        // otherwise hand it null.
        mRequestManager = requestManager;
        setActivity(activity);
        mPurchasePostService = new PurchasePostService(mRequestManager);
        mInAppPurchaseService = new InAppPurchaseService(mRequestManager);
        mAssetService = new AssetService(mRequestManager, ServiceLocator.getCacheManager());
        mPurchaseMetadataService = new PurchaseMetadataService(mRequestManager);
        mImageService = new GetImageService(mRequestManager);
    }

    /**
     * Set the activity for this action.
     */
    @Override
    public void setActivity(BaseActivity activity) {
        super.setActivity(activity, mRequestManager);
    }

    /**
     * Set the listener for this action. Incoming data will be forwarded here.
     */
    public void setListener(PurchasePostActionListener listener) {
        mListener = listener;
    }

    /**
     * Set the activity and listener for this action and start. Incoming data
     * will be forwarded to the listener.
     *
     * @param activity The activity for this action
     * @param listener The listener to receive data forward
     */
    public void start(BaseActivity activity, PurchasePostActionListener listener) {
        setActivity(activity);
        setListener(listener);
        start();
    }

    /**
     * Queues before starting so prepare sees the request; if a post request is already pending,
     * this one is dropped and the older one is sent.
     */
    public void executePostRequest(PurchasePostRequest request, BaseActivity activity,
            PurchasePostActionListener listener) {
        queuePostRequest(request);
        start(activity, listener);
    }

    public void queuePostRequest(PurchasePostRequest request) {
        // First request wins: later calls are ignored until displayResults, onRequestComplete or
        // cancel clears the slot.
        if (PurchasePostAction.this.mPurchasePostRequest == null) {
            PurchasePostAction.this.mPurchasePostRequest = request;
        }
    }

    public void queuePurchaseProductRequest(PurchaseProductRequest request) {
        if (PurchasePostAction.this.mPurchaseProductRequest == null) {
            PurchasePostAction.this.mPurchaseProductRequest = request;
        }
    }

    public void queueAssetRequest(AssetRequest request, AssetService.GetAssetsReceiver receiver) {
        if (PurchasePostAction.this.mAssetRequest == null) {
            PurchasePostAction.this.mAssetRequest = request;
            PurchasePostAction.this.mGetAssetsReceiver = receiver;
        }
    }

    public void queueMetadataRequest(PurchaseMetadataRequest request) {
        if (PurchasePostAction.this.mPurchaseMetadataRequest == null) {
            PurchasePostAction.this.mPurchaseMetadataRequest = request;
        }
    }

    public void queueImageRequest(Asset.AppImageUsage imageUsage, String imageId) {
        // The guard checks only mImageId, so a second call while an image is pending keeps both
        // the first id and the first usage.
        if (PurchasePostAction.this.mImageId == null) {
            PurchasePostAction.this.mImageUsage = imageUsage;
            PurchasePostAction.this.mImageId = imageId;
        }
    }

    public void queueIconRequest(String assetId) {
        if (PurchasePostAction.this.mAssetId == null) {
            PurchasePostAction.this.mAssetId = assetId;
        }
    }

    @Override
    public void prepare() {
        SystemClock.elapsedRealtime();
        // An asset request takes priority and holds back every other request this round;
        // displayResults must check in the same order to read the right responses.
        if (mAssetRequest != null) {
            mAssetService.queueGetAssets(mAssetRequest, mGetAssetsReceiver);
        } else if (mAssetId != null) {
            mImageService.getImage(mAssetId, Asset.AppImageUsage.ICON, 0,
                    PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
        } else {
            if (mPurchaseMetadataRequest != null) {
                mPurchaseMetadataService.queueGetPurchaseMetadata(mPurchaseMetadataRequest);
            }
            if (mPurchasePostRequest != null) {
                mPurchasePostService.purchasePost(mPurchasePostRequest);
            }
            if (mPurchaseProductRequest != null) {
                mInAppPurchaseService.queueRequest(mPurchaseProductRequest);
            }
            if (mImageId != null) {
                mImageService.getImage(null, mImageUsage, mImageId, PurchaseInfo.ProductType.MARKET_PRODUCT);
            }
        }
    }

    @Override
    public void displayResults() {
        // Mirrors prepare's order so each response comes from the service that was called;
        // mListener is used without a null check, so a listener must be set before results arrive.
        if (mAssetRequest != null) {
            mListener.onAssetLoaded();
            // Clearing the asset slot first lets the next start take the icon or final phase
            // instead of resending the asset request.
            PurchasePostAction.this.mAssetRequest = null;
            PurchasePostAction.this.mLastAssetRequest = null;
            // With an asset request and a post request queued, the first round sends only the
            // asset request; here its slot is cleared, the post slot is still set, so start runs
            // again and sends the post.
            startRemainingRequests();
        } else if (mAssetId != null) {
            GetImageResponse imageResponse = mImageService.getResponse();
            mListener.onImageLoaded(imageResponse, Asset.AppImageUsage.ICON);
            PurchasePostAction.this.mAssetId = null;
            PurchasePostAction.this.mLastAssetId = null;
            startRemainingRequests();
        } else {
            if (mPurchaseMetadataRequest != null) {
                PurchaseMetadataResponse metadataResponse = mPurchaseMetadataService.getPurchaseMetadataResponse();
                mListener.onPurchaseMetadataResponse(metadataResponse);
            }
            if (mPurchasePostRequest != null) {
                PurchasePostResponse postResponse = mPurchasePostService.getPurchasePostResponse();
                mListener.onPostResponse(postResponse);
            }
            if (mPurchaseProductRequest != null) {
                PurchaseProductResponse productResponse = mInAppPurchaseService.getPurchaseProductResponse();
                mListener.onPurchaseProductResponse(productResponse);
            }
            if (mImageId != null) {
                GetImageResponse imageResponse = mImageService.getResponse();
                mListener.onImageLoaded(imageResponse, mImageUsage);
            }
            resetRequests();
        }
    }

    private void startRemainingRequests() {
        // Lists every slot the later phases use; a slot left out here would stay unsent until the
        // next outside call to start.
        if (mPurchaseMetadataRequest != null || mPurchaseProductRequest != null || mPurchasePostRequest != null
                || mImageId != null || mAssetId != null) {
            PurchasePostAction.this.start();
        }
    }

    @Override
    public void cancel() {
        // Also drops the mLast copies, so a retry after cancel has nothing of this action's own to
        // restore.
        super.cancel();
        resetRequests();
    }

    private void resetRequests() {
        mPurchaseMetadataRequest = null;
        mLastPurchaseMetadataRequest = null;
        mAssetRequest = null;
        mLastAssetRequest = null;
        mPurchasePostRequest = null;
        mLastPurchasePostRequest = null;
        mPurchaseProductRequest = null;
        mLastPurchaseProductRequest = null;
        mImageId = null;
        mLastImageId = null;
        mAssetId = null;
        mLastAssetId = null;
    }

    @Override
    protected void onRequestComplete(boolean isSuccess) {
        // Only the slots of the phase that ran move to mLast, so requests for later phases stay
        // queued.
        if (!isSuccess) {
            if (mAssetRequest != null) {
                mLastAssetRequest = mAssetRequest;
                mAssetRequest = null;
            } else if (mAssetId != null) {
                mLastAssetId = mAssetId;
                mAssetId = null;
            } else {
                mLastPurchaseMetadataRequest = mPurchaseMetadataRequest;
                mLastPurchasePostRequest = mPurchasePostRequest;
                mLastPurchaseProductRequest = mPurchaseProductRequest;
                mLastImageId = mImageId;
                mPurchaseMetadataRequest = null;
                mPurchasePostRequest = null;
                mPurchaseProductRequest = null;
                mImageId = null;
            }
            // Called after the move, so a listener that calls retry at once finds the mLast copies
            // ready.
            mListener.onPurchasePostError();
        }
    }

    @Override
    public void retry() {
        SystemClock.elapsedRealtime();

        // Restores in prepare's priority order, so the restored slot selects the same phase that
        // failed before super.retry runs it again.
        if (mLastAssetRequest != null) {
            mAssetRequest = mLastAssetRequest;
            super.retry();
        } else if (mLastAssetId != null) {
            mAssetId = mLastAssetId;
            super.retry();
        } else {
            // A slot with a failed copy is overwritten by it; a slot without one keeps whatever
            // was queued since the failure.
            if (mLastPurchasePostRequest != null) {
                mPurchasePostRequest = mLastPurchasePostRequest;
            }
            if (mLastPurchaseProductRequest != null) {
                mPurchaseProductRequest = mLastPurchaseProductRequest;
            }
            if (mLastPurchaseMetadataRequest != null) {
                mPurchaseMetadataRequest = mLastPurchaseMetadataRequest;
            }
            if (mLastImageId != null) {
                mImageId = mLastImageId;
            }
            super.retry();
        }
    }

    public AssetService getAssetService() {
        return mAssetService;
    }
}
