/*
 * Static wrappers that clear or add child views on a RemoteViews, recording the change on the
 * object passed in.
 */
package com.market.market11.compat;

import android.widget.RemoteViews;

import com.market.market11.R;

public class RemoteViewsHelper {
	public static final void removeAllViews(RemoteViews remoteViews, int resourceId) {
		remoteViews.removeAllViews(resourceId);
	}

	public static final void addView(RemoteViews parent, int resourceId, RemoteViews child) {
		parent.addView(R.id.gallery_container, child);
	}
}
