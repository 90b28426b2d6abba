package com.market.market11;

import android.graphics.Bitmap;
import android.os.Handler;

import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.GetImageService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.GetImageRequest;
import com.market.market11.model.GetImageResponse;
import com.market.market11.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Holds a single preload slot: requesting a different position replaces mPreloadedData, so
 * responses for an older position are dropped when their asset ID no longer matches the slot.
 */
public class PromotedAssetSwitcherAdapter
    implements AssetService.GetAssetsReceiver, GetImageService.GetImageReceiver {

  private final List<String> mPromotedList;

  /** Lock on all Preloaded data */
  private final Object mPreloadedDataLock = new Object();
  /**
   * Set once and never reset, so the initial load listener fires at most once per adapter even
   * when later positions load.
   */
  private boolean mInitialLoadComplete;
  private FullLoadListener mFullLoadListener;
  private InitialLoadListener mInitialLoadListener;
  private final Handler mHandler;

  private PromotedAssetData mPreloadedData = null;

  /**
   * Runs PreloadPromoAssetsRequest off the calling thread; all results come back through the
   * receiver callbacks below.
   */
  private final AsynchRequestRunner mAsynchRunner;

  /** Interface to communicate when the full load has been complete. */
  public interface FullLoadListener {
    /** Full load is complete. */
    void notifyFullLoadComplete(PromotedAssetData data);
  }

  /** Interface to communicate when the initial load has been complete. */
  public interface InitialLoadListener {
    /**
     * Initial load is complete. The call will be executed on the UI thread when a handler
     * was given.
     *
     * @param initialData The PromotedAssetData that is ready to display.
     */
    void notifyInitialLoadComplete(PromotedAssetData initialData);
  }

  /**
   * Constructor.
   *
   * @param promotedList The IDs of the promoted assets.
   * @param initialLoadCompletionListener The listener can be set at creation time so that
   *     the client has a guarantee that it will be notified for the initial load.
   * @param handler If this client is on the UI thread, then this handler can be passed
   *     in so that the notification call from the listener is executed on the UI thread.
   */
  public PromotedAssetSwitcherAdapter(List<String> promotedList,
      InitialLoadListener initialLoadCompletionListener, Handler handler) {

    mPromotedList = promotedList;

    mAsynchRunner = ServiceLocator.getAsynchRequestRunner();
    mInitialLoadComplete = false;
    mInitialLoadListener = initialLoadCompletionListener;
    mFullLoadListener = null;
    mHandler = handler;
  }

  /**
   * Returns the number of promoted assets.
   */
  public int getNumPromotedAssets() {
    return mPromotedList.size();
  }

  /**
   * Sets the listener that is notified when the full load is complete.
   */
  public void setFullLoadListener(FullLoadListener fullLoadListener) {
    mFullLoadListener = fullLoadListener;
  }

  /**
   * Gets promo assetData in a thread-safe way.  If a data is available at the given position,
   * it will be returned.  If not, a request for the given position will be queued.
   *
   * If data at the given position has an error, a new request will be queued.
   *
   * @param promotedListPosition Desired promoted asset data
   *
   * @return the promoted asset data at the given position, or null if it is not loaded yet
   */
  public PromotedAssetData getPromoAssetData(int promotedListPosition) {
    PromotedAssetData returnData = null;

    // requestPreload is called while holding the lock; that is allowed because readyToPreload
    // takes the same lock again, and Java monitors are reentrant.
    synchronized (mPreloadedDataLock) {
      if (mPreloadedData != null &&
          promotedListPosition == mPreloadedData.getPositionInPromoList()) {
        // A slot with a description but also an error still counts as displayable, so the error
        // branch only runs when no description arrived.
        if (mPreloadedData.hasLoadedEnoughForDisplay()) {
          // The preload is for the requested position and is loaded.
          returnData = mPreloadedData.clone();
        } else if (mPreloadedData.hasError()) {
          // There was an error when preloading - force a preload for the position
          requestPreload(mPreloadedData.getPositionInPromoList(), true);
        }
      } else {
        // The currently-preloaded data is not for the requested position.
        // Queue a request for it
        requestPreload(promotedListPosition, false);
      }
    }

    // Null means the caller should wait; the listeners deliver the data once it arrives.
    return returnData;
  }

  /**
   * Requests that the PromotedAssetData at the position in promoted data be preloaded.
   *
   * Returns immediately but will kick off preloading requests on background thread.
   *
   * If preloading has already been requested on a different position, that data
   * will then be discarded.
   *
   * If the data is currently in the process of being loaded for that position or
   * if it has already been successfully loaded, nothing will happen.
   *
   * If forceLoad is true then preloading will be done for the position even if the
   * data is assumed to be already loaded.
   *
   * The listener set in the constructor will be notified with the preloaded
   * data on the UI thread.
   *
   * @param promotedListPosition The position in the promotion asset list.
   * @param forceLoad Whether to force load even if the preloaded data has been shown
   *     as valid.
   */
  public void requestPreload(int promotedListPosition, boolean forceLoad) {
    // readyToPreload also swaps in the new empty slot, so it must run before the request that
    // fills it.
    if (readyToPreload(promotedListPosition, forceLoad)) {
      mAsynchRunner.runRequest(new PreloadPromoAssetsRequest(promotedListPosition));
    }
  }

  /**
   * Attempts to preload the data at the specified position in the PromotedAssetData from
   * the app cache.  If successful, the PromotedAssetData will not be null when the
   * accessor is called and the listener will be notified.
   *
   * @param promotedListPositionToLoad The position to load.
   * @param requestManager The manager of a cache request.
   *
   * @return true if the data was loaded successfully.
   */
  public boolean attemptToPreloadFromCache(int promotedListPositionToLoad,
      RequestManager requestManager) {
    boolean success = false;
    if (readyToPreload(promotedListPositionToLoad, false)) {
      queueRequests(requestManager, promotedListPositionToLoad);
      // Only a cache hit is attempted here; on false the slot stays allocated for this position,
      // so a later requestPreload without force does nothing.
      success = requestManager.doRequestsFromCache(false);
    }
    return success;
  }

  /////////////////////////////////////////
  ///// GetAssetsReceiver implementation
  /////////////////////////////////////////

  /** Callback for get asset service call. */
  @Override
  public void onGetAssetsResponse(List<Asset> assetList, List<Asset> oldAssetList) {
    // The slot may have moved to another position since the request was queued, so the asset ID is
    // matched against the current slot.
    synchronized (mPreloadedDataLock) {
      // Iterate through assets - there should just be one asset.  Iterate to find the
      // correct asset ID
      for (Asset asset : assetList) {
        if (mPreloadedData == null) {
          // No preloaded data to fill in
          continue;
        }

        int promoPosition = mPreloadedData.getPositionInPromoList();
        String promotedAssetId = mPromotedList.get(promoPosition);

        if (promotedAssetId == null) {
          Log.w("Promoted asset ID is null at position " + promoPosition);
          continue;
        }

        if (asset == null) {
          Log.w("Asset in response is null");
          continue;
        }

        if (promotedAssetId.equals(asset.getId())) {
          String promoDesc = asset.getPromotionalDescription();
          if (promoDesc == null) {
            Log.w("Missing promotional description for:" + asset.getId());
            // An empty description still counts as loaded, because hasLoadedEnoughForDisplay only
            // tests for null.
            promoDesc = "";
          }

          mPreloadedData.setPromoDescription(promoDesc);

          // Even if there was no description, mark this as 'loaded'.
          // At least we have a result!
          checkLoadCompletions(true);
          break;
        }
      }
    }
  }

  /** Callback for get image service call. */
  @Override
  public void onGetImageResponse(GetImageRequest request, GetImageResponse imageResponse) {
    Asset.AppImageUsage usage = request.getImageUsage();
    String assetId = request.getAssetId();
    Bitmap returnedImage = imageResponse.getImage();

    // Only the promo badge is stored; other image usages are ignored.
    if (Asset.AppImageUsage.PROMO_BADGE == usage) {
      synchronized (mPreloadedDataLock) {
        if (mPreloadedData != null) {
          String promotedAssetId = mPromotedList.get(mPreloadedData.getPositionInPromoList());
          // promotedAssetId is not null-checked here, unlike onGetAssetsResponse, so a null ID in
          // the list at this position would throw.
          if (promotedAssetId.equals(assetId)) {
            mPreloadedData.setPromoBadge(returnedImage);
            checkLoadCompletions(true);
          }
        }
      }
    }
  }

  /**
   * Checks for completion of the full and initial load, and informs client.
   *
   * @param explicitlyPostToUiThread If true then a task will be posted to the UI thread
   *     handler if it exists.  If not, then the notification will occur on the current thread.
   */
  private void checkLoadCompletions(boolean explicitlyPostToUiThread) {
    synchronized (mPreloadedDataLock) {
      if (!mInitialLoadComplete && mPreloadedData != null
          && mPreloadedData.hasLoadedEnoughForDisplay()) {
        // The first promotion has loaded.

        mInitialLoadComplete = true;
        // Clone the promo data so that whatever adapter the client plans on using
        // can know that the object will not change unexpectedly
        notifyInitialLoadCompleteOnUiThread(mPreloadedData.clone(), explicitlyPostToUiThread);
      }

      // Runs on every response once fully loaded, so the full load listener can be notified more
      // than once for the same position.
      if (mPreloadedData.isFullyLoaded()) {
        notifyFullLoadCompleteOnUiThread(mPreloadedData.clone(), explicitlyPostToUiThread);
      }
    }
  }

  /**
   * Executes the initial load listener on the UI thread if a handler is specified.
   */
  private void notifyInitialLoadCompleteOnUiThread(final PromotedAssetData promotedAssetData,
      boolean explicitlyPostToUiThread) {
    // Listener calls get clones, so the caller's copy does not change while the background thread
    // keeps filling the slot.
    if (mInitialLoadListener != null) {
      if (explicitlyPostToUiThread && mHandler != null) {
        mHandler.post(new Runnable() {
          @Override public void run() {
          mInitialLoadListener.notifyInitialLoadComplete(promotedAssetData);
        }
        });
      } else if (! explicitlyPostToUiThread) {
        // The caller has said the current thread is safe to notify on
        mInitialLoadListener.notifyInitialLoadComplete(promotedAssetData);
      } else {
        // Posting was requested but there is no handler to post to.
        Log.e("Unable to execute runnable because there is no UI thread handler.");
      }
    }
  }

  private void notifyFullLoadCompleteOnUiThread(final PromotedAssetData promotedAssetData,
      boolean explicitlyPostToUiThread) {
    if (mFullLoadListener != null) {
      if (explicitlyPostToUiThread && mHandler != null) {
        mHandler.post(new Runnable() {
          @Override public void run() {
          mFullLoadListener.notifyFullLoadComplete(promotedAssetData);
        }
        });
      } else if (! explicitlyPostToUiThread){
        mFullLoadListener.notifyFullLoadComplete(promotedAssetData);
      } else {
        // Should never happen - client set explicitlyPostToUiThread when no handler exists
        Log.e("Unable to execute runnable because there is no UI thread handler.");
      }
    }
  }

  /**
   * If there are no promoted assets then return false and execute a callback to the
   * initial load listeners.
   *
   * @param positionToPreload The position that is requested for preload.
   * @param forceRequest If false then the request will not be executed if the data
   *     for the position is the currently preloaded data.
   *
   * @return true if readyToPreload.
   */
  private boolean readyToPreload(int positionToPreload, boolean forceRequest) {
    boolean readyToPreload = false;

    int size = getNumPromotedAssets();
    if (size == 0) {
      // With an empty list, the initial listener gets null, posted through the handler; without a
      // handler only an error is logged.
      notifyInitialLoadCompleteOnUiThread(null, true);
    } else if (positionToPreload >= 0 && positionToPreload < size) {
      synchronized (mPreloadedDataLock) {
        // Without force, a request for the position already in the slot, loading or loaded, is
        // skipped.
        if (forceRequest || ! isCurrentPreloadDataPosition(positionToPreload)) {
          mPreloadedData =
            new PromotedAssetData(positionToPreload, mPromotedList.get(positionToPreload));
          readyToPreload = true;
        }
      }
    }

    return readyToPreload;
  }

  /**
   * Convenience method for acquiring preload lock before checking the current
   * preload data position.
   */
  private boolean isCurrentPreloadDataPosition(int position) {
    synchronized (mPreloadedDataLock) {
      return mPreloadedData != null &&
          mPreloadedData.getPositionInPromoList() == position;
    }
  }

  /**
   * Handles queing up the service calls necessary to load all of the promotion data.
   *
   * @param manager RequestManager to queue calls on
   * @param positionToLoad The position to load
   */
  private void queueRequests(RequestManager manager, int positionToLoad) {
    AssetService assetService = new AssetService(manager,
        ServiceLocator.getCacheManager());
    GetImageService getImageService = new GetImageService(manager, this);
    AssetRequest assetRequest = new AssetRequest();

    assetRequest.addAssetId(mPromotedList.get(positionToLoad));
    // Always get the promo badge ("badge").
    getImageService.getImage(mPromotedList.get(positionToLoad),
        Asset.AppImageUsage.PROMO_BADGE, -1);

    // Extended info is requested so the response can carry the promotional description.
    assetRequest.setRetrieveExtendedInfo(true);
    assetService.queueGetAssets(assetRequest, this);
  }

  /**
   * Encapsulates data regarding a specific promotion position.
   */
  public static class PromotedAssetData {
    private final int mPosition;
    private final String mAssetId;
    private String mPromoDescription;
    private Bitmap mPromoBadge;
    private Throwable mError;

    PromotedAssetData(int position, String assetId) {
      mPosition = position;
      mAssetId = assetId;
    }

    public int getPositionInPromoList() {
      return mPosition;
    }

    public String getAssetId() {
      return mAssetId;
    }

    public String getPromoDescription() {
      return mPromoDescription;
    }

    public void setPromoDescription(String promoDescription) {
      mPromoDescription = promoDescription;
    }

    public Bitmap getPromoBadge() {
      return mPromoBadge;
    }

    public void setPromoBadge(Bitmap promoBadge) {
      mPromoBadge = promoBadge;
    }

    public void setError(Throwable error) {
      mError = error;
    }

    public boolean hasError() {
      return mError != null;
    }

    /**
     * Display needs only the description; the badge may still be missing.
     */
    public boolean hasLoadedEnoughForDisplay() {
      return mPromoDescription != null;
    }

    public boolean isFullyLoaded() {
      return mPromoDescription != null &&
          mPromoBadge != null &&
          ! hasError();
    }

    @Override
    public PromotedAssetData clone() {
      PromotedAssetData newObject =
          new PromotedAssetData(getPositionInPromoList(), getAssetId());
      newObject.setPromoBadge(mPromoBadge);
      newObject.setPromoDescription(mPromoDescription);
      newObject.setError(mError);
      return newObject;
    }
  }

  /**
   * An asynch task for loading the data
   */
  private class PreloadPromoAssetsRequest implements AsynchRequestRunner.ManagedAsynchRequest {
    private int mPositionToPreload;

    public PreloadPromoAssetsRequest(int positionToPreload) {
      mPositionToPreload = positionToPreload;
    }

    @Override public void doRequest(RequestManager requestManager)
        throws ApiException, IOException {
      queueRequests(requestManager, mPositionToPreload);
      requestManager.doRequests();
    }

    @Override public void onException(Throwable exception) {
      Log.d("Failed to fetch promoted assets: " + exception);

      synchronized (mPreloadedDataLock) {
        // The error is recorded only if the slot still holds this position, so a failure for a
        // replaced request does not mark newer data.
        if (isCurrentPreloadDataPosition(mPositionToPreload) && mPreloadedData != null) {
          mPreloadedData.setError(exception);
        }
      }
    }
  }
}
