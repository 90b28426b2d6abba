/*
 * Fetches install data for one asset and passes it on as a broadcast. doRequest builds a request
 * for the asset id, adding a stored direct download key when one exists, and queues it. It then
 * records the asset as download-pending in the local database and runs the queued requests. If the
 * response holds install data, sendInstallIntent copies its fields into the extras of an ordered
 * broadcast sent to the sender's own package.
 */
package com.market.market11;

import android.content.Context;
import android.content.Intent;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.api.ApiException;
import com.market.market11.api.GetAssetService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.Asset;
import com.market.market11.model.GetAssetRequest;
import com.market.market11.model.GetAssetResponse;
import com.market.market11.util.VendingPreferences;

import java.io.IOException;

public class GetAssetAsynchRequest implements AsynchRequestRunner.ManagedAsynchRequest {
  private final Asset mAsset;
  /**
   * May be null, in which case sendInstallIntent sends from the application context.
   */
  private final BaseActivity mBaseActivity;

  public GetAssetAsynchRequest(Asset asset, BaseActivity baseActivity) {
    mAsset = asset;
    mBaseActivity = baseActivity;
  }

  @Override
  public void onException(Throwable t) {}

  @Override
  public void doRequest(RequestManager requestManager)
          throws ApiException, IOException {
    String assetId = mAsset.getId();

    GetAssetRequest request = new GetAssetRequest();
    request.setAssetId(assetId);

    String ddlKeyString = VendingPreferences.DIRECT_DOWNLOAD_KEY.get();
    if (ddlKeyString != null) {
      request.setDirectDownloadKey(ddlKeyString);
    }

    GetAssetService service = new GetAssetService(requestManager);

    service.queueGetAssetRequest(request);
    // store the asset in database to mark it as "to-be-downloaded"
    Long refundTimeOut = mAsset.getRefundTimeoutLong();
    String packageReferrer = VendingApplication.getVendingApplication().
        getPackageReferrer(mAsset.getApplicationPackageName());
    mAsset.insertDownloadPendingIntoLocalDb(refundTimeOut, packageReferrer,
        null);
    // The pending record above is already written when this runs, so it stays even if the request
    // throws ApiException or IOException.
    requestManager.doRequests();
    GetAssetResponse response = service.getGetAssetResponse();
    ProtoBuf proto = response.getResponseProto();
    // An install broadcast is sent only when the response carries the install data; with no
    // activity, as for an auto-update, the application sends it.
    if (proto != null && proto.has(1)) {
      sendInstallIntent(proto.getProtoBuf(1));
    }
  }

  /**
   * Maps fields of the install message onto string extras: fields 2 to 8 always, and fields 9, 10,
   * 11, 13 and 14 only when present. Numbers and booleans are converted with toString, so every
   * extra is a String. setPackage limits delivery to the sender's own package, and no receiver
   * permission is required.
   */
  private void sendInstallIntent(ProtoBuf installAsset) {
    Intent intent = new Intent();

    intent.addCategory("INSTALL_ASSET");
    intent.putExtra("from", "google.com");
    intent.setAction("com.google.android.c2dm.intent.RECEIVE");
    Context sender = mBaseActivity != null ? mBaseActivity
        : VendingApplication.getVendingApplication();
    intent.setPackage(sender.getPackageName());
    intent.putExtra("assetid", installAsset.getString(2));
    intent.putExtra("asset_name", installAsset.getString(3));
    intent.putExtra("asset_package", installAsset.getString(5));
    intent.putExtra("asset_blob_url", installAsset.getString(6));
    intent.putExtra("asset_signature", installAsset.getString(7));
    intent.putExtra("asset_size", Long.toString(installAsset.getLong(8)));
    intent.putExtra("asset_type", installAsset.getString(4));

    if (installAsset.has(9)) {
      intent.putExtra("asset_refundtimeout",
          Long.toString(installAsset.getLong(9)));
    }
    if (installAsset.has(10)) {
      intent.putExtra("asset_is_forward_locked",
          Boolean.toString(installAsset.getBool(10)));
    }
    if (installAsset.has(11)) {
      intent.putExtra("asset_secure", Boolean.toString(installAsset.getBool(11)));
    }
    if (installAsset.has(13)) {
      intent.putExtra("download_auth_cookie_name", installAsset.getString(13));
    }
    if (installAsset.has(14)) {
      intent.putExtra("download_auth_cookie_value", installAsset.getString(14));
    }
    sender.sendOrderedBroadcast(intent, null);
  }
}
