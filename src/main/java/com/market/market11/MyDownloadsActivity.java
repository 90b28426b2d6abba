/*
 * Shows the user's downloaded apps in a list backed by MyDownloadsAdapter, which MyDownloadsLoader
 * fills by queuing a my-downloads request through AssetService and trying the cache first. A
 * ContentObserver registered through DownloadProgressManager, and a LocalAssetCache listener set
 * on each resume, keep the rows and the update lists current while the activity is in the
 * foreground. Available updates are split into unchanged ones, which startUpdateAll queues
 * together, and the rest, counted as "changed"; when any changed ones exist, Update all asks for
 * confirmation first. Context menu items and dialog buttons pass work to the controller as
 * numbered requests, and the chosen asset travels to it under the "asset" key of
 * getSharedParameters. During a batch, mUpdatingAll freezes the update list, and installs are
 * counted so their notifications can be bundled.
 */
package com.market.market11;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.market.market11.adapters.MyDownloadsAdapter;
import com.market.market11.api.AssetService;
import com.market.market11.controller.AssetInfoActivityController;
import com.market.market11.model.Asset;
import com.market.market11.model.DownloadProgressManager;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetCache;
import com.market.market11.model.LocalAssetCache.AssetStateListener;
import com.market.market11.model.LocalAssetInfo.AssetState;
import com.market.market11.util.Log;
import com.market.market11.util.RequestIntervalUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Displays the users list of downloaded Android apps.
 */
public class MyDownloadsActivity extends BaseActivity implements
        View.OnCreateContextMenuListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Registered through mDownloadProgressManager on each resume; every change re-derives the
     * update lists and redraws the rows. deliverSelfNotifications returns false.
     */
    private ContentObserver mDownloadContentObserver;
    private ListView mListView;
    private MyDownloadsAdapter mMyDownloadsAdapter;
    private RefundAction mRefundAction;
    /**
     * Update assets the adapter reports as unchanged. refreshUnchangedUpdates rebuilds it, except
     * during update all, when startUpdateAll drains it from the front with remove(0).
     */
    private final List<Asset> mUnchangedUpdates = new LinkedList<Asset>();
    /**
     * The adapter's total update count minus the unchanged ones; any value above zero makes Update
     * all show a confirmation dialog first.
     */
    private int mChangedUpdatesCount;
    /**
     * Object to track downloading apps while in the foreground.
     */
    private DownloadProgressManager mDownloadProgressManager;
    private AlertUtil.MutableDialogAccessor mChangedUpdatesDialog;
    private AlertUtil.MutableDialogAccessor mNotRefundableDialog;
    /**
     * True from startUpdateAll until finishUpdateAll; while set, refreshUnchangedUpdates leaves
     * the list and the count as they are.
     */
    private boolean mUpdatingAll;
    /**
     * String ids for the bundled notification. onClick picks one of two pairs, depending on
     * whether changed updates existed.
     */
    private int mBatchTitleId;
    private int mBatchMessageId;

    // When updating all, the ids of installed updates are collected here; once as many
    // as were queued have been installed, their notifications are bundled together.
    private final List<String> mInstalledUpdateIds = new ArrayList<String>();
    /**
     * Number of assets queued by the last startUpdateAll. The install listener only collects ids
     * when this is above 1.
     */
    private int mQueuedUpdateCount = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(2130903101);

        // Picks up a RefundAction kept by onRetainNonConfigurationInstance, so a refund in
        // progress carries over to the new instance.
        reloadFromNonConfigurationInstance();

        // Setup header title
        setupSlimTitleBar(getString(2131100005), true);

        mController = new AssetInfoActivityController();
        mMyDownloadsAdapter = new MyDownloadsAdapter(this, mHandler);

        mDownloadContentObserver = new ContentObserver(mHandler) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                // The refresh is posted, so it runs after this callback returns and after the
                // notifyDataSetChanged below.
                refreshUnchangedUpdatesOnUiThread();
                mMyDownloadsAdapter.notifyDataSetChanged();
            }
        };

        mListView = (ListView) findViewById(R.id.apps_list);
        mListView.setAdapter(mMyDownloadsAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(findViewById(R.id.no_apps));

        mMarketIcon = findViewById(R.id.market_icon);
        mMarketIcon.setOnClickListener(this);
        mSearchButton = findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);

        // Confirming the changed-updates dialog starts the same batch that Update all runs
        // directly when nothing has changed.
        DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MyDownloadsActivity.this.startUpdateAll();
                    }
                };
        mChangedUpdatesDialog = AlertUtil.registerMutableDialogAccessor(this,
                positiveListener, null, null);
        mNotRefundableDialog = AlertUtil.registerMutableDialogAccessor(this,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mController.handleRequest(17, MyDownloadsActivity.this);
                    }
                }, null, null);

        // Long presses on rows build their menu in onCreateContextMenu and are handled in
        // onContextItemSelected.
        registerForContextMenu(mListView);
        setAutoStartAction(new MyDownloadsLoader());
        // Passes true only on a fresh creation, that is, when there is no saved state.
        startSetupActionChain(icicle == null);
        // Created here because onResume, which always follows onCreate, registers the observer
        // through it.
        mDownloadProgressManager = new DownloadProgressManager();
    }

    /**
     * Posting to mHandler defers the refresh until the current callback has finished.
     */
    private void refreshUnchangedUpdatesOnUiThread() {
        mHandler.post(new Runnable() {
            public void run() {
                refreshUnchangedUpdates();
            }
        });
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mRefundAction;
    }

    private void reloadFromNonConfigurationInstance() {
        mRefundAction = (RefundAction) getLastNonConfigurationInstance();
        if (mRefundAction != null) {
            mRefundAction.attach(this, mRequestManager);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDownloadProgressManager.registerObserverOnce(mDownloadContentObserver);
        mDownloadProgressManager.onResume(this);
        addTouchDelegate(mSearchButton, 2131296256);
        // Re-attaches the retained refund action to this instance on every resume, not only after
        // recreation.
        if (mRefundAction != null) {
            mRefundAction.attach(this, mRequestManager);
        }
        // The listener is replaced on every resume. It forwards each state change to the adapter
        // and, during a batch of more than one update, collects installed ids. For example, with 3
        // queued, the third INSTALLED event makes the size 3, which equals the count, so the ids
        // are bundled and the list is cleared.
        LocalAssetCache.get().setListener(new AssetStateListener() {
            // Listen for changes in the state of local assets.
            public void onAssetStateChanged(final String serverAssetId,
                    AssetState newState) {
                mMyDownloadsAdapter.onAssetStateChanged(serverAssetId, newState);
                // Update our counters if necessary.
                if (newState == AssetState.INSTALLED
                        && mQueuedUpdateCount > 1) {
                    mInstalledUpdateIds.add(serverAssetId);
                    if (mInstalledUpdateIds.size() == mQueuedUpdateCount) {
                        bundleInstalledNotifications();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mDownloadProgressManager.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws the rows when returning from the stopped state, since asset states may have
        // changed meanwhile.
        mMyDownloadsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDownloadProgressManager.onDestroy();
        mDownloadProgressManager = null;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // getAsset may yield null for a position; the tap is then ignored.
        Asset asset = mMyDownloadsAdapter.getAsset(position);
        if (asset != null) {
            showAsset(asset);
        }
    }

    @Override
    public Uri getReferrerUri(int rowIndex) {
        // Every row gets the same "downloads" referrer; rowIndex is not used.
        return AssetInfoActivity.getReferrer("downloads", null, null, -1).build();
    }

    private void showAsset(Asset asset) {
        int index = -1;
        Intent intent = asset.getViewInfoIntent(this, index);
        startActivity(intent);
    }

    public void onItemSelected(AdapterView parent, View view, int position, long id) {
    }

    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void onClick(View v) {
        // The market icon opens the browser activity and finishes this one, so Back does not
        // return here.
        if (v == mMarketIcon) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetBrowserActivity.class);
            startActivity(intent);
            finish();
        } else if (v == mSearchButton) {
            onSearchRequested();
        } else if (v.getId() == R.id.buttonbar_updateAll) {
            // Example: 2 changed and 3 unchanged updates give a total of 5, so the message is
            // formatted with 2, 5 and 3. Only the dialog's positive button then starts the batch.
            if (mChangedUpdatesCount > 0) {
                int totalUpdatesCount =
                        mUnchangedUpdates.size() + mChangedUpdatesCount;
                String message = String.format(
                        getString(2131100047),
                        mChangedUpdatesCount,
                        totalUpdatesCount, mUnchangedUpdates.size());

                AlertUtil.displayTitleMessageDialog(this, mChangedUpdatesDialog,
                        getString(2131100046), message,
                        getString(2131099691),
                        getString(2131099692));
                // Set while the dialog is still open, so the ids are in place before the user can
                // confirm and start the batch.
                mBatchTitleId = 2131099742;
                mBatchMessageId = 2131099743;
            } else {
                mBatchTitleId = 2131099740;
                mBatchMessageId = 2131099741;
                startUpdateAll();
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Only reports whether unchanged updates remain; it updates nothing itself.
     */
    private boolean updateNextAsset() {
        return mUnchangedUpdates.size() > 0;
    }

    // Group together the notifications of the installed updates.
    private void bundleInstalledNotifications() {
        VendingNotificationManager notificationManager =
            ServiceLocator.getVendingNotificationManager();
        // Gives the collected ids and an intent back to this activity, along with the batch title
        // and message ids. Clearing the list afterwards lets the next batch start counting from
        // zero.
        Intent intent = new Intent(this, MyDownloadsActivity.class);
        notificationManager.bundleAssetNotifications(this, mInstalledUpdateIds, intent,
                mBatchTitleId, mBatchMessageId);
        mInstalledUpdateIds.clear();
    }

    public void startUpdateAll() {
        // Set first, so that refreshes during or after the loop cannot refill the list while it is
        // being drained.
        mUpdatingAll = true;
        mMyDownloadsAdapter.setToShowButtonBar(false);
        displayToast(2131100008);
        // Don't post notifications for individual package installs in this batch.
        PackageMonitorReceiver.setExpectedBatchInstalls(this, mUnchangedUpdates);
        // Example: 3 unchanged updates lead to 3 requests, a count of 3 and an empty list.
        mQueuedUpdateCount = 0;
        while (updateNextAsset()) {
            final Asset asset = mUnchangedUpdates.remove(0);
            mQueuedUpdateCount++;
            Log.d("Updating " + asset.getApplicationPackageName());
            // The asset is handed over under "asset" before each request, the same key the context
            // menu uses.
            getSharedParameters().put("asset", asset);
            mController.handleRequest(14, this);
        }
    }

    private void finishUpdateAll() {
        // Only clears the flag; the next refresh rebuilds the list from the adapter.
        mUpdatingAll = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        Asset asset = getAssetForMenuInfo(menuInfo);
        // Stored even when null, so later controller requests from this menu act on the
        // long-pressed row.
        getSharedParameters().put("asset", asset);
        if (asset != null) {
            menu.setHeaderTitle(asset.getTitle());

            // Menu item ids double as their title resources.
            menu.add(0, 2131100012, 0, 2131100012);

            // A downloading asset can be cancelled, and refunded if isRefundable holds. An
            // installed one offers launch (disabled without a launch intent), update when isUpdate
            // holds, and uninstall. Other assets, unless downloading or installing, get one more
            // item, handled as request 20.
            if (asset.isDownloading()) {
                menu.add(0, 2131100009, 0, 2131100009);
                if (asset.isRefundable()) {
                    menu.add(0, 2131099898, 0, 2131099898);
                }
            } else if (asset.isInstalled()) {
                boolean isUninstallable = false;
                try {
                    isUninstallable = asset.canUninstall(this);
                    MenuItem launchMenuItem = menu.add(0, 2131100011, 0,
                            2131100011);
                    boolean launchable = asset.hasLaunchIntent(this);
                    if (!launchable) {
                        launchMenuItem.setEnabled(false);
                    }
                    if (asset.isUpdate()) {
                        menu.add(0, 2131100010, 0, 2131100010);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package can't be found, then we've lost
                    // reference to what's actually installed on the phone.
                    // Update the LocalAsset store to reflect reality.
                    asset.updateToUninstalled();
                }

                if (isUninstallable) {
                    menu.add(0, 2131099802, 0,
                            asset.getUninstallActionLabel(this, true));
                }
            } else if (!asset.isDownloadingOrInstalling()) {
                menu.add(0, 2131099801, 0, 2131099801);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // The asset is looked up again from the menu info; a null asset returns false without
        // handling the item.
        Asset asset = getAssetForMenuInfo(menuInfo);

        boolean result;
        if (asset == null) {
            result = false;
        } else {
            switch (item.getItemId()) {
                case 2131099801: {
                    mController.handleRequest(20, this);
                    result = true;
                    break;
                }
                case 2131100011: {
                    mController.handleRequest(4, this);
                    result = true;
                    break;
                }
                case 2131100012: {
                    showAsset(asset);
                    result = true;
                    break;
                }
                case 2131099802: {
                    // With purchase info present, the local record is marked UNINSTALLED before
                    // request 2 is sent.
                    if (asset.hasPurchaseInfo()) {
                        asset.findMatchingLocalAsset().setState(
                                AssetState.UNINSTALLED);
                    }
                    mController.handleRequest(2, this);
                    result = true;
                    break;
                }
                case 2131100010: {
                    mController.handleRequest(14, this);
                    result = true;
                    break;
                }
                case 2131100009: {
                    ServiceLocator.getAssetDownloader().cancelDownload(
                            asset.findMatchingLocalAsset(), this);
                    result = true;
                    break;
                }
                case 2131099898: {
                    refundAsset(asset);
                    result = true;
                    break;
                }
                default: {
                    // Ids not added by this activity go to the base class.
                    result = super.onContextItemSelected(item);
                }
            }
        }
        return result;
    }

    private void refundAsset(Asset asset) {
        // Cancels a running download first. An installed asset then goes through request 2 on a
        // new controller, the same request the uninstall item sends. Otherwise purchase info is
        // cleared and a RefundAction starts; it is kept in mRefundAction so it survives
        // configuration changes.
        LocalAsset localAsset = asset.findMatchingLocalAsset();
        if (asset.isDownloading()) {
            ServiceLocator.getAssetDownloader().cancelDownload(localAsset, this);
        }
        if (asset.isInstalled()) {
            AssetInfoActivityController activityController =
                    new AssetInfoActivityController();
            activityController.handleRequest(2, this);
        } else {
            // The package isn't installed yet.
            if (asset.hasPurchaseInfo()) {
                asset.clearPurchaseInfo();
            }
            mRefundAction = RefundAction.refund(this, mRequestManager, asset);
        }
    }

    private Asset getAssetForMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
        // Assumes the AdapterContextMenuInfo that ListView supplies for its registered context
        // menu; any other info type throws ClassCastException.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemPosition = info.position;
        Asset asset = mMyDownloadsAdapter.getAsset(itemPosition);
        return asset;
    }

    @Override
    public void updateActivity(int responseType) {
        switch (responseType) {
            // Once startUpdateAll has drained the list, the first response 10 during a batch ends
            // it.
            case 10:
                // If we're updating everything, finish once no updates remain.
                if (mUpdatingAll) {
                    if (!updateNextAsset()) {
                        finishUpdateAll();
                    }
                }
                break;
            // Response 12 ends the batch whatever is left in the list.
            case 12:
                finishUpdateAll();
                break;
            case 8:
                // A paid app past its refund time: the user confirms, then it downloads.
                AlertUtil.displayTitleMessageDialog(this, mNotRefundableDialog,
                        getString(2131100048), getString(2131100049), getString(2131099872),
                        getString(2131099692));
                break;
        }
        // Every response, including unhandled types, refreshes the update lists and redraws the
        // rows.
        refreshUnchangedUpdatesOnUiThread();
        mMyDownloadsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateStateDependentUi(String serverAssetId, AssetState newState) {
    }

    private void refreshUnchangedUpdates() {
        // Skipped during a batch so the list being drained is not rebuilt. Example: 4 updates with
        // 3 unchanged give a changed count of 1, and the button bar shows because more than one
        // unchanged update exists.
        if (!mUpdatingAll) {
            mUnchangedUpdates.clear();
            mUnchangedUpdates.addAll(mMyDownloadsAdapter.getUnchangedUpdates());
            mChangedUpdatesCount =
                    mMyDownloadsAdapter.getNumUpdates() - mUnchangedUpdates.size();
            mMyDownloadsAdapter.setToShowButtonBar(mUnchangedUpdates.size() > 1);
        }
    }

    private class MyDownloadsLoader extends BaseAction {
        private final AssetService mAssetService =
                new AssetService(mActionRequestManager, ServiceLocator.getCacheManager());

        public MyDownloadsLoader() {
            super(MyDownloadsActivity.this);
            // Lets the receiver below run more than once; each call adds assets and then refreshes
            // the update lists.
            mAssetService.setAllowMultipleResponses(true);
        }

        @Override
        public void prepare() {
            // Stays null unless the pending-downloads interval has passed. If pending downloads
            // exist, the cached list is invalidated and the timestamp stored, so this happens at
            // most once per interval. With none pending, the timestamp is left alone and the check
            // repeats on the next prepare.
            String[] downloadingAssetIds = null;
            if (RequestIntervalUtil.intervalPassed(MyDownloadsActivity.this,
                    RequestIntervalUtil.IntervalType.PENDING_DOWNLOADS_KICK)) {
                downloadingAssetIds = LocalAsset.getIds(
                        LocalAsset.getAll(AssetState.DOWNLOAD_PENDING));
                if (downloadingAssetIds.length > 0) {
                    mAssetService.invalidateMyDownloads();
                    RequestIntervalUtil.setLastRequestTimestamp(
                            RequestIntervalUtil.IntervalType.PENDING_DOWNLOADS_KICK);
                }
            }
            mAssetService.queueGetMyDownloads(new AssetService.GetAssetsReceiver() {
                @Override
                public void onGetAssetsResponse(
                        List<Asset> unappliedAssets, List<Asset> appliedAssets) {
                    mMyDownloadsAdapter.addAssets(unappliedAssets, appliedAssets,
                            new Runnable() {
                                public void run() {
                                    // Runs as the adapter's callback once the new assets are
                                    // added, so the counts reflect them.
                                    refreshUnchangedUpdates();
                                }
                            });
                }
            }, downloadingAssetIds);

            setTriedLoadFromCache(true);
            // The request is tried from the cache first, and results show at once only if that
            // succeeds.
            boolean loadedFromCache = mActionRequestManager.doRequestsFromCache(false);
            setLoadedFromCache(loadedFromCache);
            if (loadedFromCache) {
                displayResults();
            }
        }

        @Override
        public void displayResults() {
            // Reveals the title row and the list and hides the loading container.
            findViewById(R.id.titleButtonRow).setVisibility(View.VISIBLE);
            findViewById(R.id.apps_list_title).setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
            mListView.requestFocus();
            findViewById(R.id.loading_container).setVisibility(View.GONE);
        }
    }

}
