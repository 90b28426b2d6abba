// Stand-in for the device's parental-control service (a host service, not rebuilt): parental
// control is never enabled and has no landing page.
package com.google.android.common;

import android.content.Context;
import android.net.Uri;

public final class ParentalControl {

    private ParentalControl() {
    }

    /** When parental control was last checked; 0 means never. */
    public static long getLastCheckTimeMillis(Context context) {
        return 0;
    }

    /** Whether the last check found parental control enabled. */
    public static boolean getLastCheckState(Context context) {
        return false;
    }

    /** Whether parental control is enabled for the service. */
    public static boolean isEnabled(Context context, String service) {
        return false;
    }

    /** The page that explains the restriction, or null. */
    public static Uri getLandingPage(Context context, String service) {
        return null;
    }
}
