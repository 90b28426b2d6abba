/*
 * Shows an asset's summary snippet and its permission list, either as an install confirmation with
 * Install and Cancel buttons or as a view-only screen with an OK button. onCreate reads the asset
 * id, an optional serialized permission list and the install-flow flag from the intent, then sets
 * a loader as the auto-start action. When the loader shows its results, the asset at adapter
 * position 0 is stored in shared parameters under "asset", and the snippet and permission rows are
 * built. The adapter's data-set observer and image callback keep the snippet and its icon current.
 * State updates and restarts reload local info for that asset only.
 */
package com.market.market11;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AppSecurityPermissions;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.market.market11.model.Asset;
import com.market.market11.model.LocalAssetInfo;

import java.util.ArrayList;

/**
 * View for seeing the permissions associated with this asset. The activity can be in two
 * states:
 * 1. App is being installed - in which the user can install or cancel
 * 2. Permissions are only being viewed - in which the user can only confirm
 */
public class AssetPermissionsSubActivity extends BaseConfirmSubActivity implements
        AssetItemAdapter.OnImagesLoadedListener {

    private ImageView mThumbnailView;
    private ArrayList<PermissionInfo> mPermInfos;
    private AssetItemAdapter mAssetAdapter;
    private boolean mIsInstallFlow;

    @Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before content is added, so this call precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        mAssetAdapter = new AssetItemAdapter(this, mHandler);
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
        // Each data change rebuilds the snippet, which also repoints mThumbnailView at the new
        // view.
        mAssetAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateSnippet();
            }
        });

        Intent intent = getIntent();
        String assetId = intent.getStringExtra("assetid");
        // May be null; setupAndDisplayPermissions then loads the list from the asset itself.
        mPermInfos =  (ArrayList<PermissionInfo>) intent
                .getSerializableExtra(Consts.PERM_INFOS_KEY);
        // Without the extra, the screen behaves as an install confirmation.
        mIsInstallFlow = getIntent().getBooleanExtra("during_install_flow", true);
        setAutoStartAction(new LoadConfirmPermissionsDisplay(assetId, mAssetAdapter));
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.asset_permissions_subview);
    }

    /** Callback from {@link AssetItemAdapter}. */
    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage, int metadataIndex) {
        // Only icon loads matter here; the image goes into the thumbnail of the snippet built most
        // recently.
        if (imageUsage == Asset.AppImageUsage.ICON) {
            BitmapDrawable snippetImage = mAssetAdapter.getBitmapAt(position, imageUsage);
            mThumbnailView.setImageDrawable(snippetImage);

            // Explicitly invalidate mThumbnailView in order to force a redraw.
            mThumbnailView.invalidate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results reach the controller, keyed by the original request code.
        if (resultCode == RESULT_OK) {
            mController.handleRequest(requestCode, this);
        }
    }

    @Override
    public void updateStateDependentUi(String packageName, LocalAssetInfo.AssetState newState) {
        // No-op unless the updated package is the underlying asset being installed
        Asset asset = (Asset) getSharedParameters().get("asset");
        // Ignores updates for other packages and any update before the asset has loaded.
        if (asset != null && packageName.equals(asset.getLocalId())) {
            mAssetAdapter.reloadLocalAssetInfo(packageName);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Asset asset = (Asset) getSharedParameters().get("asset");
        if (asset != null) {
            mAssetAdapter.reloadLocalAssetInfo(asset.getLocalId());
        }
    }

    private class LoadConfirmPermissionsDisplay extends AssetInfoLoader {
        public LoadConfirmPermissionsDisplay(String assetId, AssetItemAdapter assetAdapter) {
            super(assetId, assetAdapter, true);
        }

        @Override
        public void displayResults() {
            // The base results are shown first so the adapter holds the asset before position 0 is
            // read.
            super.displayResults();
            setupAndDisplayPermissions();
        }
    }

    private void setupAndDisplayPermissions() {
        Asset asset = mAssetAdapter.getAsset(0);
        // Stored for updateStateDependentUi and onRestart, which find the asset through this key.
        getSharedParameters().put("asset", asset);
        updateSnippet();

        // A list passed in the intent takes precedence over the asset's own.
        if (mPermInfos == null) {
            mPermInfos = asset.loadPermissionInfos(this);
        }
        TextView settingsDescView = (TextView) findViewById(R.id.settings_description);
        if (mPermInfos.size() == 0) {
            settingsDescView.setText(R.string.no_permissions_required);
        } else {
            LinearLayout mPermsView = (LinearLayout)findViewById(R.id.permissions_section);
            PackageManager pm = getPackageManager();
            for (PermissionInfo info : mPermInfos) {
                // The mask strips flag bits, so a permission counts as dangerous whenever its base
                // level is DANGEROUS, even with extra flags set.
                mPermsView.addView(AppSecurityPermissions.getPermissionItemView(this,
                        info.loadLabel(pm), info.loadDescription(pm),
                        (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                                == PermissionInfo.PROTECTION_DANGEROUS));
            }
        }
        settingsDescView.setVisibility(View.VISIBLE);
        findViewById(R.id.permissions_container).setVisibility(View.VISIBLE);

        Button okButton = (Button) findViewById(R.id.ok_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        // Install flow shows Install and Cancel; view-only shows just OK, plus both dividers.
        if (mIsInstallFlow) {
            okButton.setText(R.string.install);
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setText(R.string.ok);
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
            findViewById(R.id.divider2).setVisibility(View.VISIBLE);
        }
    }

    private void updateSnippet() {
        FrameLayout appInfoView = (FrameLayout) findViewById(R.id.asset_info);
        // A new view is built each time, with no view to reuse, and replaces the frame's contents;
        // mThumbnailView follows it so later icon callbacks update the visible image.
        View snippetView = mAssetAdapter.getView(0, null, null);
        mThumbnailView = (ImageView) snippetView.findViewById(R.id.asset_thumbnail);
        appInfoView.removeAllViews();
        appInfoView.addView(snippetView);
    }
}
