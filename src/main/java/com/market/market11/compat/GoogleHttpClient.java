/*
 * Subclass that passes its three constructor arguments unchanged to the library GoogleHttpClient
 * and adds no behavior.
 */
package com.market.market11.compat;

import android.content.Context;

public class GoogleHttpClient extends com.google.android.common.http.GoogleHttpClient {

	public GoogleHttpClient(Context ctx, String appAndVersion, boolean gzipFix) {
		super(ctx, appAndVersion, gzipFix);
	}
	
	
}
