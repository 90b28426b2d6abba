package com.market.market11.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.util.Log;

/**
 * Maintains a database of requests made by registered application packages.
 */
public class InAppRequestDatabase {

    /**
     * The order matters: consumeToken reads column 0 as the token count and column 1 as the
     * refresh time.
     */
    private static final String[] COLUMNS = new String[] {
        "num_tokens",
        "refresh_tokens",
    };

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    public InAppRequestDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Returns true if this package is allowed to send another
     * request to the server in-app billing service.
     * @param context The context used to open the database.
     * @param packageName The application package name.
     */
    public static boolean isRequestAllowed(Context context, String packageName) {
        InAppRequestDatabase db = new InAppRequestDatabase(context);
        // Each check uses up a token, so calling this is itself counted as a request.
        boolean allowed = consumeToken(db.mDb, packageName);
        db.close();
        return allowed;
    }

    private static void createTokensForPackage(SQLiteDatabase db, String packageName) {
        // To keep garbage out of the database, delete old entries
        // when we add new ones.
        deleteOldEntries(db);

        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        long now = System.currentTimeMillis();
        values.put("last_modified", now);

        int maxTokens = VendingGservicesKeys.VENDING_NUM_TOKENS_PER_INTERVAL.get();
        long tokenInterval = VendingGservicesKeys.VENDING_TOKEN_REFRESH_INTERVAL_MS.get();
        // The first request spends one token at once; for example, with 5 tokens per interval the
        // row starts at 4.
        values.put("num_tokens", maxTokens - 1);
        values.put("refresh_tokens", now + tokenInterval);
        // replace overwrites any existing row for the package, because package_name is the primary
        // key.
        db.replace("requests", null, values);
    }

    private static boolean consumeToken(SQLiteDatabase db, String packageName) {
        Cursor c = db.query("requests", COLUMNS, "package_name=?", new String[] { packageName },
                null, null, null, null);
        // No cursor is handled like an unknown package, which starts with a full token allowance.
        if (c == null) {
            // Since this package is not in the database,
            // insert it.
            createTokensForPackage(db, packageName);
            return true;
        }
        try {
            if (!c.moveToNext()) {
                // Since this package is not in the database,
                // insert it.
                createTokensForPackage(db, packageName);
                return true;
            }
            // Check if we can still allow another request.
            int numTokens = c.getInt(0);
            long refreshTokens = c.getLong(1);

            long now = System.currentTimeMillis();
            // If we still have tokens remaining, let the user
            // through.
            ContentValues values = new ContentValues();
            values.put("last_modified", now);

            // Remaining tokens let a request through even when the refresh time has passed;
            // refilling happens only when the count is 0.
            if (numTokens > 0) {
                values.put("num_tokens", numTokens - 1);
                db.update("requests", values, "package_name=?", new String[] { packageName });
                return true;
            }

            // After the refill this request uses one token, and a new interval starts from now,
            // not from the old refresh time.
            if (now >= refreshTokens) {
                // Refresh the tokens and let the request through.
                int maxTokens = VendingGservicesKeys.VENDING_NUM_TOKENS_PER_INTERVAL.get();
                long tokenInterval = VendingGservicesKeys.VENDING_TOKEN_REFRESH_INTERVAL_MS.get();
                values.put("num_tokens", maxTokens - 1);
                values.put("refresh_tokens", now + tokenInterval);
                db.update("requests", values, "package_name=?", new String[] { packageName });
                return true;
            }

            // Not enough tokens left. We have to block the request.
            return false;
        } finally {
            c.close();
        }
    }

    private static void deleteOldEntries(SQLiteDatabase db) {
        // The L suffix makes the product a long; as int math, 2,592,000,000 ms would overflow.
        long oneMonth = 30 * 24 * 60 * 60 * 1000L;
        long timeInPast = System.currentTimeMillis() - oneMonth;
        db.delete("requests", "last_modified<" + timeInPast, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        // IMPORTANT: Update this value if the schema changes.
        private static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, "request.db", null /* factory */,
                    DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade that ends at the current version keeps its data; any other target drops
            // and rebuilds the table, which resets every token count.
            if (newVersion == DATABASE_VERSION) return;

            Log.e("Database upgrade from old: " + oldVersion + " to: " + newVersion);
            db.execSQL("DROP TABLE IF EXISTS requests");
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            String sql = "CREATE TABLE requests(" +
                         "package_name STRING PRIMARY KEY, " +
                         "last_modified INTEGER, " +
                         "num_tokens INTEGER, " +
                         "refresh_tokens INTEGER" +
                         ")";
            db.execSQL(sql);
        }
    }
}
