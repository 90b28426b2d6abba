package com.market.market11.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A Thread that holds a wake lock every time the Runnable is run. Make sure
 * the caller holds the WAKE_LOCK permission.
 */
public class WakelockedThread extends Thread {

    /** 
     * Constructor for a Wakelocked <code>Thread</code>. That is, a
     * <code>Thread</code> with a wake lock surrounding it. Make sure the caller
     * holds the WAKE_LOCK permission.
     */
    public WakelockedThread(String name, Context context, Runnable runnable) {
      super(new WakelockedRunnable(name, context, runnable));
    }

    /**
     * Each run builds its own wake lock tagged with the given name, so every run of the thread is
     * covered separately.
     */
    private static class WakelockedRunnable implements Runnable {

      private final String mName;
      private Context mContext;

      private final Runnable mRunnable;

      public WakelockedRunnable(String name, Context context, Runnable runnable) {
        mName = name;
        mContext=context;

        mRunnable = runnable;
      }

      public void run() {
        PowerManager powerManager =
            (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock =
         powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName);
        // Without reference counting, the single release in the finally block frees the lock
        // however many times it was acquired.
        wakelock.setReferenceCounted(false);
        // The 10000 ms timeout lets the lock lapse by itself if the job runs longer than ten
        // seconds.
        wakelock.acquire(10000);
        try {
         mRunnable.run();
        } finally {
          wakelock.release();
        }
      }
    }
}
