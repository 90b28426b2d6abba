// Stand-in for the device's chat-service binder interface (a host service, not rebuilt): the
// calls that the app makes, and the in-process Stub that hands a bound service on.
package com.google.android.gtalkservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGTalkService extends IInterface {

    /** The service's default connection, or null when it has none. */
    IGTalkConnection getDefaultConnection() throws RemoteException;

    /** The binder side of the service. */
    abstract class Stub extends Binder implements IGTalkService {

        private static final String DESCRIPTOR = "com.google.android.gtalkservice.IGTalkService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder that a bound service hands on, or null. */
        public static IGTalkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, whereas a generated AIDL stub wraps
            // it in a proxy.
            return local instanceof IGTalkService ? (IGTalkService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
