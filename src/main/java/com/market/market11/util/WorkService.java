package com.market.market11.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Utility for running long jobs while a started Service keeps the process
 * alive.
 */
public class WorkService extends Service {
  private static WorkService sInstance = null;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * The returned instance is created with new rather than by the system, so it is not the running
   * service started through the intent.
   */
  public synchronized static WorkService get() {
    if (sInstance == null) {
      sInstance = new WorkService();
    }
    return sInstance;
  }

  public void runThreadAsService(final Context context, final Runnable runnable) {
    final Intent serviceIntent = new Intent(context, WorkService.class);

    // The started service keeps the process alive until the worker thread calls stopService; a
    // thrown job skips that call.
    context.startService(serviceIntent);

    new Thread() {
      @Override
      public void run() {
        runnable.run();

        // The job is done, so the service is no longer needed.
        context.stopService(serviceIntent);
      }
    }.start();
  }
}
