package com.market.market11.util;

import android.os.Looper;

/**
 * Enforcement that a particular section of code is accessed only from main UI thread.
 */
public class MainThreadEnforcer {
    /**
     * Throws rather than logs, so calling off the main thread fails fast.
     */
    public static void enforce() {
        if (!isMainThread()) {
            throw new IllegalStateException("Must not be accessed outside main thread");
        }
    }

    public static boolean isMainThread() {
        // myLooper() is null on threads with no Looper, which then compare unequal and count as
        // not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
