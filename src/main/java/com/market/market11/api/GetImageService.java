/*
 * Queues image requests for assets and, as each response arrives, stores the bitmap on the
 * matching Asset and passes request and response to an optional receiver. Every overload ends in
 * the string-id getImage, which builds a request carrying the screen density and size from the
 * device configuration and pairs it with an empty response using any default bitmap config. Only
 * the Asset overload records the asset in mLoadingAssets, which onResponse looks up by asset id to
 * mark that image as loaded.
 */
package com.market.market11.api;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.market.market11.VendingApplication;
import com.market.market11.model.Asset;
import com.market.market11.model.DeviceConfiguration;
import com.market.market11.model.GetImageRequest;
import com.market.market11.model.GetImageResponse;
import com.market.market11.model.PurchaseInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Service used to call into the Market API to load app images.
 */
public class GetImageService extends BaseService {

    /**
     * Called for each response that carries a non-null bitmap, whether or not its asset is
     * tracked.
     */
    public static interface GetImageReceiver {
        void onGetImageResponse(GetImageRequest request, GetImageResponse response);
    }

    /**
     * Assets keyed by id, added only by getImage(Asset, ...); a later asset with the same id
     * replaces the earlier one.
     */
    private Map<String, Asset> mLoadingAssets = new HashMap<String, Asset>();

    /**
     * While null, no config is set on new responses.
     */
    private Bitmap.Config mDefaultBitmapConfig;

    private final GetImageReceiver mImageReceiver;

    public GetImageService(RequestManager requestManager) {
        super(requestManager);
        // With no receiver, responses only update tracked assets.
        mImageReceiver = null;
    }

    public GetImageService(RequestManager requestManager, GetImageReceiver imageReceiver) {
        super(requestManager);
        mImageReceiver = imageReceiver;
    }

    public void setDefaultBitmapConfig(Bitmap.Config defaultBitmapConfig) {
        mDefaultBitmapConfig = defaultBitmapConfig;
    }

    public void getImage(Asset asset, Asset.AppImageUsage usage, int imageId) {
        getImage(asset.getId(), usage, imageId);
        // Registered so onResponse can find this asset from the request's asset id.
        mLoadingAssets.put(asset.getId(), asset);
    }

    public void getImage(String assetId, Asset.AppImageUsage usage, int imageId) {
        // An int id such as 2 is sent as the string "2" with the ordinary market product type.
        getImage(assetId, usage, Integer.toString(imageId), PurchaseInfo.ProductType.MARKET_PRODUCT);
    }

    public void getImage(String assetId, Asset.AppImageUsage usage, int imageId,
            PurchaseInfo.ProductType productType) {
        getImage(assetId, usage, Integer.toString(imageId), productType);
    }

    public void getImage(String assetId, Asset.AppImageUsage usage, String imageId,
            PurchaseInfo.ProductType productType) {
        GetImageRequest imageRequest = createImageRequest(assetId, usage, imageId, productType);
        GetImageResponse imageResponse = new GetImageResponse();
        if (mDefaultBitmapConfig != null) {
            imageResponse.setDefaultBitmapConfig(mDefaultBitmapConfig);
        }
        addRequest(imageRequest, imageResponse);
    }

    private GetImageRequest createImageRequest(String assetId, Asset.AppImageUsage usage,
            String imageId, PurchaseInfo.ProductType productType) {
        GetImageRequest imageRequest = new GetImageRequest();
        if (assetId != null) {
            imageRequest.setAssetId(assetId);
        }
        if (usage != null) {
            imageRequest.setUsage(usage);
        }
        if (imageId != null) {
            imageRequest.setImageId(imageId);
        }
        // Only the in-app product type is written to the request; MARKET_PRODUCT leaves the field
        // unset.
        if (productType == PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT) {
            imageRequest.setProductType(productType);
        }

        DeviceConfiguration deviceConfiguration =
                VendingApplication.getVendingApplication().getDeviceConfiguration();
        // The current device's screen density and size go on every image request.
        imageRequest.setScreenDensity(deviceConfiguration.getScreenDensity());
        imageRequest.setScreenWidth(deviceConfiguration.getScreenWidth());
        imageRequest.setScreenHeight(deviceConfiguration.getScreenHeight());

        return imageRequest;
    }

    public GetImageResponse getResponse() {
        return (GetImageResponse) mLastResponse;
    }

    @Override
    public void onResponse(RequestManager.BatchRequest request, boolean isCachedResponse) {
        super.onResponse(request, isCachedResponse);
        GetImageResponse imageResponse = (GetImageResponse) mLastResponse;
        GetImageRequest imageRequest = (GetImageRequest) request.getBaseRequest();
        Asset.AppImageUsage usage = imageRequest.getImageUsage();
        Asset asset = null;
        // Stays -1 when the request has no asset id, in which case no asset is updated.
        int imageId = -1;
        if (imageRequest.hasAssetId()) {
            String assetId = imageRequest.getAssetId();
            asset = mLoadingAssets.get(assetId);
            imageId = imageRequest.getImageIdAsInt();
        }
        Bitmap image = imageResponse.getImage();
        // A response with no bitmap changes no asset and does not reach the receiver.
        if (image != null) {
            if (asset != null) {
                asset.setBitmap(usage, imageId, new BitmapDrawable(image));
                asset.setBitmapState(usage, imageId, Asset.BitmapState.LOADED);
            }
            if (mImageReceiver != null) {
                mImageReceiver.onGetImageResponse(imageRequest, imageResponse);
            }
        }
    }
}
