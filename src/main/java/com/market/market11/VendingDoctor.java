/*
 * Finds assets that the device still records as downloading, and on a background thread kicks
 * those whose download entry already reports completion. checkDownloadingAssets gathers the local
 * records and their titles on the caller's thread. The worker keeps only records that
 * shouldFixAsset accepts, then passes them to handleFixDownloadCompletes while holding the shared
 * semaphore. That method kicks each download and raises a failure notification when its download
 * entry no longer exists.
 */
package com.market.market11;

import android.content.Context;
import android.net.Uri;

import com.market.market11.model.Asset;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.DownloadManagerUtil;
import com.market.market11.util.Log;
import com.market.market11.util.RequestIntervalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Responsible for monitoring devices downloading/installing assets locally for 
 * problems.
 */
public class VendingDoctor {
  
  /** Ensures only one Vending Doctor routine can be running at once. */
  private static final Semaphore sVendingDoctorLock = new Semaphore(1, true);
  
  /**
   * Collects the given assets that are in the downloading state and, on a background thread,
   * kicks those whose downloads have completed.
   */
  public static void checkDownloadingAssets(final Context context, List<Asset> assets) {
    final ArrayList<LocalAsset> downloadingAssets = new ArrayList<LocalAsset>(assets.size());
    // Titles are keyed by asset ID so that handleFixDownloadCompletes can find each record's
    // display name through getAssetId().
    final HashMap<String, String> assetTitles = new HashMap<String, String>(assets.size());
    for (Asset asset : assets) {
      final String assetId = asset.getId();
      final LocalAsset localAsset = LocalAsset.getById(assetId);
      if ((localAsset != null)
          && (localAsset.getState() == LocalAssetInfo.AssetState.DOWNLOADING)) {
        downloadingAssets.add(localAsset);
        assetTitles.put(assetId, asset.getTitle());
      }
    }

    if (downloadingAssets.size() == 0) {
      return;
    }

    // The download status and modification-time lookups in shouldFixAsset run on this thread
    // rather than the caller's.
    new Thread(new Runnable() {
      @Override
      public void run() {
        ArrayList<LocalAsset> assetsToCheck = new ArrayList<LocalAsset>();
        for (LocalAsset asset : downloadingAssets) {
          if (VendingDoctor.shouldFixAsset(context, asset)) {
            assetsToCheck.add(asset);
          }
        }
        
        if (assetsToCheck.size() > 0) {
          try {
            // Blocks until any other pass releases the semaphore, so at most one fixing pass runs
            // at a time across all callers.
            VendingDoctor.sVendingDoctorLock.acquire();
            handleFixDownloadCompletes(context, assetsToCheck, assetTitles);
          } catch (InterruptedException e) {
            Log.e("Unable to acquire VendingDoctor");
          } finally {
            VendingDoctor.sVendingDoctorLock.release();
          }
        }
      }
    }).start();
  }
  
  private static void handleFixDownloadCompletes(Context context, List<LocalAsset> assets, 
      HashMap<String, String> assetTitles) {
    for (LocalAsset asset : assets) {
      // A record whose title or content URI is missing is logged and skipped without being kicked.
      final String assetName = assetTitles.get(asset.getAssetId());
      final Uri contentUri = asset == null ? null : asset.getUri();
      if ((assetName == null) || (contentUri == null)) {
        Log.e("Download cannot/should not be fixed for: " + asset + ", name: " + assetName);
        continue;
      }

      Log.d("Download completed, kicking: %s", assetName);
      DownloadManagerBroadcastReceiver.kickDownload(context, contentUri, assetName);

      // Check to see if we need to notify the user.
      if (!DownloadManagerUtil.exists(context, contentUri)) {
        // The kick has already happened, but the download entry is gone, so the user is told that
        // the download failed.
        VendingNotificationManager nm = ServiceLocator.getVendingNotificationManager();
        String title = assetName;
        String status = context.getString(R.string.notification_failed_download_body, assetName);
        String message = context.getString(2131099729);
        String bigTitle = context.getString(R.string.notification_failed_download_title);
        
        // showAssetError shows a dialog if the asset's info screen is open, and otherwise posts a
        // notification keyed by the asset ID.
        nm.showAssetError(asset.getAssetId(), status, title, message, bigTitle,
            message, "downloadFailed");
      }
    }
  }
  
  /**
   * Whether or not the given asset should have an attempt to fix it made.
   */
  private static boolean shouldFixAsset(Context context, LocalAsset asset) {
    if ((asset == null) || (context == null)) {
      throw new IllegalStateException("context or asset are null!");
    }
    int downloadStatus = DownloadManagerUtil.getStatus(context, asset.getUri());
    boolean isComplete = 
        DownloadManagerUtil.isStatusCompleted(downloadStatus);
    long mostRecentModTimeMs = DownloadManagerUtil.getLastModTime(context, asset.getUri());
    
    // A negative modification time is treated as due at once. For example, a completed download
    // last modified 600000 ms ago gets fixed when the kick interval is 300000 ms. It is left alone
    // when the interval is 900000 ms.
    return isComplete && 
           ((mostRecentModTimeMs < 0) || isTimeToFixDownloadComplete(context, mostRecentModTimeMs));
  }
    
  private static boolean isTimeToFixDownloadComplete(Context context, long mostRecentModTimeMs) {
    long currentDeltaMs = System.currentTimeMillis() - mostRecentModTimeMs;
    return currentDeltaMs >= RequestIntervalUtil.getRequestIntervalMs(
        RequestIntervalUtil.IntervalType.DOWNLOADING_KICK);
  }
}
