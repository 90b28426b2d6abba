/*
 * Reads two string values from the Google settings partner table through the context's
 * ContentResolver.
 */
package com.market.market11.compat;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.gsf.GoogleSettingsContract;

public class SettingsHelper {

	public static String getLoggingId(Context context) {
		ContentResolver cr = context.getContentResolver();
		String loggingId = GoogleSettingsContract.Partner.getString(cr,
				"logging_id2");
		return loggingId;
	}
	
	public static String getClientId(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Unlike getLoggingId, this call passes a default, so "am-google" is returned when
		// market_client_id is unset.
		return com.google.android.gsf.GoogleSettingsContract.Partner.getString(cr,
				"market_client_id", "am-google");
	}
}
