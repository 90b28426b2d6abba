/*
 * Keeps one record per downloaded asset in the SQLite table assets10, keyed by the server string
 * id, and tells an in-memory cache about each change. Writes that target a row by server id bind
 * to statements compiled on first use and then reused, or update through ContentValues. After the
 * write they call notifyListener, which passes the id and the new state, or null, to
 * LocalAssetCache. Reads rebuild LocalAssetInfo objects by cursor position in ALL_COLUMNS order.
 * The syncWithPackageManager methods and the static updateFromReconstruct bring rows in line with
 * what PackageManager and the server report; updateFromReconstruct then prunes with cleanupDb. The
 * nested DatabaseHelper creates the schema and migrates older versions one step at a time.
 */
package com.market.market11.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import com.android.common.GoogleLogTags;
import com.google.common.collect.Lists;
import com.market.market11.CheckinUpdater;
import com.market.market11.LocalDbSyncService;
import com.market.market11.ServiceLocator;
import com.market.market11.VendingApplication;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.Asset;
import com.market.market11.model.Asset.AssetType;
import com.market.market11.model.AssetIdentifier;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetCache;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.LocalAssetInfo.AssetState;
import com.market.market11.model.LocalAssetInfo.AutoUpdateState;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a single open SQLiteDatabase handle. Most instance methods are synchronized on this
 * object, which stops the bind-then-execute sequences on the shared compiled statements from
 * interleaving across threads.
 */
public class LocalAssetDatabase {

    /**
     * The position of each name here is the cursor index that getLocalAssets, getLocalInfo and
     * dump read by number, for example 1 for state, 12 for refund_timeout and 16 for auto_update.
     * Reordering this array changes what those reads return.
     */
    private static final String[] ALL_COLUMNS = new String[] { "server_string_id",
        "state", "download_pending_time", "download_start_time", "install_time",
        "uninstall_time", "size", "type", "package_name", "content_uri", "is_forward_locked",
        "signature", "refund_timeout", "version_code", "referrer", "source", "auto_update"
    };

    /**
     * A projection of only the id, so cursor column 0 holds the server id in the package-name
     * lookups.
     */
    private static final String[] ID_COLUMN_ONLY = new String[] { "server_string_id" };

    private SQLiteDatabase mDb;
    /**
     * Each statement below stays null until its method first runs, then it is compiled once and
     * reused with fresh bindings on every later call.
     */
    private SQLiteStatement mInsertAssetStmt;
    private SQLiteStatement mUpdateAssetSizeStmt;
    private SQLiteStatement mUpdateRefundTimeoutStmt;
    private SQLiteStatement mUpdateAssetContentUriStmt;
    private SQLiteStatement mUpdateAutoUpdateStmt;
    private SQLiteStatement mCheckForInstallingUninstallingStmt;
    private SQLiteStatement mLookupAssetSourceStmt;
    private SQLiteStatement mLookupAssetAutoUpdateStmt;
    private SQLiteStatement mDeleteAssetStmt;

    /**
     * getWritableDatabase makes SQLiteOpenHelper run onCreate or onUpgrade before this object gets
     * the handle, so the schema is current by the time any query runs.
     */
    public LocalAssetDatabase(Context context) {
        this(new DatabaseHelper(context).getWritableDatabase());
    }

    /**
     * Takes a database that is already open and skips DatabaseHelper entirely, so no create or
     * upgrade step runs for it.
     */
    protected LocalAssetDatabase(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Insert a new asset, in DOWNLOAD_PENDING state, into the local asset database.
     */
    public synchronized void insertDownloadPendingAsset(String serverAssetId,
       String packageName, Uri contentUri, int type, boolean isForwardLocked, Long refundTimeout,
       String referrer, String source) {
        // Sets the pending time to now, and the download, install and uninstall times, size and
        // version code to 0. The signature is null. The auto-update choice is copied from the
        // existing row for this package with the highest version code, or is null when no row
        // exists, which insertAsset stores as DEFAULT.
        LocalAssetInfo asset = new LocalAssetInfo(serverAssetId,
                LocalAssetInfo.AssetState.DOWNLOAD_PENDING,
                System.currentTimeMillis(), 0L, 0L, 0L, 0L, type, packageName, contentUri,
                isForwardLocked, null, refundTimeout, 0, referrer, source,
                getAssetAutoUpdateState(packageName));
        // Because the insert uses OR REPLACE on the unique server_string_id, starting a download
        // again for a known id replaces the whole earlier row.
        insertAsset(asset);
    }

    /**
     * Insert a new entry into the local asset database. Any entry with the same server ID
     * will be overwritten.
     */
    public synchronized void insertAsset(LocalAssetInfo asset) {
        if (mInsertAssetStmt == null) {
            compileInsertAssetStatement();
        }
        String serverAssetId = asset.getServerId();
        // The bind indices 1 to 16 follow the column list in compileInsertAssetStatement.
        // Signature is not in that list, so a new or replaced row holds NULL there until
        // updateContentUriOfAsset sets it.
        mInsertAssetStmt.bindString(1, serverAssetId);
        LocalAssetInfo.AssetState state = asset.getState();
        // The state is stored as its enum name and read back with AssetState.valueOf, so renaming
        // a constant makes rows that were already stored unreadable.
        mInsertAssetStmt.bindString(2, state.name());
        mInsertAssetStmt.bindLong(3, asset.getDownloadPendingTime());
        mInsertAssetStmt.bindLong(4, asset.getDownloadTime());
        mInsertAssetStmt.bindLong(5, asset.getInstallTime());
        mInsertAssetStmt.bindLong(6, asset.getUninstallTime());
        mInsertAssetStmt.bindLong(7, asset.getSize());
        mInsertAssetStmt.bindLong(8, asset.getType().getValue());
        String packageName = asset.getPackageName();
        // A null package name is stored as the empty string, so that row matches no lookup by a
        // real package name.
        if (packageName == null) {
            packageName = "";
        }
        mInsertAssetStmt.bindString(9, packageName);
        // A null Uri becomes the empty string here, and getUriFromString turns a NULL column into
        // Uri.EMPTY on the way back.
        String uriString = getUriAsString(asset.getContentUri());
        mInsertAssetStmt.bindString(10, uriString);
        // The flag is stored as the text "true" or "false" and decoded with Boolean.parseBoolean
        // when read.
        String forwardLockedString = Boolean.toString(asset.isForwardLocked());
        mInsertAssetStmt.bindString(11, forwardLockedString);
        Long refundTimeout = asset.getRefundTimeout();
        // A null timeout is kept as SQL NULL rather than 0, and the readers map NULL back to a
        // null Long through cursor.isNull.
        if (refundTimeout == null) {
            mInsertAssetStmt.bindNull(12);
        } else {
            mInsertAssetStmt.bindLong(12, refundTimeout);
        }
        mInsertAssetStmt.bindLong(13, asset.getVersionCode());

        String referrer = asset.getReferrer();
        if (referrer == null) {
            mInsertAssetStmt.bindNull(14);
        } else {
            mInsertAssetStmt.bindString(14, referrer);
        }

        String source = asset.getSource();
        if (source == null) {
            mInsertAssetStmt.bindNull(15);
        } else {
            mInsertAssetStmt.bindString(15, source);
        }

        // The stored value is the ordinal, and readers index AutoUpdateState.values() with it.
        // Adding or reordering constants therefore changes the meaning of rows already on disk.
        AutoUpdateState autoUpdateState = asset.getAutoUpdateState();
        if (autoUpdateState == null) {
            autoUpdateState = AutoUpdateState.DEFAULT;
        }
        mInsertAssetStmt.bindLong(16, autoUpdateState.ordinal());

        mInsertAssetStmt.execute();
        // The notification runs after execute, so the cache is told only once the row is written.
        notifyListener(serverAssetId, state);
    }

    /**
     * The order of the column names must match the bind indices used in insertAsset, and there are
     * exactly 16 placeholders for 16 columns.
     */
    private void compileInsertAssetStatement() {
        mInsertAssetStmt = mDb.compileStatement(
                "INSERT OR REPLACE INTO assets10(server_string_id, "
                + "state, download_pending_time, download_start_time, "
                + "install_time, uninstall_time, size, type, package_name, "
                + "content_uri, is_forward_locked, refund_timeout, version_code, referrer, "
                + "source, auto_update) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    /**
     * Updates state of an asset by server ID and version code. To ignore version codes,
     * pass in null for versionCode.
     * @param serverAssetId The server ID of the asset.
     * @param newState The new state of this application.
     * @param timeMs If this is non-null, then used as the timestamp of INSTALLED,
     * UNINSTALLED or DOWNLOADING; otherwise the current time is used.
     * @param versionCode The version code of this package, stored if non-null.
     */
    public synchronized void updateStateOfAsset(String serverAssetId, AssetState newState,
            Long timeMs, Long versionCode) {
        long timestampMs;
        if (timeMs == null) {
            timestampMs = System.currentTimeMillis();
        } else {
            timestampMs = timeMs;
        }

        // The capacity of 2 is only an initial size. The map can end up holding state, one
        // timestamp and version_code.
        ContentValues values = new ContentValues(2);
        values.put("state", newState.name());
        String[] whereArgs = new String[] { serverAssetId };

        // Each state records at most one timestamp column. States other than these three, such as
        // UNINSTALLING, change only the state column.
        if (AssetState.INSTALLED.equals(newState)) {
            values.put("install_time", timestampMs);
        } else if (AssetState.UNINSTALLED.equals(newState)) {
            values.put("uninstall_time", timestampMs);
        } else if (AssetState.DOWNLOADING.equals(newState)) {
            values.put("download_start_time", timestampMs);
        }

        if (versionCode != null) {
            values.put("version_code", versionCode);
        }

        // If no row has this id, the update changes nothing, but the listener is still notified
        // with the new state.
        mDb.update("assets10", values, "server_string_id = ?", whereArgs);
        notifyListener(serverAssetId, newState);

        // Clean up records uninstalled more than five days ago
        if (AssetState.UNINSTALLED.equals(newState)) {
            // 432000000 ms is 5 × 24 × 60 × 60 × 1000, which is five days. The cutoff uses the
            // current time rather than timestampMs. SQLite applies the integer affinity of
            // uninstall_time to the text argument, so the comparison is numeric.
            long oldestTimestampMs = System.currentTimeMillis() - 432000000L;
            whereArgs = new String[] { AssetState.UNINSTALLED.name(),
                    Long.toString(oldestTimestampMs) };
            // This cleanup runs on every transition to UNINSTALLED. The rows it removes do not go
            // through notifyListener.
            int deleted = mDb.delete("assets10", "state = ? AND uninstall_time < ?", whereArgs);
            if (deleted > 0) {
                Log.d("%d old packages deleted", deleted);
            }
        }
    }

    /**
     * Updates state of an asset by server ID only.
     *
     * @see {@link #updateStateOfAsset(String, AssetState, Long, Long)}
     */
    public void updateStateOfAsset(String serverAssetId, AssetState newState, Long timeMs) {
        // Passing null for versionCode leaves the version_code column unchanged.
        updateStateOfAsset(serverAssetId, newState, timeMs, null);
    }

    /**
     * The listener gets null as the state, as with every update here that leaves the state column
     * alone.
     */
    public synchronized void updateSizeOfAsset(String serverAssetId, long size) {
        if (mUpdateAssetSizeStmt == null) {
            mUpdateAssetSizeStmt = mDb.compileStatement(
                    "UPDATE assets10 SET size = ? WHERE server_string_id == ?");
        }
        mUpdateAssetSizeStmt.bindLong(1, size);
        mUpdateAssetSizeStmt.bindString(2, serverAssetId);
        mUpdateAssetSizeStmt.execute();
        notifyListener(serverAssetId, null);
    }

    /**
     * Matches by package name, so every row for that package gets the timeout, whatever its server
     * id. No listener is notified.
     */
    public synchronized void updateRefundTimeoutOfAsset(String packageName, Long refundTimeout) {
        if (mUpdateRefundTimeoutStmt == null) {
            mUpdateRefundTimeoutStmt = mDb.compileStatement(
                    "UPDATE assets10 SET refund_timeout = ? WHERE package_name == ?");
        }
        if (refundTimeout == null) {
            mUpdateRefundTimeoutStmt.bindNull(1);
        } else {
            mUpdateRefundTimeoutStmt.bindLong(1, refundTimeout);
        }
        mUpdateRefundTimeoutStmt.bindString(2, packageName);
        mUpdateRefundTimeoutStmt.execute();
    }

    /**
     * The URI is written as text, with the empty string for null. The signature goes through
     * bindString, which on this platform rejects null, so callers need a non-null signature.
     */
    public synchronized void updateContentUriOfAsset(String serverAssetId, Uri uri,
            String signature) {
        if (mUpdateAssetContentUriStmt == null) {
            mUpdateAssetContentUriStmt = mDb.compileStatement(
                    "UPDATE assets10 SET content_uri = ?, signature = ? WHERE server_string_id == ?");
        }
        mUpdateAssetContentUriStmt.bindString(1, getUriAsString(uri));
        mUpdateAssetContentUriStmt.bindString(2, signature);
        mUpdateAssetContentUriStmt.bindString(3, serverAssetId);
        mUpdateAssetContentUriStmt.execute();
        notifyListener(serverAssetId, null);
    }

    public synchronized void updateAutoUpdateStateOfAsset(String serverAssetId,
            AutoUpdateState autoUpdateState) {
        if (mUpdateAutoUpdateStmt == null) {
            mUpdateAutoUpdateStmt = mDb.compileStatement(
                "UPDATE assets10 SET auto_update = ? WHERE server_string_id == ?");
        }
        // Binds the ordinal, the same encoding insertAsset uses. A null autoUpdateState would fail
        // here on ordinal().
        mUpdateAutoUpdateStmt.bindLong(1, autoUpdateState.ordinal());
        mUpdateAutoUpdateStmt.bindString(2, serverAssetId);
        mUpdateAutoUpdateStmt.execute();
        notifyListener(serverAssetId, null);
    }

    /**
     * Looks at only the highest-version row for the package. simpleQueryForLong throws
     * SQLiteDoneException when no row matches, and that case returns null. A row whose auto_update
     * is NULL reads as 0, which is the first constant.
     */
    private synchronized AutoUpdateState getAssetAutoUpdateState(String packageName) {
        if (mLookupAssetAutoUpdateStmt == null) {
            mLookupAssetAutoUpdateStmt = mDb.compileStatement(
                "SELECT auto_update FROM assets10 WHERE "
                + "package_name == ? "
                + "ORDER BY version_code DESC LIMIT 1");
        }
        mLookupAssetAutoUpdateStmt.bindString(1, packageName);
        AutoUpdateState state = null;
        try {
            int autoUpdateStateOrdinal = (int) mLookupAssetAutoUpdateStmt.simpleQueryForLong();
            state = LocalAssetInfo.AutoUpdateState.values()[autoUpdateStateOrdinal];
        } catch (SQLiteDoneException e) {
            // Application has not been downloaded yet.
        }
        return state;
    }

    private synchronized String getSourceOfAsset(String serverAssetId) {
        if (mLookupAssetSourceStmt == null) {
            mLookupAssetSourceStmt = mDb.compileStatement(
                "SELECT source FROM assets10 WHERE server_string_id == ?");
        }
        // simpleQueryForString returns null for a NULL source. A missing row throws
        // SQLiteDoneException, which is caught below, so both cases give null.
        mLookupAssetSourceStmt.bindString(1, serverAssetId);
        String source = null;
        try {
            source = mLookupAssetSourceStmt.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // Application has not been downloaded yet.
        }
        return source;
    }

    /**
     * Helper for getAssetsForPackageName that returns the first result, or null if none.
     */
    public synchronized String getAssetForPackageName(
            String packageName, LocalAssetInfo.AssetState state) {
        // The query has no ORDER BY, so "first" is whatever order SQLite yields and not a
        // particular version.
        String[] assets = getAssetsForPackageName(packageName, state);
        return assets.length > 0 ? assets[0] : null;
    }

    /**
     * Returns the asset IDs for any application/package in the local asset
     * database with the specified package name.
     *
     * @param requiredState the state the asset must be in, or if null, any state
     *
     * @return the asset IDs
     */
    public synchronized String[] getAssetsForPackageName(
            String pkgName, LocalAssetInfo.AssetState requiredState) {
        // With the "%" pattern, LIKE matches any non-null state, but a row whose state is NULL
        // never matches. A real state string is used as a LIKE pattern, which compares ASCII
        // letters without regard to case and treats "_" as a one-character wildcard.
        String assetState = "%"; // this is a wildcard in the query
        if (requiredState != null) {
            assetState = requiredState.toString();
        }

        Cursor c = mDb.query("assets10", ID_COLUMN_ONLY,
                "package_name == ? AND state LIKE ?",
                new String[] { pkgName, assetState },
                null, null, null);
        try {
            // The array is sized from getCount, then the cursor is stepped exactly that many
            // times. The finally block closes the cursor even when a read throws.
            String[] assetIds = new String[c.getCount()];
            for (int i = 0; i < assetIds.length; ++i) {
                c.moveToNext();
                assetIds[i] = c.getString(0);
            }
            return assetIds;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the asset IDs for the application/package in the local asset
     * database with the specified package name and source.
     *
     * @param pkgName the package name
     * @param source the source to match
     * @return the asset IDs for the package
     */
    public synchronized String[] getAssetsForPackageNameAndSource(String pkgName, String source) {
        // Uses "==" rather than LIKE, so rows whose source is NULL are never returned here.
        Cursor c = mDb.query("assets10", ID_COLUMN_ONLY, "package_name == ? AND source == ? ",
                new String[] { pkgName, source } , null, null, null);
        try {
            String[] assetIds = new String[c.getCount()];
            for (int i = 0; i < assetIds.length; ++i) {
                c.moveToNext();
                assetIds[i] = c.getString(0);
            }
            return assetIds;
        } finally {
            c.close();
        }
    }

    /**
     * Counts the assets restored from backup whose state is in the given set. If every
     * backup asset is in one of those states, that count is returned. Otherwise
     * -(count + 1) is returned.
     */
    public int getBackupStatus(Set<String> sourceState) {
        // Groups the backup-sourced rows by state, so each cursor row is one distinct state with
        // column 0 holding its count and column 1 the state name.
        Cursor c = mDb.query("assets10", new String[] {"count(*)", "state"},
                "source == ?", new String[] { "backup" }, "state", null, null);
        try {
            int successfulAssetCount = 0;
            int unsuccessfulAssetCount = 0;
            for (int i=0, length = c.getCount(); i<length; i++) {
                c.moveToNext();
                int rowCount = c.getInt(0);
                String state = c.getString(1);
                // The set is matched against the stored state text, so it must hold enum names
                // such as "INSTALLED".
                if (sourceState.contains(state)) {
                    successfulAssetCount += rowCount;
                } else {
                    unsuccessfulAssetCount += rowCount;
                }
            }
            int status;
            // Example: backup rows are 3 INSTALLED and 1 other, with sourceState {"INSTALLED"}.
            // That gives successful 3 and unsuccessful 1, so the result is -(3+1) = -4. With no
            // backup rows at all, the result is 0. A caller gets the count back as -status - 1.
            if (unsuccessfulAssetCount == 0) {
                status = successfulAssetCount;
            } else {
                status = -(successfulAssetCount+1); // always negative, even with no successes
            }
            return status;
        } finally {
            c.close();
        }
    }

    /**
     * Removes the row for this server id, if any, and notifies with a null state.
     */
    public synchronized void deleteAsset(String serverAssetId) {
        if (mDeleteAssetStmt == null) {
            mDeleteAssetStmt = mDb.compileStatement(
                    "DELETE FROM assets10 WHERE server_string_id == ?");
        }
        mDeleteAssetStmt.bindString(1, serverAssetId);
        mDeleteAssetStmt.execute();
        notifyListener(serverAssetId, null);
    }

    /**
     * Retrieve all local assets or an assets of a certain type in a
     * particular state.
     *
     * @param type The Asset.AssetType of assets to return, or null for all asset types.
     * @param state If non-null, an Asset.State to search for in the assets table. Set
     *     null for all assets regardless of state.
     * @param includeUninstalled If true, the assets returned may include UNINSTALLED
     *     state assets. If false, no assets with state UNINSTALLED are returned.
     * @return A list of assets of the specified type and state.
     */
    public synchronized List<LocalAssetInfo> getLocalAssets(AssetType type,
            LocalAssetInfo.AssetState state, boolean includeUninstalled) {
        // The filter starts as null and is built from zero, one or two conditions, with whereArgs
        // kept in the same order as the placeholders.
        String where = null;
        List<String> whereArgs = new ArrayList<String>();

        if (type != null) {
            where = "type == ?";
            whereArgs.add(Integer.toString(type.getValue()));
        }

        // Add the state filter to the query
        if (state != null) {
            where = where == null ? "" : where + " AND ";
            where += "state == ?";
            // An explicit state takes precedence over includeUninstalled, so asking for
            // UNINSTALLED returns those rows even when includeUninstalled is false.
            whereArgs.add(state.name());
        } else if (!includeUninstalled) {
            where = where == null ? "" : where + " AND ";
            where += "state != ?";
            // When no state is given and uninstalled rows are excluded, the only state filter is
            // "!= UNINSTALLED". With a null type, a null state and includeUninstalled true, where
            // stays null and every row is returned.
            whereArgs.add(LocalAssetInfo.AssetState.UNINSTALLED.name());
        }

        String[] args = whereArgs.toArray(new String[whereArgs.size()]);

        Cursor cursor = mDb.query("assets10", ALL_COLUMNS, where, args, null, null, null);
        try {
            List<LocalAssetInfo> localAssetInfos = Lists.newArrayList();
            while (cursor.moveToNext()) {
                // The indices here are the positions in ALL_COLUMNS: 0 is the id, 1 the state, 2
                // to 7 are the times, size and type, 8 the package name, 9 the URI, 10 the lock
                // flag, 11 the signature and 12 the refund timeout.
                AssetState assetState = AssetState.valueOf(cursor.getString(1));
                AutoUpdateState autoUpdateState;
                // A NULL auto_update reads as 0 through getInt, so such rows get the first
                // AutoUpdateState constant.
                autoUpdateState = LocalAssetInfo.AutoUpdateState.values()[cursor.getInt(16)];
                boolean isForwardLocked = Boolean.parseBoolean(cursor.getString(10));
                // NULL is checked before getLong, because getLong would turn a missing timeout
                // into 0.
                Long refundTimeout = cursor.isNull(12) ? null : cursor.getLong(12);

                LocalAssetInfo localAsset = new LocalAssetInfo(cursor.getString(0),
                        assetState, cursor.getLong(2), cursor.getLong(3), cursor.getLong(4),
                        cursor.getLong(5), cursor.getLong(6), cursor.getLong(7), cursor.getString(8),
                        getUriFromString(cursor.getString(9)), isForwardLocked,
                        cursor.getString(11), refundTimeout, cursor.getInt(13),
                        cursor.getString(14), cursor.getString(15), autoUpdateState);
                localAssetInfos.add(localAsset);
            }
            return localAssetInfos;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a LocalAssetInfo from the first matching row only and returns it from inside the
     * loop. The finally block still closes the cursor, and null is returned when no row matches.
     */
    private LocalAssetInfo getLocalInfo(String where, String[] whereArgs) {
        Cursor cursor = mDb.query("assets10", ALL_COLUMNS, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                AssetState assetState = AssetState.valueOf(cursor.getString(1));
                AutoUpdateState autoUpdateState;
                autoUpdateState = LocalAssetInfo.AutoUpdateState.values()[cursor.getInt(16)];
                LocalAssetInfo localAsset = new LocalAssetInfo(cursor.getString(0),
                        assetState, cursor.getLong(2), cursor.getLong(3), cursor.getLong(4),
                        cursor.getLong(5), cursor.getLong(6), cursor.getLong(7), cursor.getString(8),
                        getUriFromString(cursor.getString(9)),
                        Boolean.parseBoolean(cursor.getString(10)), cursor.getString(11),
                        cursor.isNull(12) ? null : cursor.getLong(12),
                                cursor.getInt(13), cursor.getString(14), cursor.getString(15),
                                autoUpdateState);
                return localAsset;
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Retrieve the local asset metadata associated with a server asset ID.
     */
    public synchronized LocalAssetInfo getLocalAsset(String serverId) {
        // server_string_id is UNIQUE, so at most one row can match.
        return getLocalInfo("server_string_id== ?", new String[] { serverId });
    }

    /**
     * Gets the local asset for a package name and version code; a negative version code
     * matches any version.
     * @return The local asset info object for the corresponding package name
     */
    public synchronized LocalAssetInfo getLocalAssetByPackageName(String packageName,
            int versionCode) {
        String verString;
        if (versionCode >= 0) {
            verString = String.valueOf(versionCode);
            // version_code is an INTEGER column compared as text through LIKE. For example,
            // versionCode 5 binds "5" and matches only that version.
            return getLocalInfo("package_name == ? AND version_code LIKE ?", new String[] { packageName, verString});
        } else {
            // A negative code binds "%", which matches any row with a non-null version_code for
            // the package. Without ordering, whichever such row SQLite returns first is the
            // result.
            return getLocalInfo("package_name == ? AND version_code LIKE ?",
                    new String[] { packageName, "%"});
        }
    }

    // Helper methods to store/retrieve content uris
    private String getUriAsString(Uri uri) {
        // Gives the empty string for a null Uri, or for a Uri whose toString is null, so
        // bindString never receives null from here.
        String uriString;
        if (uri != null) {
            uriString = uri.toString();
            if (uriString == null) {
                uriString = "";
            }
        } else {
            uriString = "";
        }
        return uriString;
    }

    private Uri getUriFromString(String uriString) {
        // A NULL column becomes Uri.EMPTY, while a stored empty string is passed to Uri.parse.
        return uriString == null ? Uri.EMPTY : Uri.parse(uriString);
    }

    /**
     * Logs the change, then forwards the id and state, or null for changes that leave the state
     * alone, to the LocalAssetCache singleton.
     */
    private synchronized void notifyListener(String serverAssetId, LocalAssetInfo.AssetState newState) {
        Log.d("%s / %s", serverAssetId, newState);
        LocalAssetCache.get().localDbUpdate(serverAssetId, newState);
    }

    public synchronized boolean hasInstallingOrUninstallingAssets() {
        if (mCheckForInstallingUninstallingStmt == null) {
            // The two enum names are built into the SQL text once, when the statement is first
            // compiled, rather than bound as arguments.
            mCheckForInstallingUninstallingStmt = mDb.compileStatement(
                    "SELECT count(*) FROM assets10 WHERE state IN ('" +
                    AssetState.INSTALLING + "','" + AssetState.UNINSTALLING + "')");
        }
        // True when at least one row is INSTALLING or UNINSTALLING. This is the check that lets
        // the full sync skip its work.
        return mCheckForInstallingUninstallingStmt.simpleQueryForLong() > 0;
    }

    /** Updates state to UNINSTALLING if possible. */
    public synchronized void uninstallAsset(String serverAssetId) {
        // An unknown server id is ignored without logging.
        LocalAssetInfo asset = getLocalAsset(serverAssetId);
        if (asset != null) {
            AssetState assetState = asset.getState();
            if (assetState.isUninstallable()) {
                // LocalDbSyncService is told before the row moves to UNINSTALLING. Rows whose
                // state is not uninstallable are left unchanged and only logged.
                LocalDbSyncService.installationOrUninstallationInitiated();
                updateStateOfAsset(serverAssetId,
                        LocalAssetInfo.AssetState.UNINSTALLING, null, null);
            } else {
                Log.d("Asset %s submitted for removal, but is in state %s, ignoring.",
                        serverAssetId, assetState);
            }
        }

    }

    /**
     * Attempts to update the installation status of a given package from the asset
     * cache to INSTALLED or UNINSTALLED, depending on the installation status of
     * the package on the device.
     *
     * @return True iff any updated asset did not come from a backup restore.
     */
    public synchronized boolean syncWithPackageManager(Context context,
            String packageName, boolean installed) {
        // The current time is used as a best guess for the install/uninstall time
        Long timeMs = System.currentTimeMillis();
        // The current time, in timeMs, becomes the install or uninstall timestamp of every row
        // updated below.
        AssetState newState = installed ?
                LocalAssetInfo.AssetState.INSTALLED : LocalAssetInfo.AssetState.UNINSTALLED;

        PackageManager pm = context.getPackageManager();
        Long versionCode = null;
        // The version code is looked up only for an install. If PackageManager cannot find the
        // package, versionCode stays null and the stored version is kept.
        if (installed) {
            try {
                PackageInfo installedPkgInfo = pm.getPackageInfo(packageName, 0);
                versionCode = Long.valueOf(installedPkgInfo.versionCode);
            } catch (NameNotFoundException e) {
                Log.w("PackageManager cannot find package: " + packageName);
            }
        }

        // Check the relevant (un)installing asset against packageName and update state
        String[] assetIds;
        // An install first settles rows that were INSTALLING. Only when there are none does it
        // revive rows already marked UNINSTALLED for the package.
        if (installed) {
            assetIds = getAssetsForPackageName(packageName, LocalAssetInfo.AssetState.INSTALLING);
            if (assetIds.length == 0) {
                assetIds = getAssetsForPackageName(packageName, LocalAssetInfo.AssetState.UNINSTALLED);
            }
        } else {
            // A removal marks both INSTALLED and UNINSTALLING rows for the package as UNINSTALLED,
            // joining the two id lists into one array.
            String[] installed1 = getAssetsForPackageName(packageName, LocalAssetInfo.AssetState.INSTALLED);
            String[] installed2 = getAssetsForPackageName(packageName, LocalAssetInfo.AssetState.UNINSTALLING);
            assetIds = new String[installed1.length + installed2.length];
            System.arraycopy(installed1, 0, assetIds, 0, installed1.length);
            System.arraycopy(installed2, 0, assetIds, installed1.length, installed2.length);
        }
        if (assetIds.length > 1) {
            Log.d("%d assets for package \"%s\": %s", assetIds.length, packageName, assetIds);
        }
        boolean installLocationChanged = false;
        // Every matched row is updated. The return value becomes true as soon as one of them has a
        // source other than "backup"; for example, one backup row and one row with a null source
        // give true.
        for (String assetId : assetIds) {
            updateStateOfAsset(assetId, newState, timeMs, versionCode);
            boolean wasInstalledFromBackup = "backup".equals(getSourceOfAsset(assetId));
            installLocationChanged |= !wasInstalledFromBackup;
        }

        return installLocationChanged;
    }

    /**
     * Corrects assets left in the INSTALLING or UNINSTALLING state by checking them
     * against the packages the package manager reports as installed. Does nothing
     * if no assets are in either state.
     */
    public synchronized void syncWithPackageManager(Context context) {
        // Lowers the priority of the calling thread itself, and the change stays in effect after
        // this method returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        final PackageManager pm = context.getPackageManager();

        boolean dirtyAssets = hasInstallingOrUninstallingAssets();
        if (!dirtyAssets) {
            Log.d("No INSTALLING or UNINSTALLING assets.");
        } else {
        // Builds a map from package name to PackageInfo once, so each stuck row is checked with a
        // map lookup instead of a PackageManager call.
        final List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        final Map<String, PackageInfo> installedPackageNames =
                new HashMap<String, PackageInfo>(installedPackages.size());
        for (PackageInfo packageInfo : installedPackages) {
            installedPackageNames.put(packageInfo.packageName, packageInfo);
        }

        // Walk all installing assets and fix them
        for (LocalAssetInfo installingAsset : getLocalAssets(null,
                LocalAssetInfo.AssetState.INSTALLING, false)) {
            final AssetState state;
            final Long versionCode;
            // An INSTALLING row whose package is now present becomes INSTALLED with the installed
            // version code. Otherwise it becomes INSTALL_FAILED, and its version is left alone.
            if (installedPackageNames.containsKey(installingAsset.getPackageName())) {
                state = LocalAssetInfo.AssetState.INSTALLED;
                PackageInfo pkgInfo = installedPackageNames.get(installingAsset.getPackageName());
                versionCode = Long.valueOf(pkgInfo.versionCode);
            } else {
                state = LocalAssetInfo.AssetState.INSTALL_FAILED;
                versionCode = null;
            }
            updateStateOfAsset(installingAsset.getServerId(), state, null, versionCode);
            Log.d("Corrected state of asset %s from INSTALLING to %s.",
                    installingAsset.getServerId(), state);
        }

        for (LocalAssetInfo uninstallingAsset : getLocalAssets(null,
                LocalAssetInfo.AssetState.UNINSTALLING, false)) {
            AssetState state;
            // The reverse rule for UNINSTALLING rows: if the package is still present the
            // uninstall failed, and if it is gone the row becomes UNINSTALLED, which also triggers
            // the five-day cleanup in updateStateOfAsset.
            if (installedPackageNames.containsKey(uninstallingAsset.getPackageName())) {
                state = LocalAssetInfo.AssetState.UNINSTALL_FAILED;
            } else {

                state = LocalAssetInfo.AssetState.UNINSTALLED;
            }
            updateStateOfAsset(uninstallingAsset.getServerId(), state, null);
            Log.d("Corrected state of asset %s from UNINSTALLING to %s.",
                    uninstallingAsset.getServerId(), state);
        }
        }


    }

    /**
     * Orders rows of one package so that transient states come first. Among rows equal on that,
     * non-INSTALLED rows come before INSTALLED ones, then version codes ascend. cleanupDb keeps
     * the last row of each kind in this order.
     */
    private static Comparator<LocalAssetInfo> sCleanupComparator = new Comparator<LocalAssetInfo>() {
        // Sort transient assets before permanent ones
        private int compareTransient(LocalAssetInfo first, LocalAssetInfo second) {
            boolean firstTransient = first.getState().isTransient(),
                    secondTransient = second.getState().isTransient();
            // Returns -1 when only the first row is transient, 1 when only the second is, and 0
            // when both or neither are.
            return firstTransient == secondTransient ? 0 : firstTransient ?  -1 : 1;
        }

        // If both assets are equally transient, sort INSTALLED assets last
        private int compareState(LocalAssetInfo first, LocalAssetInfo second) {
            int byTransient = compareTransient(first, second);
            if (byTransient != 0) {
                return byTransient;
            }

            boolean firstInstalled = first.getState() == LocalAssetInfo.AssetState.INSTALLED,
                    secondInstalled = second.getState() == LocalAssetInfo.AssetState.INSTALLED;
            // INSTALLED sorts after other states, so it is the row that ends up last and is kept.
            return firstInstalled == secondInstalled ? 0 : firstInstalled ?  1 : -1;
        }

        // Compare version codes
        private int compareVersion(LocalAssetInfo first, LocalAssetInfo second) {
            int firstVersionCode = first.getVersionCode(),
                secondVersionCode = second.getVersionCode();
            // Compares the two ints explicitly instead of subtracting, which avoids overflow for
            // widely separated codes.
            return firstVersionCode < secondVersionCode ? -1 : firstVersionCode == secondVersionCode ? 0 : 1;
        }
        @Override
        public int compare(LocalAssetInfo first, LocalAssetInfo second) {
            // Version decides only when transience and INSTALLED status are equal. For example, a
            // permanent INSTALLED row at version 3 sorts after a permanent non-installed row at
            // version 5, so the version 3 row is kept.
            int byState = compareState(first, second);
            if (byState != 0) {
                return byState;
            }
            return compareVersion(first, second);
        }
    };

    /**
     * Removes unused information from the local asset DB. In particular, for each
     * package, keeps the last permanent and transient asset in sort order and deletes
     * everything else.
     */
    private synchronized void cleanupDb() {
        // Get all assets into the local heap, by package name, and prioritize by state
        List<LocalAssetInfo> allAssets = getLocalAssets(null, null, true);
        // Groups every row, uninstalled ones included, by package name. A null package name is a
        // valid HashMap key and forms its own group.
        HashMap<String, List<LocalAssetInfo>> assetsByPackage = new HashMap<String, List<LocalAssetInfo>>();
        for (LocalAssetInfo asset : allAssets) {
            String packageName = asset.getPackageName();
            List<LocalAssetInfo> assetsForPackage = assetsByPackage.get(packageName);
            if (assetsForPackage == null) {
                assetsForPackage = new ArrayList<LocalAssetInfo>();
                assetsByPackage.put(packageName, assetsForPackage);
            }
            assetsForPackage.add(asset);
        }
        for (List<LocalAssetInfo> assetsForPackage : assetsByPackage.values()) {
            Collections.sort(assetsForPackage, sCleanupComparator);
        }

        // Walk through each package and find the final permanent and transient asset
        Set<LocalAssetInfo> assetsToKeep = new HashSet<LocalAssetInfo>();
        // After sorting, the last transient row and the last permanent row of each group are
        // chosen, so a package keeps at most two rows.
        for (String packageName : assetsByPackage.keySet()) {
            LocalAssetInfo lastPermanent = null, lastTransient = null;
            for (LocalAssetInfo asset : assetsByPackage.get(packageName)) {
                if (asset.getState().isTransient()) {
                    lastTransient = asset;
                } else {
                    lastPermanent = asset;
                }
            }
            if (lastTransient != null) {
                assetsToKeep.add(lastTransient);
            }
            if (lastPermanent != null) {
                assetsToKeep.add(lastPermanent);
            }
        }

        // Walk through the original list and delete all assets not chosen for keeping
        for (LocalAssetInfo asset : allAssets) {
            // The kept objects are the same instances taken from allAssets, so this membership
            // test matches them.
            if (!assetsToKeep.contains(asset)) {
                // Each removal goes through deleteAsset, so the cache is notified once for every
                // deleted row.
                deleteAsset(asset.getServerId());
            }
        }
    }


    /**
     * Updates the local assets based off of 1) Package Manager Info and 2) The
     * backup server response data. Also cleans up the local asset DB.
     */
    public static void updateFromReconstruct(Context context, List<AssetIdentifier> assets) {
        // Counts how many entries disagree with the device. The count decides whether a checkin is
        // triggered and is also written to the event log.
        int localDbChanges;
        localDbChanges = 0;
        for (AssetIdentifier asset : assets) {
            LocalAsset localAsset = asset.findMatchingLocalAsset();
            String packageName = asset.getPackageName();
            PackageInfo packageInfo = Asset.getPackageInfo(context, packageName);

            // Case: No matching local asset object found
            if (localAsset == null) {
                // If the package is installed at the matching version then
                // insert it into the db
                if (packageInfo != null && packageInfo.versionCode == asset.getVersionCode()) {
                    // With no local record, an entry is added only when the package is installed
                    // at exactly the version the server lists. Otherwise it is skipped and not
                    // counted.
                    localDbChanges += 1;
                    insertIntoLocalDb(context, asset);
                }
                continue;
            }

            // Packages restored from backup are left untouched while the restore window is still
            // open.
            if (skipReconcileForPackage(localAsset)) {
                continue;
            }

            // Handle the status change to/from INSTALLED
            if (packageInfo != null) {
                // An installed package counts as a change when its record is not INSTALLED or its
                // version differs. The record then takes the installed state and version.
                if (localAsset.getState() != LocalAssetInfo.AssetState.INSTALLED
                        || localAsset.getVersionCode() != packageInfo.versionCode) {
                    localDbChanges += 1;
                    localAsset.setState(LocalAssetInfo.AssetState.INSTALLED);
                    localAsset.setVersionCode(packageInfo.versionCode);
                }
                continue;
            }

            // The package is no longer installed
            if (localAsset.getState() != LocalAssetInfo.AssetState.UNINSTALLED) {
                // A package that is not installed counts as a change only if its record is not
                // already UNINSTALLED.
                localDbChanges += 1;
                localAsset.setState(LocalAssetInfo.AssetState.UNINSTALLED);
            }
        }

        if (localDbChanges > 0) {
            Log.e(localDbChanges + " changes to local DB!");
            // A checkin update runs only when at least one entry changed.
            CheckinUpdater.get(context).update(false);
        }

        GoogleLogTags.writeVendingReconstruct(localDbChanges);
        // Cleanup always runs, even with zero changes, on the instance obtained from
        // ServiceLocator rather than a local one.
        ServiceLocator.getLocalAssetDatabase().cleanupDb();
    }

    /**
     * Write an asset to the local DB as INSTALLED (when the server sends a
     * reconstruct request).
     */
    public static void insertIntoLocalDb(Context context, AssetIdentifier asset) {
        // The entry is stored as an INSTALLED application with zero timestamps and size, an empty
        // URI, no forward lock, and a refund timeout of 0 rather than NULL. The referrer and
        // source are NULL, and the null auto-update becomes DEFAULT inside insertAsset. The
        // signature argument is not among the columns insertAsset writes.
        LocalAssetInfo localAsset = new LocalAssetInfo(
                asset.getAssetId(), LocalAssetInfo.AssetState.INSTALLED,
                0L, 0L, 0L, 0L, 0L, AssetType.APPLICATION.getValue(), asset.getPackageName(),
                Uri.EMPTY, false, "", 0L, asset.getVersionCode(), null, null, null);

        LocalAssetDatabase localDb = ServiceLocator.getLocalAssetDatabase();
        // Goes through insertAsset, so an existing row with the same server id is replaced and the
        // cache is notified.
        localDb.insertAsset(localAsset);
    }

    /**
     * No reconcile for a package restored from backup while we're still
     * in the restore window
     */
    private static boolean skipReconcileForPackage(LocalAsset localAsset) {
        boolean rv = false;

        if ("backup".equals(localAsset.getSource())) {
            long restoreStartTime = VendingApplication.getVendingApplication().getRestoreStartTime();
            long restoreWindow = VendingGservicesKeys.VENDING_RESTORE_WINDOW_MS.get();
            // Example: a restore started at 1000 ms, a window of 600000 ms and a current time of
            // 300000 ms give an elapsed 299000, which is below 600000, so reconciling is skipped.
            if ((System.currentTimeMillis() - restoreStartTime) < restoreWindow) {
                rv = true;
            }
        }

        return rv;
    }

    /**
     * Dumps the contents of the entire asset table.
     */
    public String dump() {
        // The value from Util.longestString is placed between "%" and "s" as the field width for
        // the column name, followed by " = " and the value.
        String format = "%" + Util.longestString(Lists.newArrayList(ALL_COLUMNS)) + "s = %s\n";
        StringBuilder s = new StringBuilder();
        Cursor cursor = mDb.query("assets10", ALL_COLUMNS, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Dump all columns for all assets
                for (int i = 0; i < ALL_COLUMNS.length; i++) {
                    // Column i of the cursor is ALL_COLUMNS[i], so every row prints all 17 name
                    // and value pairs.
                    String key = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    s.append(String.format(format, key, value));
                }
                // An empty line separates one asset's block from the next.
                s.append("\n");
            }
        } finally {
            cursor.close();
        }
        return s.toString();
    }

    /**
     * Used for database creation and updates.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The file name on the device. The version below decides whether SQLiteOpenHelper calls
         * onCreate or onUpgrade.
         */
        private static final String DATABASE_NAME = "assets.db";

        // Note: database version 10 moved the assets table into assets10
        private static final int DATABASE_VERSION_V7 = 7;
        private static final int DATABASE_VERSION_V8 = 8;
        private static final int DATABASE_VERSION_V9 = 9;
        private static final int DATABASE_VERSION_V10 = 10;
        private static final int DATABASE_VERSION_V11 = 11;
        private static final int DATABASE_VERSION_V12 = 12;
        private static final int DATABASE_VERSION_V13 = 13;
        private static final int DATABASE_VERSION_V14 = 14;

        /**
         * Raising this also needs a matching case in the onUpgrade loop, because that loop runs a
         * case only for versions below this value.
         */
        private static final int DATABASE_VERSION = DATABASE_VERSION_V14;

        private Context mContext;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * A fresh install goes straight to the latest layout without running any upgrade step.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Represents the latest layout that the DB should be in
            createNewAssetTable(db);
        }


        /**
         * server_string_id is UNIQUE, which is what lets INSERT OR REPLACE in insertAsset
         * overwrite by id. _id is an autoincrement key used only for row updates during migration.
         */
        private void createV10AssetTable(SQLiteDatabase db) {
            // WARNING: if you add stuff here then you should add a clause to
            // onUpgrade!
            db.execSQL("CREATE TABLE assets10"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "content_uri TEXT, "
                    + "state TEXT, "
                    + "download_pending_time INTEGER, "
                    + "download_start_time INTEGER, "
                    + "install_time INTEGER, "
                    + "uninstall_time INTEGER, "
                    + "size INTEGER, "
                    + "type TEXT, "
                    + "package_name TEXT, "
                    + "is_forward_locked TEXT, "
                    + "signature TEXT, "
                    + "refund_timeout INTEGER, "
                    + "version_code INTEGER, "
                    + "server_string_id TEXT UNIQUE)");
        }

        /**
         * The latest layout is the version 10 table plus the columns added by the upgrade steps
         * for versions 11, 12 and 13. Both paths must add the same columns so that new and
         * upgraded databases end up with the same schema.
         */
        private void createNewAssetTable(SQLiteDatabase db) {
            createV10AssetTable(db);
            db.execSQL("ALTER TABLE assets10 ADD COLUMN referrer TEXT");
            db.execSQL("ALTER TABLE assets10 ADD COLUMN source TEXT");
            db.execSQL("ALTER TABLE assets10 ADD COLUMN auto_update INTEGER");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Versions below 7 are not migrated: assets10 is rebuilt empty. The older assets table
            // is not dropped here.
            if (oldVersion < DATABASE_VERSION_V7) {
                // Too old to upgrade, drop/create
                db.execSQL("DROP TABLE IF EXISTS assets10");
                createNewAssetTable(db);
                return;
            }

            // Runs one case for each version from oldVersion up to newVersion minus one, so each
            // case moves the schema one version forward. For example, going from 9 to 14 runs
            // cases 9, 10, 11, 12 and 13, and no case is needed for 14.
            for (int curVersion = oldVersion; curVersion < newVersion; curVersion++) {
                switch (curVersion) {
                    case DATABASE_VERSION_V7:
                        // Steps 7 to 9 change the older assets table, before its rows are copied
                        // into assets10 at step 10.
                        db.execSQL("ALTER TABLE assets ADD COLUMN signature TEXT");
                        break;
                    case DATABASE_VERSION_V8:
                        db.execSQL("ALTER TABLE assets ADD COLUMN refund_timeout INTEGER");
                        break;
                    case DATABASE_VERSION_V9:
                        db.execSQL("ALTER TABLE assets ADD COLUMN version_code INTEGER");
                        db.execSQL("ALTER TABLE assets ADD COLUMN server_string_id TEXT");
                        // Copies the old server_id into the new text id column for every row.
                        db.execSQL("UPDATE assets SET server_string_id = server_id");

                        // Get all installed packages and figure out their versions
                        String where = "state = ?";
                        String[] whereArgs =
                            new String[] { LocalAssetInfo.AssetState.INSTALLED.name() };
                        // Fills version_code for INSTALLED rows by asking PackageManager about
                        // each package. Packages that can no longer be found are marked
                        // UNINSTALLED instead.
                        Cursor cursor = db.query("assets", new String[] { "_id", "package_name" },
                                where, whereArgs, null, null, null);
                        try {
                            PackageManager pm = mContext.getPackageManager();
                            while (cursor.moveToNext()) {
                                long id = cursor.getLong(0);
                                String pkg = cursor.getString(1);
                                try {
                                    PackageInfo pi = pm.getPackageInfo(pkg, 0);
                                    long versionCode = pi.versionCode;

                                    ContentValues values = new ContentValues(1);
                                    values.put("version_code", versionCode);
                                    where = "_id = ?";
                                    String[] updateArgs = new String[] { Long.toString(id) };
                                    // Each row is updated by its _id, so two rows for the same
                                    // package are each handled on their own.
                                    db.update("assets", values, where, updateArgs);
                                } catch (NameNotFoundException e) {
                                    // The package is gone; mark it uninstalled
                                    Log.w("Cannot find package on DB upgrade: " + pkg);
                                    ContentValues values = new ContentValues(1);
                                    values.put("state", LocalAssetInfo.AssetState
                                            .UNINSTALLED.name());
                                    where = "_id = ?";
                                    String[] updateArgs = new String[] { Long.toString(id) };
                                    db.update("assets", values, where, updateArgs);
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                        break;
                    case DATABASE_VERSION_V10:
                        // Recreate assets10 if it already exists, then copy the rows over
                        try {
                            // If assets10 already exists, the CREATE throws SQLiteException. The
                            // table is then dropped and recreated, so the copy below starts from
                            // an empty table.
                            createV10AssetTable(db);
                        } catch (SQLiteException e) {
                            db.execSQL("DROP TABLE IF EXISTS assets10");
                            createV10AssetTable(db);
                        }
                        String[] assetFields = new String[] { "server_string_id", "state",
                            "download_pending_time", "download_start_time",
                            "install_time", "uninstall_time", "size", "type", "package_name",
                            "content_uri", "is_forward_locked", "signature", "refund_timeout",
                            "version_code" };
                        String assetFieldString = TextUtils.join(", ", assetFields);
                        // Copies the 14 shared columns by name from assets. Rows with a NULL
                        // server_id are left behind.
                        String whereClause = "INSERT INTO assets10(" + assetFieldString
                            + ") SELECT " + assetFieldString + " FROM assets WHERE server_id IS NOT NULL";
                        db.execSQL(whereClause);
                        break;
                    case DATABASE_VERSION_V11:
                        // Each of these steps adds one column, matching the order in
                        // createNewAssetTable: referrer at 11, source at 12 and auto_update at 13.
                        // Rows that already exist get NULL in the new column.
                        db.execSQL("ALTER TABLE assets10 ADD COLUMN referrer TEXT");
                        break;
                    case DATABASE_VERSION_V12:
                        db.execSQL("ALTER TABLE assets10 ADD COLUMN source TEXT");
                        break;
                    case DATABASE_VERSION_V13:
                        // Existing rows have NULL in auto_update, which readers turn into ordinal
                        // 0 through getInt or simpleQueryForLong.
                        db.execSQL("ALTER TABLE assets10 ADD COLUMN auto_update INTEGER");
                        break;
                }
            }
        }
    }
}
