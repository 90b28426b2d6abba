/*
 * Fills the home screen widget with up to ten randomly chosen promoted assets and their badge
 * images, and retries failed refreshes with an alarm. onUpdate shows a loading view and starts
 * UpdateTask, or shows an error view when no account exists; alarm and account-change broadcasts
 * also start UpdateTask through onReceive. The task fetches categories, then the first asset and
 * its image so the widget updates early, then the rest. onPostExecute schedules the next attempt
 * from a shared backoff index, and all widget instances receive the same views.
 */
package com.market.market11;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.GetCategoriesService;
import com.market.market11.api.GetImageService;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.AccountManagerHelper;
import com.market.market11.compat.RemoteViewsHelper;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.GetCategoriesResponse;
import com.market.market11.model.GetImageRequest;
import com.market.market11.model.GetImageResponse;
import com.market.market11.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App widget provider for the main application widget.
 *
 */
public class MarketWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both actions bypass AppWidgetProvider dispatch, so onUpdate and its loading view are
        // skipped and UpdateTask starts directly; account changes do not check hasAccount first.
        if (action.equals(WIDGET_UPDATE_ACTION) || action.equals(ACCOUNTS_CHANGED_ACTION)) {
            new UpdateTask(context).execute();
        } else {
            super.onReceive(context, intent);
        }
    }

    private static final String WIDGET_UPDATE_ACTION = "com.market.market11.WIDGET_UPDATE";
    private static final String ACCOUNTS_CHANGED_ACTION =
            "android.accounts.LOGIN_ACCOUNTS_CHANGED";

    /**
     * Backoff delays in milliseconds, read with sErrorIndex after it is incremented, so the first
     * failure waits the 5000 at index 1. The seventh consecutive failure reaches the length 7 and
     * becomes permanent.
     */
    private static final long[] ERROR_RETRY_INTERVALS = {
            1000, 5000, 5000, 30000, 60000, 60000,
            5 * 60000 };
    /**
     * This index is static, so it is shared by every UpdateTask in the process, and it is reset to
     * 0 on success or on a permanent error.
     */
    private static int sErrorIndex = 0;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // Zero cancels any pending retry alarm without scheduling a new one.
        setNextUpdateTimeMillis(context, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        if (!hasAccount(context)) {
            handlePermanentError(context, appWidgetManager);
        } else {
            handleLoading(context, appWidgetManager);
            new UpdateTask(context).execute();
        }
    }

    /**
     * A PendingIntent built from the same action matches the earlier one, so cancel removes a
     * pending retry before a new time is set; RTC alarms do not wake the device.
     */
    private void setNextUpdateTimeMillis(Context context, long nextUpdateTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(WIDGET_UPDATE_ACTION), 0);
        am.cancel(pendingIntent);

        if (nextUpdateTime != 0) {
            am.set(AlarmManager.RTC, nextUpdateTime, pendingIntent);
        }
    }

    /**
     * Background refresh that gathers results through its two receiver callbacks, which append to
     * mReturnedAssets and mImageResponses while doRequests runs. A result of 0 is success, -2
     * means there are no promoted assets (permanent), and -1 is any other failure (retried).
     */
    private class UpdateTask extends AsyncTask<Void, Void, Integer>
            implements AssetService.GetAssetsReceiver, GetImageService.GetImageReceiver {
        private final Context mContext;

        // Image responses by asset id, and the assets returned so far.
        private final Map<String, GetImageResponse> mImageResponses;
        private final List<Asset> mReturnedAssets;

        public UpdateTask(Context context) {
            mContext = context;
            mReturnedAssets = new ArrayList<Asset>();
            mImageResponses = new HashMap<String, GetImageResponse>();
        }

        @Override
        public Integer doInBackground(Void... unused) {
            RequestManager manager = new RequestManager(
                    ServiceLocator.getVendingApplication().getApiClientContext(),
                    ServiceLocator.getGoogleHttpClient(),
                    ServiceLocator.getCacheManager());

            // Get all the promoted assets.
            GetCategoriesService getCategoriesService = new GetCategoriesService(manager);
            // Categories come first because the promoted ids are read from each top-level
            // category.
            getCategoriesService.queueRequest();
            try {
                manager.doRequests();
            } catch (IOException e) {
                Log.e(e.toString());
                return -1;
            } catch (ApiException e) {
                Log.e(e.toString());
                return -1;
            }

            GetCategoriesResponse categoriesResponse = getCategoriesService.getResponse();
            List<String> promotedAssetIds = new ArrayList<String>();
            for (GetCategoriesResponse.Category category :
                    categoriesResponse.getTopLevelCategories()) {
                promotedAssetIds.addAll(category.getPromotedAssetsNew());
            }

            int numPromotedAssets = promotedAssetIds.size();
            // An empty promo list returns -2, which onPostExecute treats as permanent without
            // retrying.
            if (numPromotedAssets == 0) {
                Log.e("No promoted assets");
                return -2;
            }

            // Only display up to 10 promoted assets.
            Collections.shuffle(promotedAssetIds);
            // For example, 23 shuffled ids keep the first 10, while 4 ids keep all 4.
            int toDisplay = Math.min(numPromotedAssets, 10);
            promotedAssetIds = promotedAssetIds.subList(0, toDisplay);

            manager.reset();

            // Grab the first one right away, then update the widget and grab the rest.

            String firstPromotedAsset = promotedAssetIds.get(0);
            AssetService assetService = new AssetService(manager,
                    ServiceLocator.getCacheManager());
            GetImageService imageService = new GetImageService(manager, this);
            // ARGB_4444 stores 2 bytes per pixel instead of 4, which halves the memory used by the
            // badge bitmaps.
            imageService.setDefaultBitmapConfig(Bitmap.Config.ARGB_4444);

            // The image and asset requests are only queued here; both are sent by the next
            // doRequests, and their results arrive in this task's callbacks.
            imageService.getImage(firstPromotedAsset, Asset.AppImageUsage.PROMO_BADGE, -1);
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(firstPromotedAsset);
            assetRequest.setRetrieveExtendedInfo(true);
            assetService.queueGetAssets(assetRequest, this);

            try {
                manager.doRequests();
            } catch (IOException e) {
                Log.e(e.toString());
                return -1;
            } catch (ApiException e) {
                Log.e(e.toString());
                return -1;
            }

            // Make sure we got the results we expected.
            if (mReturnedAssets.size() < 1 || mImageResponses.size() < 1) {
                return -1;
            }

            // Only one asset was requested, so index 0 is the first promoted asset; its image is
            // looked up by id because images are keyed by asset id.
            Asset asset = mReturnedAssets.get(0);
            GetImageResponse imageResponse = mImageResponses.get(firstPromotedAsset);
            if (asset == null || imageResponse == null) {
                Log.e("invalid first asset");
                return -1;
            }

            Map<Asset, Bitmap> assets = new HashMap<Asset, Bitmap>();
            assets.put(asset, imageResponse.getImage());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            // The single first asset is shown now, so the widget is not left empty while the rest
            // load.
            updateAppWidgets(mContext, appWidgetManager, assets);

            if (promotedAssetIds.size() <= 1) {
                return 0;
            }

            // Grab the rest of the assets in the background.

            promotedAssetIds = promotedAssetIds.subList(1, promotedAssetIds.size());

            manager.reset();
            assetRequest = new AssetRequest();
            for (String id : promotedAssetIds) {
                assetRequest.addAssetId(id);
                imageService.getImage(id, Asset.AppImageUsage.PROMO_BADGE, -1);
            }
            assetRequest.setRetrieveExtendedInfo(true);
            assetService.queueGetAssets(assetRequest, this);

            try {
                manager.doRequests();
            } catch (IOException e) {
                Log.e(e.toString());
                return -1;
            } catch (ApiException e) {
                Log.e(e.toString());
                return -1;
            }

            // Build the map from assets to images
            if (mReturnedAssets.size() != mImageResponses.size()) {
                Log.e(mReturnedAssets.size() + " assets, " + mImageResponses.size() + " images");
                return -1;
            }

            Map<String, Asset> idToAsset = new HashMap<String, Asset>();
            for (Asset returnedAsset : mReturnedAssets) {
                idToAsset.put(returnedAsset.getId(), returnedAsset);
            }

            for (String id : mImageResponses.keySet()) {
                Asset matchingAsset = idToAsset.get(id);
                if (matchingAsset == null) {
                    Log.e("Image response asset ID " + id + ", no matching asset response");
                    return -1;
                }
                // The first id maps to the same Asset object already in assets, so its entry is
                // overwritten rather than added twice.
                assets.put(matchingAsset, mImageResponses.get(id).getImage());
            }

            updateAppWidgets(mContext, appWidgetManager, assets);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                sErrorIndex = 0;
                setNextUpdateTimeMillis(mContext, 0);
            } else {
                sErrorIndex++;
                if (result == -2 || sErrorIndex >= ERROR_RETRY_INTERVALS.length) {
                    // Permanent error
                    sErrorIndex = 0;
                    setNextUpdateTimeMillis(mContext, 0);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                    handlePermanentError(mContext, appWidgetManager);
                } else {
                    // Retry later
                    long millis = ERROR_RETRY_INTERVALS[sErrorIndex];
                    setNextUpdateTimeMillis(mContext, System.currentTimeMillis() + millis);
                }
            }
        }

        @Override
        public void onGetImageResponse(GetImageRequest request, GetImageResponse response) {
            mImageResponses.put(request.getAssetId(), response);
        }

        @Override
        public void onGetAssetsResponse(List<Asset> assets, List<Asset> correctedAssets) {
            mReturnedAssets.addAll(assets);
        }
    }

    private static boolean hasAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // True when the helper returns at least one account.
        return (AccountManagerHelper.getAccounts(accountManager).size() > 0);
    }

    /**
     * All three state views are hidden and then one is shown, so exactly one of promo, loading or
     * error is visible.
     */
    private static void setVisibleView(RemoteViews views, int viewId) {
        views.setViewVisibility(R.id.promo_layout, View.GONE);
        views.setViewVisibility(R.id.loading, View.GONE);
        views.setViewVisibility(R.id.unable_to_load, View.GONE);
        views.setViewVisibility(viewId, View.VISIBLE);
    }

    private static void handlePermanentError(Context context, AppWidgetManager appWidgetManager) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                MarketWidgetProvider.class));
        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.market_widget);
            setVisibleView(views, R.id.unable_to_load);
            // The title stays clickable on the error view, so it still opens the asset browser.
            views.setOnClickPendingIntent(R.id.title, getLaunchMarketIntent(context));
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

    private static void handleLoading(Context context, AppWidgetManager appWidgetManager) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                MarketWidgetProvider.class));
        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.market_widget);
            setVisibleView(views, R.id.loading);
            views.setOnClickPendingIntent(R.id.title, getLaunchMarketIntent(context));
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

    private static PendingIntent getLaunchMarketIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(context, AssetBrowserActivity.class));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getViewAppIntent(Context context, Asset asset) {
        Intent intent = asset.getViewInfoIntent(context,
                AssetInfoActivity.getReferrer("widget", null, null, -1).build());
        // Configure the Intent's data Uri so that multiple Intent's can be distinguished by the
        // PendingIntent.
        Uri appUri = Uri.parse("market://details?id=" + asset.getId());
        intent.setData(appUri);
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras would
        // collapse into one PendingIntent whose extras come from the last call.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static RemoteViews makeAppViews(Context context, Asset asset, Bitmap image) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.market_widget_app_item_new);

        views.setTextViewText(R.id.promo_description, asset.getPromotionalDescription());
        views.setImageViewBitmap(R.id.promo_image_2, image);
        views.setOnClickPendingIntent(R.id.promo_item, getViewAppIntent(context, asset));
        return views;
    }

    /**
     * The promo container is rebuilt from scratch: its children are removed first so a second
     * update does not append to the first. Item order follows HashMap iteration, not the shuffled
     * id order.
     */
    private static RemoteViews makeViews(Context context, Map<Asset, Bitmap> assets) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.market_widget);
        setVisibleView(views, R.id.promo_layout);

        int id = R.id.promo_layout;
        RemoteViewsHelper.removeAllViews(views, id);
        for (Map.Entry<Asset, Bitmap> entry : assets.entrySet()) {
            RemoteViewsHelper.addView(views, id, makeAppViews(context, entry.getKey(),
                    entry.getValue()));
        }
        views.setOnClickPendingIntent(R.id.title, getLaunchMarketIntent(context));
        return views;
    }

    private static void updateAppWidgets(Context context, AppWidgetManager appWidgetManager,
            Map<Asset, Bitmap> assets) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                MarketWidgetProvider.class));
        for (int i = 0; i < appWidgetIds.length; i++) {
            // makeViews runs again for each instance, so every widget gets its own freshly built
            // RemoteViews holding the same bitmaps.
            appWidgetManager.updateAppWidget(appWidgetIds[i], makeViews(context, assets));
        }
    }
}
