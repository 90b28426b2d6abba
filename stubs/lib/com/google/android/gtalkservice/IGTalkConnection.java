// Stand-in for the device's chat-service connection interface (a host service, not rebuilt):
// the one call that the app makes on it.
package com.google.android.gtalkservice;

import android.os.IInterface;
import android.os.RemoteException;

public interface IGTalkConnection extends IInterface {

    /** Asks the connection to send a heartbeat to its server. */
    void sendHeartbeat() throws RemoteException;
}
