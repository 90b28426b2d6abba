/*
 * Runs a refund for one asset off the UI thread and reports the outcome to an activity. refund
 * builds the task and executes it; doInBackground sends the refund, then invalidates and refetches
 * the asset, clears purchase info on the refetched copy and resets the package's refund timeout.
 * onPostExecute picks a message from the result and updates the activity. attach can swap the
 * activity and request manager that later steps use.
 */
package com.market.market11;

import android.os.AsyncTask;

import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.RefundService;
import com.market.market11.api.RequestManager;
import com.market.market11.cache.CacheManager;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.RefundRequest;
import com.market.market11.model.RefundResponse;
import com.market.market11.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an asynch action that performs a refund of an asset.
 *
 */
public class RefundAction extends AsyncTask<Asset, String, RefundResponse> {
  private BaseActivity mBaseActivity = null;
  private RequestManager mRequestManager = null;

  /**
   * Private, so instances come only from refund, which starts the task at once.
   */
  private RefundAction(BaseActivity baseActivity, RequestManager requestManager) {
    attach(baseActivity, requestManager);
  }

  /**
   * Lets a running task report to a different activity, since onPostExecute reads mBaseActivity
   * only when it runs.
   */
  public void attach(BaseActivity baseActivity, RequestManager requestManager) {
    mBaseActivity = baseActivity;
    mRequestManager = requestManager;
  }

  @Override
  protected RefundResponse doInBackground(Asset... params) {
    // Only the first asset passed to execute is used.
    Asset asset = params[0];
    RefundRequest refundRequest = new RefundRequest();
    refundRequest.setAssetId(asset.getId());

    RefundService refundService = new RefundService(mRequestManager);
    refundService.queueRefund(refundRequest);
    try {
      mRequestManager.doRequests();
      // Reached only if the refund call succeeds; reload errors are logged inside
      // reloadAssetFromServer, so the refund response is still returned.
      reloadAssetFromServer(asset);
      return refundService.getRefundResponse();
    } catch (ApiException e) {
      // Failures return null, which onPostExecute treats as a failed refund with the generic
      // failure string.
      Log.e("Could not complete refund requests: " + e);
    } catch (IOException e) {
      Log.e("Could not complete refund requests: " + e);
    }

    return null;
  }

  //
  // Private methods
  //

  private void reloadAssetFromServer(Asset asset) {
    // Final so the anonymous receiver can append to it; it collects the refetched assets.
    final List<Asset> assets = new ArrayList<Asset>();
    CacheManager cacheManager = ServiceLocator.getCacheManager();
    AssetService assetService = new AssetService(mRequestManager, cacheManager);
    AssetRequest assetRequest = new AssetRequest();

    // Invalidate the asset cache to ensure that we have fresh data
    assetService.invalidate(asset);

    assetRequest.addAssetId(asset.getId());
    assetService.queueGetAssets(assetRequest, new AssetService.GetAssetsReceiver() {
      @Override
      public void onGetAssetsResponse(List<Asset> assetList, List<Asset> oldAssetList) {
        assets.addAll(assetList);
      }
    });

    try {
      mRequestManager.doRequests();
      // If nothing came back, the original asset is kept and its package name is still used for
      // the timeout reset.
      if (assets.size() > 0) {
        asset = assets.get(0);
        if (asset.hasPurchaseInfo()) {
          asset.clearPurchaseInfo();
        }
      }
      // Nullify the timeout for the specified package.
      Asset.setRefundTimeoutByPackageName(asset.getApplicationPackageName(), null);
    } catch (ApiException e) {
      Log.e("Could not complete reload requests: " + e);
    } catch (IOException e) {
      Log.e("Could not complete reload requests: " + e);
    }
  }

  //
  // AsyncTask overridden methods
  //

  @Override
  protected void onPostExecute(RefundResponse refundResponse) {
    RefundResponse.Result result = null;
    if (refundResponse != null) {
      result = refundResponse.getResult();
    }
    String tmpResultDetail = null;
    // OK shows the success string and calls updateActivity(6); CANNOT_REFUND calls
    // updateActivity(7) and shows the failure string; a null response shows only the failure
    // string.
    if (result == RefundResponse.Result.OK) {
      tmpResultDetail = mBaseActivity.getContext().getString(2131099854);
      // Update the UI to reflect the refund change.
      mBaseActivity.updateActivity(6);
    } else {
      if (result == RefundResponse.Result.CANNOT_REFUND) {
        // Tell the activity that the asset cannot be refunded
        mBaseActivity.updateActivity(7);
      }
      tmpResultDetail = mBaseActivity.getContext().getString(2131099855);
    }

    // Use specific details from the response when possible
    if (refundResponse != null && refundResponse.getResultDetail() != null) {
      // A non-null detail from the server replaces either default string.
      tmpResultDetail = refundResponse.getResultDetail();
    }
    mBaseActivity.displayToast(tmpResultDetail);
  }

  /**
   * The started task is returned so the caller can keep it and call attach later.
   */
  public static RefundAction refund(BaseActivity baseActivity, RequestManager requestManager,
      Asset asset) {
    RefundAction action = new RefundAction(baseActivity, requestManager);
    action.execute(asset);
    return action;
  }
}
