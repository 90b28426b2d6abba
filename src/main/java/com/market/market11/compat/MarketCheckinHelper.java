/*
 * Publishes a checkin table through the market_checkin partner setting and then asks the system to
 * run a checkin.
 */
package com.market.market11.compat;

import android.content.Context;
import android.content.Intent;

import com.google.android.gsf.GoogleSettingsContract;

public class MarketCheckinHelper {
	public static void updateCheckinDatabase(Context context, String checkinTable) {
		GoogleSettingsContract.Partner.putString(context.getContentResolver(),
				"market_checkin", checkinTable);
		// The broadcast comes after the write, so a checkin it triggers can see the new table.
		context.sendBroadcast(new Intent(
				"android.server.checkin.CHECKIN"));
	}
}
