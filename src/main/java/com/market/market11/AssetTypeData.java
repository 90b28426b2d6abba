package com.market.market11;

import android.content.Context;

import com.market.market11.model.Asset;

/**
 * class that allows us to change resources based upon asset type.
 *
 */
public class AssetTypeData { 

    /**
     * Must be declared before the constants below: static initializers run in textual order, and
     * each constructor increments it, giving ids 0 to 3.
     */
    private static int sAssetTypeCount = 0;

    public static final AssetTypeData APPLICATION = new AssetTypeData(
            Asset.AssetType.APPLICATION);
    static {
        APPLICATION.registerResource(0, R.string.no_asset);
        APPLICATION.registerResource(1, R.string.assets_text);
        APPLICATION.registerResource(2, R.drawable.ic_search_category_application);
        APPLICATION.registerResource(3, R.string.search_asset_hint);
    }

    public static final AssetTypeData WALLPAPER = new AssetTypeData(
            Asset.AssetType.WALLPAPER);
    static {
        WALLPAPER.registerResource(0, R.string.no_wallpapers);
        WALLPAPER.registerResource(1, R.string.wallpapers_text);
        WALLPAPER.registerResource(2, R.drawable.ic_search_category_wallpapers);
        WALLPAPER.registerResource(3, R.string.search_wallpapers_hint);
    }

    public static final AssetTypeData RINGTONE = new AssetTypeData(
            Asset.AssetType.RINGTONE);
    static {
        RINGTONE.registerResource(0, R.string.no_ringtones);
        RINGTONE.registerResource(1, R.string.ringtones_text);
        RINGTONE.registerResource(2, R.drawable.ic_search_category_ringtones);
        RINGTONE.registerResource(3, R.string.search_ringtones_hint);
    }

    public static final AssetTypeData GAME = new AssetTypeData(
            Asset.AssetType.GAME);
    static {
        GAME.registerResource(0, R.string.no_game);
        GAME.registerResource(1, R.string.game_text);
        // Games reuse the application search icon.
        GAME.registerResource(2, R.drawable.ic_search_category_application);
        GAME.registerResource(3, R.string.search_game_hint);
    }

    /**
     * 0. no search results string
     * 1. search results string
     * 2. widget icon
     * 3. search hint
     */
    private static final int NUM_STRINGS = 4;

    // the resources that change based on the asset
    private int[] mResourceIdentifiers = new int[NUM_STRINGS];

    private Asset.AssetType mAssetType;

    private int mAssetTypeId;

    private AssetTypeData(Asset.AssetType assetType) {
        mAssetType = assetType;
        // Each instance gets a unique id, which equals() and hashCode() compare.
        mAssetTypeId = sAssetTypeCount++;
    }

    public Asset.AssetType getAssetType() {
        return mAssetType;
    }

    /**
     * assigns the resource identifier for the local id.
     *
     * @param id the local id for which resource to return.
     * @param stringId the resource identifier
     */
    public void registerResource(int id, int stringId) {
        // Assertions are usually disabled at runtime, so an out-of-range id would surface as
        // ArrayIndexOutOfBoundsException.
        assert(id >=0 && id < NUM_STRINGS);
        mResourceIdentifiers[id] = stringId;
    }

    /**
     * Returns the registered resource identifier for the registered id.
     *
     * @param id which resource identifier to return.
     * @return int the resource identifier for the assigned identifier
     */
    public int getResource(int id) {
        assert(id >=0 && id < NUM_STRINGS);
        // An id that was never registered returns 0.
        return mResourceIdentifiers[id];
    }

    /**
     * Returns the string for the assigned resource identifier.
     *
     * @param id the assigned resource identifier to locate the string
     * @param c the application context to locate the string.
     *
     * @return String the string from the application package.
     */
    public String getString(int id, Context c) {
        return c.getResources().getString(getResource(id));
    }

    @Override
    public boolean equals(Object o) {
        
        if (!(o instanceof AssetTypeData)) return false;
        
        AssetTypeData data = (AssetTypeData) o;

        return data.mAssetTypeId == mAssetTypeId;
    }

    @Override
    public int hashCode() {
        // the ID is unique for each instance.
        return mAssetTypeId;
    }

    @Override
    public String toString() {
        return getAssetType().name();
    }

    public static AssetTypeData get(Asset.AssetType type) {

        // Any type other than the three listed, including APPLICATION, maps to APPLICATION. A null
        // type throws NullPointerException.
        return type.equals(Asset.AssetType.WALLPAPER) ? WALLPAPER :
            type.equals(Asset.AssetType.RINGTONE) ? RINGTONE :
                type.equals(Asset.AssetType.GAME) ? GAME :
                    APPLICATION; 
    }

    /**
     * Gets the asset for the incoming MIME type.
     *
     * @param mimetype the MIME type; unknown types map to {@link #APPLICATION}
     */
    public static AssetTypeData getAssetForMimeType(String mimetype) {

        // Null-safe comparison: a null or unknown MIME type yields APPLICATION.
        return "vnd.android.cursor.dir/vending_applications".equals(mimetype) ?
                AssetTypeData.APPLICATION : 
                    "vnd.android.cursor.dir/vending_ringtones".equals(mimetype) ?
                            AssetTypeData.RINGTONE :
                                "vnd.android.cursor.dir/vending_games".equals(mimetype) ?
                                        AssetTypeData.GAME :
                                            "vnd.android.cursor.dir/vending_wallpapers".equals(mimetype) ?
                                                    AssetTypeData.WALLPAPER :
                                                        AssetTypeData.APPLICATION; 
    }
}
