/*
 * Defines checkLicense and the binder Stub that receives it. onTransact checks the interface
 * token, reads the nonce, the package name and the listener binder in that order, and calls
 * checkLicense on the implementing object.
 */
package com.market.market11.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Checks licences for other apps on the device; LicensingService implements it.
 */
public interface ILicensingService extends IInterface {

    /**
     * Checks the package's licence with the server; the result goes to the listener.
     */
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
            throws RemoteException;

    /**
     * The binder side of the service.
     */
    abstract class Stub extends Binder implements ILicensingService {

        private static final String DESCRIPTOR =
                "com.market.market11.licensing.ILicensingService";
        /**
         * Callers must send this code, then the token, a long, a string and a binder, in that
         * order.
         */
        static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_checkLicense:
                    data.enforceInterface(DESCRIPTOR);
                    checkLicense(data.readLong(), data.readString(),
                            ILicenseResultListener.Stub.asInterface(data.readStrongBinder()));
                    // Returns true without writing a reply.
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
