package com.market.market11;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.market.market11.model.LocalAssetInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: one entry for each asset type that the app can browse, which opens its
 * categories, and one for the carrier's picks. It shows a server message handed to it.
 */
public class AssetBrowserActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {

    /**
     * This order is the list order. A type is listed only when an activity in this package handles
     * its mime type.
     */
    private static final AssetTypeData[] ASSET_TYPES = {
        AssetTypeData.APPLICATION, AssetTypeData.GAME, AssetTypeData.RINGTONE,
        AssetTypeData.WALLPAPER
    };

    /** What each entry opens, in list order. */
    private final List<Intent> mEntryIntents = new ArrayList<Intent>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.asset_browser);
        setupSlimTitleBar(getString(R.string.app_name), true);

        List<String> labels = new ArrayList<String>();
        for (AssetTypeData assetTypeData : ASSET_TYPES) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Restricted to this package, so only the app's own screens count as handlers.
            intent.setPackage(getPackageName());
            intent.setType(assetTypeData.getAssetType().getMimeType());
            // A type with no handler is left out of both lists, keeping labels and mEntryIntents
            // index-aligned.
            if (!getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                labels.add(assetTypeData.getString(1, this));
                mEntryIntents.add(intent);
            }
        }
        // The carrier entry is always present and always last, so the list is never empty.
        labels.add(getString(R.string.carrier_channel_label));
        mEntryIntents.add(new Intent(this, CarrierChannelActivity.class));

        ListView list = (ListView) findViewById(R.id.browse_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                labels));
        list.setOnItemClickListener(this);

        maybeDisplayMessage(getIntent());
        // True only on a first create, not when recreated from saved state.
        startSetupActionChain(icicle == null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mEntryIntents because it was filled in step with the adapter's
        // labels.
        startActivity(mEntryIntents.get(position));
    }

    @Override
    public void updateStateDependentUi(String serverAssetId, LocalAssetInfo.AssetState newState) {
        // The home screen shows no asset state.
    }
}
