/*
 * Keeps one forwarder per activity class in a static map, so a new instance of the same activity
 * class gets back the actions, adapter and purchase info held by the earlier one until
 * removeInstanceForClass drops the entry. Each register call replaces the previous listener of its
 * kind, and every callback checks its listener for null, so results arriving after unregister are
 * dropped. Asset data is the exception: it always goes to the adapter, whose image callbacks come
 * back through this object.
 */
package com.market.market11.billing;

import android.app.Activity;
import android.os.Handler;

import com.market.market11.AssetItemAdapter;
import com.market.market11.BaseActivity;
import com.market.market11.VendingApplication;
import com.market.market11.api.AssetService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.Asset;
import com.market.market11.model.CarrierCredentialsResponse;
import com.market.market11.model.GetImageResponse;
import com.market.market11.model.PurchaseInfo;
import com.market.market11.model.PurchaseMetadataResponse;
import com.market.market11.model.PurchaseOrderResponse;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseProductResponse;

import java.util.HashMap;
import java.util.List;

/**
 * Use static call getInstanceForClass() to retrieve the PurchaseResponseForwarder corresponding to a specific
 * activity class. This instance holds a PurchasePostAction and a PurchaseOrderAction. It implements the
 * relevant listener interfaces and forwards responses to the listeners registered by activities. It also
 * implements GetAssetsReceiver and forwards asset data internally to mAssetAdapter.
 * Use removeInstanceForClass() to remove the instance corresponding to an activity. Pass in the activity
 * for which to remove the instance.
 */
public class PurchaseResponseForwarder
    implements AssetItemAdapter.OnImagesLoadedListener, AssetService.GetAssetsReceiver,
    PurchaseOrderAction.PurchaseOrderActionCarrierBillingListener,
    PurchaseOrderAction.PurchaseOrderActionListener,
    PurchasePostAction.PurchasePostActionListener {
    /**
     * Keyed by the runtime class of the activity, not the instance; entries stay until
     * removeInstanceForClass is called.
     */
    private static HashMap<Class<? extends Activity>, PurchaseResponseForwarder> sClassToInstance =
        new HashMap<Class<? extends Activity>, PurchaseResponseForwarder>();
    private final PurchasePostAction mPurchasePostAction;
    private final PurchaseOrderAction mPurchaseOrderAction;
    private final AssetItemAdapter mAssetAdapter;
    /**
     * Held only for callers to read back; this class does not use it itself.
     */
    private PurchaseInfo mPurchaseInfo;
    /**
     * Shared with the asset adapter built in the constructor.
     */
    final Handler mHandler;
    /**
     * One listener per callback kind; null means that kind of callback is dropped.
     */
    private PurchasePostAction.PurchasePostActionListener mPurchasePostListener;
    private PurchaseOrderAction.PurchaseOrderActionListener mPurchaseOrderListener;
    private PurchaseOrderAction.PurchaseOrderActionCarrierBillingListener mPurchaseOrderCarrierBillingListener;
    private AssetItemAdapter.OnImagesLoadedListener mImagesLoadedListener;

    private PurchaseResponseForwarder(BaseActivity activity, Handler handler, RequestManager requestManager) {
        mHandler = handler;
        mPurchasePostAction = new PurchasePostAction(activity, requestManager);
        mPurchaseOrderAction = new PurchaseOrderAction(activity, requestManager);
        VendingApplication application = (VendingApplication) activity.getApplication();
        mAssetAdapter = new AssetItemAdapter(application, mHandler);
        // Makes adapter image events reach onImageLoaded(int, ...) and from there
        // mImagesLoadedListener.
        mAssetAdapter.addImagesLoadedListener(this);
    }

    public static PurchaseResponseForwarder getInstanceForClass(BaseActivity activity, Handler handler,
        RequestManager requestManager) {
        Class<? extends BaseActivity> clazz = activity.getClass();
        // On a later call the handler and request manager are unused: the cached instance keeps
        // those from the first call, and its actions keep the first activity until given a new
        // one.
        PurchaseResponseForwarder instance = sClassToInstance.get(clazz);
        if (instance == null) {
            instance = new PurchaseResponseForwarder(activity, handler, requestManager);
            sClassToInstance.put(clazz, instance);
        }
        return instance;
    }

    public static void removeInstanceForClass(BaseActivity activity) {
        Class<? extends BaseActivity> clazz = activity.getClass();
        // Removes by class, so any instance of that activity class clears the shared entry.
        sClassToInstance.remove(clazz);
    }

    public PurchasePostAction getPurchasePostAction() {
        return mPurchasePostAction;
    }

    public PurchaseOrderAction getPurchaseOrderAction() {
        return mPurchaseOrderAction;
    }

    public AssetItemAdapter getAssetAdapter() {
        return mAssetAdapter;
    }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
        this.mPurchaseInfo = purchaseInfo;
    }

    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    public void registerPostListener(PurchasePostAction.PurchasePostActionListener listener) {
        mPurchasePostListener = listener;
    }

    public void registerOrderListener(PurchaseOrderAction.PurchaseOrderActionListener listener) {
        mPurchaseOrderListener = listener;
    }

    public void registerOrderCarrierBillingListener(
        PurchaseOrderAction.PurchaseOrderActionCarrierBillingListener listener) {
        mPurchaseOrderCarrierBillingListener = listener;
    }

    public void registerImagesLoadedListener(AssetItemAdapter.OnImagesLoadedListener listener) {
        mImagesLoadedListener = listener;
    }

    /**
     * Clears only listeners; the actions, adapter and purchase info stay, so a later instance of
     * the same class can register again and receive later responses.
     */
    public void unregister() {
        mPurchasePostListener = null;
        mPurchaseOrderListener = null;
        mPurchaseOrderCarrierBillingListener = null;
        mImagesLoadedListener = null;
    }

    /**
     * Each post callback below follows this pattern: forward only while a post listener is
     * registered.
     */
    @Override
    public void onAssetLoaded() {
        if (mPurchasePostListener != null) {
            mPurchasePostListener.onAssetLoaded();
        }
    }

    @Override
    public void onImageLoaded(GetImageResponse imageResponse, Asset.AppImageUsage imageUsage) {
        if (mPurchasePostListener != null) {
            mPurchasePostListener.onImageLoaded(imageResponse, imageUsage);
        }
    }

    @Override
    public void onPostResponse(PurchasePostResponse response) {
        if (mPurchasePostListener != null) {
            mPurchasePostListener.onPostResponse(response);
        }
    }

    @Override
    public void onPurchaseProductResponse(PurchaseProductResponse response) {
        if (mPurchasePostListener != null) {
            mPurchasePostListener.onPurchaseProductResponse(response);
        }
    }

    @Override
    public void onPurchaseMetadataResponse(PurchaseMetadataResponse response) {
        if (mPurchasePostListener != null) {
            mPurchasePostListener.onPurchaseMetadataResponse(response);
        }
    }

    @Override
    public void onPurchasePostError() {
        if (mPurchasePostListener != null) {
            mPurchasePostListener.onPurchasePostError();
        }
    }

    @Override
    public void onOrderResponse(PurchaseOrderResponse purchaseResponse) {
        if (mPurchaseOrderListener != null) {
            mPurchaseOrderListener.onOrderResponse(purchaseResponse);
        }
    }

    /**
     * The two-argument variant goes to the carrier billing listener, a slot separate from
     * mPurchaseOrderListener.
     */
    @Override
    public void onOrderResponse(PurchaseOrderResponse purchaseResponse,
        CarrierCredentialsResponse carrierCredentialsResponse) {
        if (mPurchaseOrderCarrierBillingListener != null) {
            mPurchaseOrderCarrierBillingListener.onOrderResponse(purchaseResponse, carrierCredentialsResponse);
        }
    }

    @Override
    public void onGetAssetsResponse(List<Asset> assets, List<Asset> correctedAssets) {
        // Forwarded with no listener check, since the adapter exists from construction on.
        mAssetAdapter.onGetAssetsResponse(assets, correctedAssets);
    }

    /**
     * Adapter callback, told apart from the response-based onImageLoaded above by its position and
     * int image id.
     */
    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage, int imageId) {
        if (mImagesLoadedListener != null) {
            mImagesLoadedListener.onImageLoaded(position, imageUsage, imageId);
        }
    }
}
