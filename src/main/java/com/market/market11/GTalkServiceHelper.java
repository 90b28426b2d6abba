package com.market.market11;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkService;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.util.Log;
import com.market.market11.util.VendingPreferences;

/**
 * Helper class to use the GTalk service for everything in the market
 * application that requires the GTalk service. Currently used to
 * send heartbeats.
 */
public class GTalkServiceHelper {
  /**
   * The binding can be released with unbindService and restarted on demand by getGTalkConnection.
   */
  private final Context mContext;
  private IGTalkService mGTalkService;

  public GTalkServiceHelper(Context context) {
    mContext = context;
  }

  /**
   * Release the GTalk Service
   */
  public void unbindService() {
    if (mGTalkService != null) {
      mContext.unbindService(mGTalkServiceConnection);
      mGTalkService = null;
    }
  }

  /**
   * Called by the market to request the sending of a heartbeat.
   *
   * The actual sending of the heartbeat will only be done when certain
   * time constraints are met.
   *
   * @return true if the heartbeat interval had passed and a send was
   *     attempted, false otherwise
   */
  public boolean requestSendHeartbeat() {
    long timeNow = System.currentTimeMillis();
    long timeSinceLastHeartbeat = timeNow - getLastHeartbeatTimestamp();
    // Requests inside the interval are skipped. The timestamp is stored in preferences, so the
    // throttle lasts across process restarts.
    if (timeSinceLastHeartbeat < getHeartbeatIntervalMs(mContext)) {
      return false;
    }
    // The timestamp is saved before sending, so a failed or unbound send still uses up the
    // interval.
    setLastHeartbeatTimestamp(timeNow);

    IGTalkConnection connection = getGTalkConnection();
    // While the service is not bound the heartbeat is dropped, yet true is still returned.
    if (connection != null) {
      try {
        connection.sendHeartbeat();
      } catch (RemoteException e) {
        Log.e("RemoteException using service connection");
      } catch (IllegalStateException e) {
        Log.e("IllegalStateException using service connection");
      }
    }
    return true;
  }

  /**
   * Bind to the GTalkService.
   */
  protected void bindService() {
    Intent gtalkService = new Intent(IGTalkService.class.getName());
    // A service is bound with an explicit intent: the one that serves the action, if any.
    ResolveInfo service = mContext.getPackageManager().resolveService(gtalkService, 0);
    if (service == null || !mContext.bindService(gtalkService.setClassName(
        service.serviceInfo.packageName, service.serviceInfo.name), mGTalkServiceConnection,
        Context.BIND_AUTO_CREATE)) {
      Log.w("Failed to bind service");
    }
  }

  /**
   * Rebind the service if we have a problem getting the connection.
   */
  private void rebindService() {
    // Unbinding only happens while a service is known. After onServiceDisconnected this step is
    // skipped and only a new bind is issued.
    if (mGTalkService != null) {
      mContext.unbindService(mGTalkServiceConnection);
      mGTalkService = null;
    }
    bindService();
  }

  /**
   * Returns the default GTalk connection, or null if the service is not
   * bound yet (in which case a rebind is started) or has no connection.
   */
  private IGTalkConnection getGTalkConnection() {
    IGTalkConnection retVal = null;

    if (mGTalkService == null) {
      // Binding is asynchronous, so this call returns null and a later request can use the
      // connection.
      rebindService();
    } else {
      try {
        retVal = mGTalkService.getDefaultConnection();
      } catch (RemoteException ex) {
        Log.e("unable to get service connection, caught " + ex);
      }

      if (retVal == null) {
        Log.e("Unable to get service connection using default connection");
      }
    }

    return retVal;
  }

  private void setLastHeartbeatTimestamp(long timestamp) {
    VendingPreferences.LAST_HEARTBEAT_TIMESTAMP.put(timestamp);
  }

  private long getLastHeartbeatTimestamp() {
    return VendingPreferences.LAST_HEARTBEAT_TIMESTAMP.get().longValue();
  }

  protected long getHeartbeatIntervalMs(Context context) {
    return VendingGservicesKeys.VENDING_HEARTBEAT_FREQUENCY_MS.get().longValue();
  }


  private ServiceConnection mGTalkServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      mGTalkService = IGTalkService.Stub.asInterface(service);
    }

    public void onServiceDisconnected(ComponentName className) {
      mGTalkService = null;
    }
  };
}
