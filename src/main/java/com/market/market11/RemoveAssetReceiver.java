package com.market.market11;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.market.market11.model.Asset;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Log;

import java.util.Set;

/**
 * Receives C2DM receive intents and handles asset removals.
 */
public class RemoveAssetReceiver extends BroadcastReceiver {
  /**
   * Acts only on a C2DM RECEIVE broadcast whose "from" extra is google.com and that carries the
   * REMOVE_ASSET category and an asset id. It posts a notification if the asset is still
   * installed, then schedules the uninstall.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
      return;
    }
    // The result is set before the sender and category checks, so every RECEIVE broadcast gets
    // RESULT_OK, even ones this receiver then ignores.
    setResultCode(Activity.RESULT_OK);

    // Handle message only if it's from expected sender.
    if (!"google.com".equals(intent.getStringExtra("from"))) {
      return;
    }
    Set<String> categories = intent.getCategories();
    if (!categories.contains("REMOVE_ASSET")) {
      return;
    }
    String assetId = intent.getStringExtra("assetid");
    if (assetId == null) {
      return;
    }
    String assetName = intent.getStringExtra("asset_name");
    boolean isConsideredMalicious = "true".equals(
        intent.getStringExtra("asset_malicious"));
    LocalAsset asset = LocalAsset.getById(assetId);
    if (asset == null) {
      return;
    }
    // Post notification. Only post if Asset is still installed. Asset may
    // have been installed, but then uninstalled by the user.
    if (LocalAssetInfo.AssetState.INSTALLED == asset.getState()) {
      VendingNotificationManager notificationMgr = ServiceLocator.getVendingNotificationManager();
      String header = context.getString(R.string.asset_removed_title);
      header = String.format(header, assetName);
      String positiveAction = context.getString(R.string.ok);
      String message =
          AlertUtil.getAssetRemovedMessage(context, assetName, isConsideredMalicious);
      // The notification key is the asset id plus a fixed suffix, so each asset has its own key.
      notificationMgr.showAssetError(assetId + "REMOVED_MESSAGE",
        header, assetName, positiveAction, assetName, message, true, "assetRemoved");
    }
    PackageManager packageManager = context.getPackageManager();
    String originalPackageName = asset.getPackageName();
    if (isConsideredMalicious) {
      // Handle the shared user id case by uninstalling all recorded Assets
      // that have this packageName.
      PackageInfo packageInfo;
      try {
        // If the package is missing, the method returns without uninstalling anything, but the
        // notification may already have been posted.
        packageInfo = packageManager.getPackageInfo(originalPackageName, 0);
      } catch (PackageManager.NameNotFoundException nfe) {
        // This Asset's APK is already not installed on device.
        return;
      }
      // All packages that share the asset's uid are uninstalled, not just the asset's own package.
      String[] packageNames = packageManager
          .getPackagesForUid(packageInfo.applicationInfo.uid);
      for (String packageName : packageNames) {
        Log.i("Scheduled " + assetId + ": Malicious " + packageName);
        String markedAssetId = Asset.getIdByPackageNameAndState(
            packageName, LocalAssetInfo.AssetState.INSTALLED);
        Asset.uninstallById(markedAssetId);
      }
    } else {
      Log.i("Scheduled " + assetId);
      // The refund timeout is cleared only on the non-malicious path, before the uninstall is
      // scheduled.
      asset.setRefundTimeout(null);
      Asset.uninstallById(assetId);
    }
  }
}
