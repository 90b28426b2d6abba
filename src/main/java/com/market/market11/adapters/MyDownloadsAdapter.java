package com.market.market11.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.market.market11.AssetItemAdapter;
import com.market.market11.MyDownloadsActivity;
import com.market.market11.R;
import com.market.market11.compat.Downloads;
import com.market.market11.model.Asset;
import com.market.market11.model.DownloadProgress;
import com.market.market11.model.DownloadProgressManager;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetCache;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Log;
import com.market.market11.util.MainThreadEnforcer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class MyDownloadsAdapter extends AssetItemAdapter implements LocalAssetCache.AssetStateListener {

    private final DownloadingAssetViewUpdater mViewUpdater;
    private volatile boolean mToShowButtonBar;

    private final static Comparator<Asset> myDownloadsComparator = new Comparator<Asset>() {
        /**
         * Orders assets by ascending weight. Not downloading or installing adds four to an asset's
         * weight; each of the following that does not hold adds one: downloading, is an update,
         * is installed.
         */
        @Override
        public int compare(Asset a1, Asset a2) {
            // Weights range from 0 to 7, so the subtraction cannot overflow. Running assets get
            // the smallest weights and sort first, which getNumRunningAssets depends on.
            return weight(a1) - weight(a2);
        }

        private int weight(Asset a) {
            return (a.isDownloadingOrInstalling() ? 0 : 4) +
                    (a.isDownloading() ? 0 : 1) +
                    (a.isUpdate() ? 0 : 1) +
                    (a.isInstalled() ? 0 : 1);
        }
    };

    public MyDownloadsAdapter(Context context, Handler parentHandler) {
        super(context, parentHandler);
        mViewUpdater = new DownloadingAssetViewUpdater(context);
        mToShowButtonBar = false;
    }

    /**
     * Sorts the assets contained in the adapter and updates views to reflect the new ordering.
     * Since this call causes the class comparator to be invoked on all assets, and the state
     * of these assets may be modified asynchronously, we make a snapshot of this state
     * in order to avoid inconsistent comparisons taking place during a sort.
     */
    @Override
    public void notifyDataSetChanged() {
        // Sorting reorders the shared asset list and must not happen while views on the UI thread
        // read it.
        MainThreadEnforcer.enforce();
        //Snapshots asset state so that they don't change during the call to sortAssets(). Otherwise,
        // because the Asset comparator is invoked on all assets (potentially multiple times), the
        // state shown to the comparator may be inconsistent.
        final List<Asset> assets = getAssets();

        // Every asset is snapshotted before sorting, so the comparator sees one fixed state for
        // the whole sort.
        for(Asset asset : assets) {
            asset.snapshotLocalState();
        }

        // Running assets are moved to the top of the list by the comparator.
        sortAssets(myDownloadsComparator);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final int type = getItemType(position);
        View view;

        switch (type) {
        case 10:
        case 11:
            view = getAssetView(position, convertView, parent);
            break;

        case 12:
            view = getHeaderView(position, convertView, parent, R.string.downloads_section_header_installed);
            break;

        case 13:
            view = getHeaderView(position, convertView, parent, R.string.downloads_section_header_downloading);
            break;

        case 14:
            view = getButtonBarView(position, convertView, parent);
            break;

        default:
            view = super.getView(position, convertView, parent);
        }
        return view;

    }

    @Override
    public void addAssets(List<Asset> assets, List<Asset> correctedAssets) {
        // clear previous contents of the adapter first:
        clearAllAssetsWithNoNotification();
        // Clearing first makes this call a full replacement rather than an append.
        super.addAssets(assets, correctedAssets);
    }

    public void addAssets(final List<Asset> assets, final List<Asset> correctedAssets,
                          final Runnable callback) {
        final Runnable addAssetTask = new Runnable() {
            @Override public void run() {
                addAssets(assets, correctedAssets);
                callback.run();      // let the caller know the assets are added
            }
        };
        // Adding replaces the adapter contents, so it runs on the UI thread. The callback runs
        // only after the assets are in place, and it must not be null.
        runOnUiThread(addAssetTask);
    }
    private static final class ViewHolder {
        public final TextView author;
        public final RatingBar rating;
        public final TextView title;
        public final TextView state;
        public final ImageView image;
        public final ProgressBar progress;
        public final TextView status;
        public final boolean isRunning;

        public ViewHolder(View view, boolean isRunning) {
            rating  = (RatingBar) view.findViewById(R.id.rowAppRating);
            title   =  (TextView) view.findViewById(R.id.rowAppName);
            state   =  (TextView) view.findViewById(R.id.rowAppPriceOrStatus);
            image   =  (ImageView) view.findViewById(R.id.rowAppImage);
            this.isRunning = isRunning;
            if(isRunning) {
                progress = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
                status = (TextView) view.findViewById(R.id.downloadTextView);
                author = null;
            } else {
                author = (TextView) view.findViewById(R.id.rowAppAuthor);
                progress = null;
                status = null;
            }
            view.setTag(this);
        }
    }

    private View getAssetView(int position, View convertView, final ViewGroup parent) {
        final Asset asset = getAsset(position);
        final boolean isRunning = asset.isDownloadingOrInstalling();
        View view = convertView;
        if (view == null) {
            int layoutId = isRunning ? R.layout.downloading_app_rating : R.layout.app_rating;
            view = mLayoutInflater.inflate(layoutId, parent, false);
        }

        // A recycled view carries the holder made when it was inflated. Its isRunning flag tells
        // which of the two layouts it holds, because running and idle assets share neither layout
        // nor fields.
        ViewHolder holder = (ViewHolder) view.getTag();
        if(holder == null) {
            holder = new ViewHolder(view, isRunning);
        } else if(holder.isRunning != isRunning){
            // The recycled view was inflated for the other layout, so inflate a fresh one.
            final View newView = getAssetView(position, null, parent);
            // The recursive call passes null, so it always inflates a new view and does not
            // recurse again.
            return newView;
        }
        setAssetDisplay(holder, asset, position);

        // If this asset is currently downloading, fill the download progress
        if(holder.isRunning) {
            final DownloadProgress progress = DownloadProgressManager.getCachedProgress(asset);

            // A running asset without a matching local asset is only logged.
            final LocalAsset localAsset = asset.findMatchingLocalAsset();
            if(localAsset == null) {
                Log.d("Could not find LocalAsset for %s (%s)", asset.getApplicationPackageName(), asset.getId());
            }
            // The state text is set first. Cached byte progress, when present, then overwrites
            // both the bar and the text.
            mViewUpdater.updateView(view, asset);

            if(progress != null) {
                mViewUpdater.updateView(view, progress);
            }
        }
        return view;
    }

    private View getHeaderView(int position, View convertView, final ViewGroup parent, int resource) {
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.my_downloads_section_header, parent, false);
        }
        ((TextView) view).setText(resource);
        return view;
    }

    private View getButtonBarView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.my_downloads_buttonbar, parent, false);
        }
        Button updateAll = (Button) view.findViewById(R.id.buttonbar_updateAll);
        updateAll.setOnClickListener((MyDownloadsActivity) mContext);

        return view;
    }

    private void setAssetDisplay(ViewHolder holder, Asset asset, int position) {
        if(holder.author != null) {
            // This view may not be part of the layout...
            holder.author.setText(asset.getOwnerName());
        }
        holder.rating.setRating((float) asset.getRating());
        holder.title.setText(asset.getTitle());
        setPriceOrState(asset, holder.state, false);
        // The bitmap is looked up by asset index, not list position, so the header rows before
        // this position are subtracted.
        final BitmapDrawable bimap = getBitmapAt(position - getHeaderCount(position), Asset.AppImageUsage.ICON);
        holder.image.setImageDrawable(bimap);
    }

    @Override
    public int getItemViewType(int position) {
        final int type = getItemType(position);

        switch (type) {
        case 10:
            return 0;
        case 11:
            return 1;
        case 12:
            return 2;
        case 13:
            return 3;
        case 14:
            return 4;
        default:
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value returned by getItemViewType, 0 to 4.
        return 5;
    }

    @Override
    public int getCount() {
        final int extra = mToShowButtonBar ? 1 : 0;
        // Running assets add two section headers.
        return getNumRunningAssets() > 0 ?
                getAssets().size() + extra + 2 : getAssets().size() + extra;
    }

    @Override
    public Asset getAsset(int position) {
        // Header and separator rows return null, so callers must handle a null asset. The button
        // bar row counts as enabled, so it still reaches the lookup with its header count
        // subtracted.
        return isEnabled(position) ? super.getAsset(position - getHeaderCount(position)) : null;
    }

    /**
     * @return  the number of leading assets that are being downloaded or installed.
     */
    private int getNumRunningAssets() {
        final List<Asset> assets = getAssets();
        final int size = getNumAssets();
        for(int i = 0 ; i < size ; i++) {
            final Asset asset = assets.get(i);
            if(!asset.isDownloadingOrInstalling()) {
                return i;
            }
        }
        return size;
    }

    public List<Asset> getUnchangedUpdates() {
        final List<Asset> retval = new ArrayList<Asset>();
        final int assets = getCount();

        for(int i = 0; i < assets; ++i) {
            // getAsset takes a list position, not an asset index. It returns null for header rows,
            // which are skipped here.
            final Asset asset = getAsset(i);

            if(asset != null) {
                if(asset.isInstalled() && asset.isUpdate() && !asset.isDownloadingOrInstalling() &&
                        (asset.isFree() || asset.isOwnedByUser()) &&
                        !asset.containsDangerousNewPermissions(mContext) ) {
                    retval.add(asset);
                } else if(!asset.isUpdate() && !asset.isDownloadingOrInstalling()) {
                    // Because idle non-update assets sort after the running assets and updates, the
                    // first such asset ends the scan.
                    break; //after the running assets, all installed and update assets come first, so we can bail.
                }
            }
        }
        return retval;
    }

    public int getNumUpdates() {
        int nRet = 0;

        for(Asset asset : getAssets()) {
            if(asset.isInstalled() && asset.isUpdate() && !asset.isDownloadingOrInstalling() &&
                    (asset.isFree() || asset.isOwnedByUser()) ) {
                ++nRet;
            } else if(!asset.isUpdate() && !asset.isDownloadingOrInstalling()) {
                break; //after the running assets, all installed and update assets come first, so we can bail.
            }
        }
        return nRet;
    }

    @Override
    public boolean isEnabled(int position) {

        // skip the button bar entry.
        if(mToShowButtonBar) {
            if(position == 0) {
                return true;
            } else {
                --position;
            }
        }

        final int runningAssets = getNumRunningAssets();

        // If there are running assets,
        if(runningAssets > 0) {
            // skip the first position;
            if(position == 0) {
                return false;
            }
            // skip the header after the running section
            if(position == runningAssets + 1) {
                return false;
            }
        }
        return true;
    }


    /**
     * If there are running assets, they are grouped into a section separate from the rest of the assets.
     * That section is preceded by a "DOWNLOADING" section header, and immediately followed by an
     * "INSTALLED" section header.
     *
     * @param position item of interest.
     * @param showButtonBar whether button bar item is shown
     * @param numRunningAssets number of running items.
     *
     * @return the number of items in the list leading up to the requested item that are not actually assets.
     */
    protected static int getHeaderCount(int position, boolean showButtonBar, int numRunningAssets) {
        int nHeaders = 0;
        if(showButtonBar) {
            ++nHeaders;
            // Position 0 is the button bar itself, so only it is counted and the section headers
            // are never reached.
            if(--position < 0) {
                return nHeaders;
            }
        }
        if(numRunningAssets != 0) {
            ++nHeaders;
            // Running assets occupy positions 1..numRunningAssets after the first header, and
            // numRunningAssets + 1 is the second header, so only later positions have both headers
            // before them.
            if(position > numRunningAssets) {
                ++nHeaders;
            }
        }
        return nHeaders;
    }

    private int getHeaderCount(int position) {
        return getHeaderCount(position, mToShowButtonBar, getNumRunningAssets());
    }

    /**
     * Maps a list position to a row kind: 14 is the button bar, 13 the downloading header, 12 the
     * installed header, 11 a running asset and 10 any other asset. getItemViewType and getView
     * must agree with this numbering.
     */
    private int getItemType(int position) {

        // skip the button bar entry.
        if(mToShowButtonBar) {
            if(position == 0) {
                return 14;
            } else {
                --position;
            }
        }

        // With running assets the list holds a header, the running assets, a second header
        // and then the remaining assets.
        final int numRunningAssets = getNumRunningAssets();
        // With no running assets there are no headers, so every remaining row is a plain asset.
        if (numRunningAssets == 0) {
            return 10;
        } else if (position == 0) {
            return 13;
        } else if (position == numRunningAssets + 1) {
            return 12;
        } else if (position > numRunningAssets + 1) {
            return 10;
        } else {
            return 11;
        }
    }

    private void postNotifyDataSetChanged() {
        final Runnable postTask = new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        };
        runOnUiThread(postTask);
    }

    /**
     * Called when the status of some asset changes. Sends the update to the UI thread
     * and refreshes the list.
     */
    @Override
    public void onAssetStateChanged(String assetId, LocalAssetInfo.AssetState newState) {
        // The listener may be called off the UI thread, so the refresh is posted. The asset id and
        // state are ignored and the whole list is re-sorted.
        postNotifyDataSetChanged();
    }

    public static class DownloadingAssetViewUpdater {

        private static CharSequence sDownloadStatusFormat = null;
        private Context mContext = null;

        public DownloadingAssetViewUpdater(final Context context) {
            mContext = context;
            // The parsed format is shared by all instances in a static field and is built only by
            // the first constructor.
            if(sDownloadStatusFormat == null) {
                sDownloadStatusFormat = Html.fromHtml(context.getString(R.string.download_status));
            }
        }

        public void updateView(final View view,
                               final DownloadProgress downloadStatus) {
            long bytesCompleted = downloadStatus.mBytesComplete;
            long bytesTotal = downloadStatus.mBytesTotal;

            int statusString = -1;
            final int statusId = downloadStatus.mStatusId;
            // A successful completion sets no status string, so the byte counts, if valid, give
            // the progress text.
            if(Downloads.isStatusCompleted(statusId)) { //Wait for Successful update.
                if(!Downloads.isStatusSuccess(statusId)) {
                    final LocalAsset asset = downloadStatus.getLocalAsset();
                    // Only a local asset still marked DOWNLOADING is moved to DOWNLOAD_FAILED.
                    // Other states are left unchanged.
                    if(asset != null && asset.getState() == LocalAssetInfo.AssetState.DOWNLOADING) {
                        Log.w("Asset " + asset.getPackageName() + " is in downloading state, but download failed");
                        asset.setState(LocalAssetInfo.AssetState.DOWNLOAD_FAILED);
                    }
                    statusString = R.string.download_failed;
                    // -1 makes the progress bar indeterminate and lets the failure text show
                    // instead of a percentage.
                    bytesTotal = bytesCompleted = -1;
                }
            } else if(Downloads.isStatusPending(statusId)) {
                statusString = R.string.download_running;
                bytesTotal = bytesCompleted = -1;
            } else if(Downloads.isStatusPaused(statusId)) {
                statusString = R.string.download_paused;
            } else if(Downloads.isStatusQueuedForWifi(statusId)) {
                statusString = R.string.download_activate_wifi;
            }

            updateView(view, bytesCompleted, bytesTotal, statusString);
        }

        public void updateView(final View view, final Asset asset) {

            // We only get here if we know we are in downloading or installing
            // state.  Even if these queries fail, we know we are still
            // in this state though the message might not be as rich.
            final LocalAsset localAsset = asset.findMatchingLocalAsset();

            // A missing local asset is treated as UNINSTALLED, which falls to the default case and
            // shows the unknown-progress text.
            final LocalAssetInfo.AssetState state = localAsset != null ?
                    localAsset.getState() : LocalAssetInfo.AssetState.UNINSTALLED;

            int statusString = -1;
            switch (state) {
                case DOWNLOADING:
                    statusString = R.string.download_running;
                    break;
                case DOWNLOAD_PENDING:
                    // For an asset that is neither free nor ever installed by the user, the
                    // pending state reads as a pending install rather than a running download.
                    statusString = asset.isFree() || asset.isEverInstalledByUser() ?
                        R.string.download_running : R.string.install_pending_install;
                    break;
                case INSTALLING:
                    statusString = R.string.ps_installing;
                    break;
                case UNINSTALLING:
                    statusString = R.string.uninstalling;
                    break;
                default:
                    break;
            }
            updateView(view, -1, -1, statusString);
        }

        private void updateView(final View view, long bytesCompleted, long bytesTotal, final int statusString) {
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
            final TextView progressText = (TextView) view.findViewById(R.id.downloadTextView);

            // Progress counts only when both sizes are positive and completed does not exceed
            // total. This also turns away the -1 markers.
            final boolean bHasProgress = bytesCompleted > 0 && bytesTotal > 0 && bytesCompleted <= bytesTotal;
            int percent = 0;
            if (bHasProgress) {
                // The bytes are multiplied by 100 as longs before dividing, so large files do not
                // overflow int. Example: 750 of 1000 bytes gives 75.
                percent = (int)((bytesCompleted * 100) / bytesTotal);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(percent);
            } else {
                progressBar.setIndeterminate(true);
            }

            // A status string id, which is positive, takes priority over the percentage text. -1
            // means no status string was chosen.
            if (statusString > 0) {
                progressText.setText(mContext.getString(statusString));
            } else if(bHasProgress) {
                final CharSequence progString = TextUtils.expandTemplate(sDownloadStatusFormat,
                    Integer.toString(percent), Formatter.formatFileSize(mContext, bytesCompleted),
                    Formatter.formatFileSize(mContext, bytesTotal));
                progressText.setText(progString);
            } else {
                progressText.setText(R.string.download_unknown_progress);
            }
        }

    }

    /**
     * Sets whether the button bar (e.g., the update all button) is shown as the first item of the list.
     *
     * Changing the state of this flag causes {@link #notifyDataSetInvalidated()} to be called
     *
     * @param showButtonBar true if the bar invoking the "update all" functionality is to be displayed
     */
    public void setToShowButtonBar(final boolean showButtonBar) {
        // The list is invalidated only when the flag actually changes, because the flag shifts
        // every position by one.
        if(showButtonBar != mToShowButtonBar) {
            mToShowButtonBar = showButtonBar;
            notifyDataSetInvalidated();
        }
    }

    @Override
    protected void innerAddAllAssets(List<Asset> assets) {
        // Snapshots asset state so that they don't change  afterwards
        // that would be relevant during the call to sortAssets(). Otherwise,
        // because the Asset comparator is invoked on all assets (potentially multiple times),
        // the state shown to the comparator may change in between comparisons.
        for(Asset asset : assets) {
            // Assets are snapshotted on their way in so the sort that follows compares fixed
            // states.
            asset.snapshotLocalState();
        }
        super.innerAddAllAssets(assets);
    }
}
