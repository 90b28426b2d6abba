package com.market.market11.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.market.market11.compat.Downloads;

import java.io.File;

/**
 * Utility class for interacting with Download manager service.
 */
public class DownloadManagerUtil {

    /**
     * Projection holding only the row ID, used when searching for paused downloads.
     */
    static final String[] PROJECTION_DOWNLOAD_ID = new String[] {
            "_id"};
    /**
     * The Enqueue request that is specific to Market.
     */
    public static class Request {
        private final ContentValues mValues;

        /**
         * @param url the url to download from.
         */
        public Request(String url) {
            mValues = new ContentValues();
            mValues.put("uri", url);

            // Defaults the destination column to 2; setDownloadDestination can change it.
            mValues.put("destination", 2);

            // Sets the otheruid column to the system uid on every request.
            mValues.put("otheruid", Process.SYSTEM_UID);
            // By default, it is visible.
            setVisibleNotification(true);
        }

        /**
         * Sets the download type for this request. Covers all valid values for
         * the destination column.
         *
         * @param downloadDestination dest for downloaded file.
         * @return itself with updated download type.
         */
        public Request setDownloadDestination(int downloadDestination) {
            mValues.put("destination", downloadDestination);
            return this;
        }

        /**
         * Sets the visibility of the download notification.
         *
         * @param visible If true, the notification will show the progress and
         *            will be always visible. If false, i.e. invisible, the
         *            notification won't be shown at any time.
         * @return itself with updated visibility setting.
         */
        public Request setVisibleNotification(boolean visible) {
            // Visibility column: 0 shows the notification, 2 hides it.
            if (visible) {
                mValues.put("visibility",
                        0);
            } else {
                mValues.put("visibility",
                        2);
            }
            return this;
        }

        /**
         * Once the download is complete, broadcasts the download intent to the
         * specified package and class.
         */
        public Request setNotification(String packageName, String classname) {
            return setNotification(packageName, classname, null);
        }

        /**
         * Once the download is complete, broadcasts the download intent to the
         * specified package and class. The intent will carry the specified
         * extras.
         */
        public Request setNotification(String packageName, String classname,
                String extras) {
            mValues.put("notificationpackage", packageName);
            mValues.put("notificationclass", classname);
            if (extras != null) {
                // Extras are left unset, not stored as null, when none are given.
                mValues.put("notificationextras", extras);
            }
            return this;
        }

        /**
         * Sets an authentication cookie token for the download.
         *
         * @param authCookieName Cookie name.
         * @param authCookieValue Cookie token value.
         * @return itself with cookie token data set.
         */
        public Request setCookieData(String authCookieName,
                String authCookieValue) {
            // Stored as a single name=value pair.
            mValues.put("cookiedata", authCookieName + "=" + authCookieValue);
            return this;
        }

        public Request setTitle(String downloadTitle) {
            mValues.put("title", downloadTitle);
            return this;
        }

        /**
         * Sets the control column.
         * @param isPause whether to pause ("true") or run ("false") the specific download.
         * @return itself with updated control settings.
         */
        public Request setPaused(boolean isPause) {
            // Control column: 1 pauses the download, 0 lets it run; fetchNextPausedDownload and
            // startPausedDownload rely on these values.
            mValues.put("control", isPause?
                    1 : 0);
            return this;
        }

        public Request setAssetSource(String assetSource) {
            if (null == assetSource) {
                // A null source clears any source set before rather than storing null.
                mValues.remove("entity");
            } else {
                mValues.put("entity", assetSource);
            }
            return this;
        }

    }

    /**
     * Enqueue this request in DownloadManager queue for downloading.
     *
     * @param context the activity context.
     * @param request contains Download manager specific params.
     * @return Uri pointing to the request enqueued in Download manager
     */
    public static Uri enqueueDownload(Context context, Request request) {
        Log.i("Enqueue for download " + request);
        // The returned Uri identifies the new download row and is what removeDownload, getStatus
        // and the other lookups take.
        return context.getContentResolver().insert(Downloads.CONTENT_URI,
                request.mValues);
    }

    /**
     * Removes the download if the associated (non-null) uri is populated.
     *
     * @param context the context to resolve with.
     * @param uri the uri representing the record to be deleted.
     * @param downloadedFileUri the uri where the file has been downloaded to.
     */
    public static void removeDownload(Context context, Uri uri, Uri downloadedFileUri) {
        // Delete the download data from the download manager if it is
        // present.
        if (uri != null && uri.toString() != null && !uri.equals(Uri.EMPTY)) {
            ContentResolver contentResolver = context.getContentResolver();
            // The downloaded file is removed first; a failed file delete is ignored and the record
            // is still deleted.
            if (downloadedFileUri != null) {
                File file = new File(downloadedFileUri.getPath());
                file.delete();
            }
            contentResolver.delete(uri, null, null);
        }
    }

    /**
     * Get the last update time for a given uri.
     *
     * @param context the context to resolve.
     * @param uri the uri representing the record in question.
     *
     * @return the last modified time for the record, -1 if there is none.
     */
    public static long getLastModTime(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Check to see if the uri exists.
        Cursor cursor = resolver.query(uri,
                new String[]{ "lastmod" }, null, null, null);
        if (cursor != null) {
            try {
                // Only the first row is read; -1 also covers a null cursor or an empty result.
                if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(
                            "lastmod");
                    return cursor.getLong(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return -1L; //Uri does not exist, mark it as such.
    }

    /**
     * Method to determine if a uri exists
     *
     * @param context the context to resolve.
     * @param uri the uri representing the record in question.
     * @return the boolean value of if the uri exists or not.
     */
    public static boolean exists(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Check to see if the uri exists.
        Cursor cursor = resolver.query(uri, new String[] {
        "status" }, null, null, null);
        if (cursor != null) {
            try {
                return (cursor.getCount() > 0); //Uri exists, return true
            } finally {
                cursor.close();
            }
        }
        return false; //Uri does not exist, return false.
    }

    /**
     * Returns the status column when exactly one row matches; a null cursor, no row or several
     * rows all give 491.
     */
    public static int getStatus(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // Check to see if the uri exists.
        Cursor cursor = resolver.query(uri, new String[] {"status" },
                null /* selection */, null /* selection args */, null /* sort order */);
        if (cursor == null) {
            return 491;
        }
        try {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getInt(0 /* status */);
            }
        } finally {
            cursor.close();
        }
        return 491;
    }

    /**
     * Checks whether the status is an authentication failure.
     * @param status download status.
     */
    public static boolean isStatusAuthFailure(int status) {
        // HTTP 401 and 403 both count as authentication failures.
        return status == 403
                || status == 401;
    }

    /**
     * Check if download completed successfully.
     * @param status download status.
     */
    public static boolean isStatusSuccess(int status) {
        return Downloads.isStatusSuccess(status);
    }

    /**
     * Checks if the download is really completed or not.
     * if status is (Completed w/ error) status returns false.
     * if status is Completed/success status returns true.
     * @param status - download status
     */
    public static boolean isStatusCompleted(int status) {
        return Downloads.isStatusCompleted(status);
    }

    /**
     * Returns the download ID of a paused download request if found.
     * Paused download has control column value = '1'.
     * @return Download ID of paused download request.
     */
    public static Long fetchNextPausedDownload(Context context) {
        // Null means no paused download was found or the query failed; only the first match is
        // returned.
        Long rowId = null;
        Cursor downloadCursor = context.getContentResolver().query(
                Downloads.CONTENT_URI,
                DownloadManagerUtil.PROJECTION_DOWNLOAD_ID, "control= '1'", null, null);

        if (downloadCursor == null) {
            return null;
        }
        try {
            if (downloadCursor.moveToFirst()) {
                // kept in a local long field in order to return it at the end
                int rowIndex = downloadCursor
                        .getColumnIndexOrThrow("_id");
                rowId = downloadCursor.getLong(rowIndex);
            }
        } finally {
            downloadCursor.close();
        }
        return rowId;
    }

    /**
     * Starts the download identified by a specific download ID if it is not
     * already in a run state.
     *
     * @param context Context passed by caller
     * @param downloadID downloadId
     * @return boolean Return true, if download was started and false otherwise
     */
    public static boolean startPausedDownload(Context context,
    Long downloadID) {
        ContentValues v = new ContentValues();
        v.put("control", 0);
        // The control condition makes this act only while the download is still paused; any other
        // state updates nothing and gives false.
        int value = context.getContentResolver().update(
                Downloads.CONTENT_URI,
                v,
                "control= '1' AND _id = ?",
                new String[] {Long.toString(downloadID)});
        return (1 == value);
    }

    /**
     * Return asset source from the download manager db.
     *
     * @param context the context to resolve.
     * @param uri the uri representing the record in question.
     * @return assetSource String with asset source value.
     */
    public static String getDownloadSource(Context context, Uri uri) {
        String assetSource = null;
        Cursor cursor = getDownloadCursor(context, uri,
                new String[] {"entity"});
        // A null cursor or missing row both give a null source.
        if (cursor == null) {
            return assetSource;
        }

        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("entity");
                return cursor.getString(columnIndex);
            } else {
                Log.w("No row found in the download manager db for contentUri: " + uri);
            }
        } finally {
            cursor.close();
        }
        return assetSource;
    }

    // Get download status cursor from download URI.
    public static Cursor getDownloadCursor(Context context, Uri uri,
            String[] dataOutKey) {
        // May return null; callers must check before use.
        Cursor downloadProgressCursor = context.getContentResolver().query(uri, dataOutKey, null,
                null, null);
        if (downloadProgressCursor == null) {
            Log.d("Download progress cursor null.");
        }
        return downloadProgressCursor;
    }

}
