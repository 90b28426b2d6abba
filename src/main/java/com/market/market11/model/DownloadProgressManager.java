/*
 * Keeps a live snapshot of download progress by reading the downloads content provider on a
 * dedicated handler thread and publishing it as an unmodifiable map, keyed by package name, in a
 * static field that any thread can read. The constructor must run on the main thread and starts
 * the worker thread. onResume then posts cursor creation and a first refresh. After that, provider
 * changes reach onDownloadProgress through a content observer bound to the same thread. Each
 * changed snapshot marks still-downloading assets that have dropped out as cancelled and notifies
 * the registered observers; onPause and onDestroy post cursor cleanup onto that thread.
 */
package com.market.market11.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.market.market11.compat.Downloads;
import com.market.market11.util.Log;
import com.market.market11.util.MainThreadEnforcer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadProgressManager {

  /**
   * Shared by every instance and replaced whole, never edited in place, so readers on other
   * threads see either the old map or the new one; it stays null until the first refresh.
   */
  private static volatile Map<String, DownloadProgress> sDownloadProgressMap = null;

  /**
   * Written by onResume on the caller's thread and read on the handler thread when the cursor has
   * to be rebuilt, hence volatile.
   */
  private volatile Context mContext;
  /**
   * Created, requeried, deactivated and closed only by work running on the handler thread.
   */
  private Cursor mCursor;
  private final Handler mHandler;
  private final HandlerThread mHandlerThread;
  /**
   * Captured once so assertOnHandlerThread can compare thread ids without touching the thread
   * object.
   */
  private final long mHandlerThreadId;
  /**
   * Fans out refresh notifications to outside observers, separately from the provider observer
   * below.
   */
  private final ContentObservable mContentObservable;

  private final ContentObserver mDownloadObserver;

  public DownloadProgressManager() {
    // this can only be created on main thread
    MainThreadEnforcer.enforce();

    mCursor = null;
    mContentObservable = new ContentObservable();
    mHandlerThread = new HandlerThread("Download progress manager runner");
    mHandlerThread.start();
    mHandlerThreadId = mHandlerThread.getId();
    mHandler = new Handler(mHandlerThread.getLooper());

    // Bound to mHandler so that onChange runs on the worker thread, which the assertion in
    // onDownloadProgress requires.
    mDownloadObserver = new ContentObserver(mHandler) {
      @Override
      public boolean deliverSelfNotifications() {
        return false;
      }
      @Override
      public void onChange(boolean selfChange) {
        onDownloadProgress();
      }
    };
  }

  public void onResume(final Context context) {
    mContext = context;
    // Posted rather than run directly because makeCursorIfNeeded and onDownloadProgress both
    // assert that they are on the handler thread.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        makeCursorIfNeeded(context);
        onDownloadProgress();
      }
    });
  }

  /**
   * This should run on the {@link #mHandler} thread.
   * @param context we need the context to possibly create the cursor.
   */
  private void makeCursorIfNeeded(Context context) {
    assertOnHandlerThread();
    if (mCursor == null) {
      mCursor = makeCursor(context);
      // Registers the observer only when a new cursor is made, so repeated resumes do not stack
      // registrations.
      mCursor.registerContentObserver(mDownloadObserver);
    }
  }

  private void assertOnHandlerThread() {
    long curThreadId = Thread.currentThread().getId();
    if (curThreadId != mHandlerThreadId) {
      throw new IllegalStateException(
          "This should only be run on DownloadProgressManager's handler thread ("
              + mHandlerThreadId + "). Instead we're on thread " + curThreadId);
    }
  }

  public void onPause() {
    MainThreadEnforcer.enforce();
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mCursor.deactivate();
      }
    });
  }

  public void onDestroy() {
    MainThreadEnforcer.enforce();
    // Queued behind any earlier posts, so pending refreshes finish before the cursor is closed;
    // once the looper quits, nothing posted later runs.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mCursor != null) {
          mCursor.close();
          mCursor = null;
        }
        Looper looper = mHandlerThread.getLooper();
        if (looper != null) {
          looper.quit();
        }
      }
    });
    // Runs right away on the main thread, so observers are detached before the posted cleanup has
    // executed.
    mContentObservable.unregisterAll();
  }

  /**
   * This should run on the {@link #mHandler} thread.
   */
  public void onDownloadProgress() {
    assertOnHandlerThread();
    // Taken before the static map is swapped, so that it still holds the previous asset ids.
    final Set<String> oldAssetsIds = getAssetIds();

    // Switch the progress map
    final Map<String, DownloadProgress> progressMap =
      Collections.unmodifiableMap(generateDownloadProgressFromCursor());
    // A refresh that yields an equal map changes nothing and notifies no one.
    if (getCachedProgress() == null || !getCachedProgress().equals(progressMap)) {
      sDownloadProgressMap = progressMap;

      // Clean up dropped ids
      oldAssetsIds.removeAll(getAssetIds());
      for (String assetId : oldAssetsIds) {
        LocalAsset localAsset = LocalAsset.getById(assetId);
        if (localAsset != null &&
            localAsset.getState() == LocalAssetInfo.AssetState.DOWNLOADING) {
          localAsset.setState(LocalAssetInfo.AssetState.DOWNLOAD_CANCELLED);
        }
      }
      mContentObservable.dispatchChange(false);
    }
  }

  public void registerObserverOnce(ContentObserver observer) {
    MainThreadEnforcer.enforce();
    try {
      // ContentObservable throws IllegalStateException for an observer it already holds;
      // swallowing it makes repeat calls harmless.
      mContentObservable.registerObserver(observer);
    } catch (IllegalStateException e) {
      // Observer is already registered
    }
  }

  private static Map<String, DownloadProgress> getCachedProgress() {
    return sDownloadProgressMap;
  }

  public static DownloadProgress getCachedProgress(Asset asset) {
    Map<String, DownloadProgress> progress = getCachedProgress();
    // The lookup uses the application package name because the map is keyed by package name.
    return progress != null ? progress.get(asset.getApplicationPackageName()) : null;
  }

  private static Set<String> getAssetIds() {
    Set<String> oldIds = new HashSet<String>();
    Map<String, DownloadProgress> map = getCachedProgress();
    if (map != null) {
      for (DownloadProgress p : map.values()) {
        oldIds.add(p.mAssetId);
      }
    }
    return oldIds;
  }

  /**
   * This should only be called on mHandler's thread
   */
  private Map<String, DownloadProgress> generateDownloadProgressFromCursor() {
    assertOnHandlerThread();
    Map<String, DownloadProgress> result = new HashMap<String, DownloadProgress>();
    // If requery fails, the cursor is dropped and queried again from the last context that
    // onResume stored.
    if (!mCursor.requery()) {
      mCursor = null;
      makeCursorIfNeeded(mContext);
    }
    if (mCursor.getCount() > 0) {
      int idColumnId = mCursor.getColumnIndexOrThrow("_id");
      int currentBytesColumnId = mCursor.getColumnIndexOrThrow("current_bytes");
      int totalBytesColumnId = mCursor.getColumnIndexOrThrow("total_bytes");
      int statusColumnId = mCursor.getColumnIndexOrThrow("status");

      while (mCursor.moveToNext()) {
        long id = mCursor.getLong(idColumnId);
        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        LocalAsset localAsset = LocalAsset.getByUri(uri);

        // Provider rows with no matching local asset are left out of the snapshot.
        if (localAsset == null) {
          continue;
        }
        int statusId = mCursor.getInt(statusColumnId);
        long bytesTotal = mCursor.getLong(totalBytesColumnId);
        long bytesComplete = mCursor.getLong(currentBytesColumnId);

        DownloadProgress downloadProgress = new DownloadProgress(localAsset);
        downloadProgress.mBytesTotal = bytesTotal;
        downloadProgress.mBytesComplete = bytesComplete;
        downloadProgress.mStatusId = statusId;

        // Two rows for the same package leave only the later one in the map.
        result.put(localAsset.getPackageName(), downloadProgress);
      }
    }
    return result;
  }

  private static Cursor makeCursor(Context context) {
    Cursor cursor = context.getContentResolver().query(
        Downloads.CONTENT_URI, null, null, null, null);
    if (cursor == null) {
      Log.w("Download progress cursor null: " + Downloads.CONTENT_URI);
    }
    return cursor;
  }
}
