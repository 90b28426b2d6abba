/*
 * Holds the downloads provider content URI and static predicates that classify integer download
 * status codes.
 */
package com.market.market11.compat;

import android.net.Uri;

/**
 * Content URI and status checks for the downloads provider.
 */
public final class Downloads {
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/download");
	public static boolean isStatusPending(int status) {
		return status == 190;
	}
	public static boolean isStatusPaused(int status) {
		return status == 191 || status == 193;
	}
	public static boolean isStatusQueuedForWifi(int status) {
		return false;
	}
	public static boolean isStatusSuccess(int status) {
		return status >= 200 && status < 300;
	}
	public static boolean isStatusCompleted(int status) {
		// Completed covers both the success range 200–299 and the 400–599 range. So 404 counts as
		// completed but not as success.
		return (status >= 200 && status < 300) || (status >= 400 && status < 600);
	}
}
