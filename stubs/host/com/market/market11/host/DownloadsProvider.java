// Stand-in for the device's downloads provider (content://downloads/download), a host service
// that Robolectric lacks: it keeps the rows the app inserts, fetches each row's URI into a file,
// updates the columns the app reads, and tells the row's notification class when it completes.
package com.market.market11.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.common.http.GoogleHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadsProvider extends ContentProvider {

    public static final String AUTHORITY = "downloads";
    private static final Uri CONTENT_URI = Uri.parse("content://downloads/download");
    private static final int STATUS_PENDING = 190;
    private static final int STATUS_SUCCESS = 200;
    private static final int STATUS_ERROR = 491;

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The table lives in an in-memory database, so its rows are gone whenever the provider is
        // created again, unlike the device's provider, whose database persists.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
                + " destination INTEGER, otheruid INTEGER, visibility INTEGER,"
                + " notificationpackage TEXT, notificationclass TEXT, notificationextras TEXT,"
                + " cookiedata TEXT, title TEXT, control INTEGER DEFAULT 0, entity TEXT,"
                + " status INTEGER DEFAULT " + STATUS_PENDING + ", current_bytes INTEGER DEFAULT 0,"
                + " total_bytes INTEGER DEFAULT -1, _data TEXT, lastmod INTEGER)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
        if (id == null) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(id);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query("downloads", projection, where(uri, selection), selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No caller permission is checked here, unlike the device's provider, which requires the
        // download manager permission before it accepts a row.
        ContentValues row = new ContentValues(values);
        row.put("lastmod", System.currentTimeMillis());
        long id = mDb.insert("downloads", null, row);
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, id);
        if (!Integer.valueOf(1).equals(values.getAsInteger("control"))) {
            startFetch(rowUri);
        }
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Cursor started = mDb.query("downloads", new String[] {"_id"},
                where(uri, selection), selectionArgs, null, null, null);
        int count = mDb.update("downloads", values, where(uri, selection), selectionArgs);
        if (Integer.valueOf(0).equals(values.getAsInteger("control"))) {
            while (started.moveToNext()) {
                startFetch(ContentUris.withAppendedId(CONTENT_URI, started.getLong(0)));
            }
        }
        started.close();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("downloads", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The device's downloads provider returns a MIME type for the list URI and for a single
        // row; this stub returns null for both.
        return null;
    }

    /** Fetches the row's URI on a worker thread, as the device's download service does. */
    private void startFetch(final Uri rowUri) {
        new Thread("download " + rowUri) {
            @Override
            public void run() {
                fetch(rowUri);
            }
        }.start();
    }

    private void fetch(Uri rowUri) {
        Cursor row = query(rowUri, new String[] {"uri", "cookiedata", "notificationpackage",
                "notificationclass"}, null, null, null);
        if (!row.moveToFirst()) {
            row.close();
            return;
        }
        String url = row.getString(0);
        String cookie = row.getString(1);
        String notifyPackage = row.getString(2);
        String notifyClass = row.getString(3);
        row.close();

        ContentValues done = new ContentValues();
        File file = new File(getContext().getCacheDir(), "download-" + rowUri.getLastPathSegment());
        try {
            HttpGet get = new HttpGet(url);
            if (cookie != null) {
                get.setHeader("Cookie", cookie);
            }
            HttpResponse response = new GoogleHttpClient(getContext(), "AndroidDownloadManager",
                    false).execute(get, new org.apache.http.protocol.BasicHttpContext());
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            long bytes = 0;
            if (status == 200 && entity != null) {
                InputStream in = entity.getContent();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                }
                out.close();
                in.close();
                done.put("_data", file.getAbsolutePath());
            }
            done.put("status", status == 200 ? STATUS_SUCCESS : status);
            done.put("current_bytes", bytes);
            done.put("total_bytes", bytes);
        } catch (Exception e) {
            done.put("status", STATUS_ERROR);
        }
        done.put("lastmod", System.currentTimeMillis());
        // A row that the app deleted meanwhile gets no broadcast, as on a device.
        int updated = mDb.update("downloads", done, where(rowUri, null), null);
        if (updated > 0 && notifyPackage != null && notifyClass != null) {
            getContext().sendBroadcast(new Intent("android.intent.action.DOWNLOAD_COMPLETED",
                    rowUri).setClassName(notifyPackage, notifyClass));
        }
    }
}
