/*
 * Carries one call, verifyLicense, across a binder. Stub receives it in onTransact, checks the
 * interface token, and reads an int and two strings. Proxy sends the same values in that order as
 * a one-way transaction. asInterface chooses between the local Stub and a new Proxy.
 */
package com.market.market11.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the result of a licence check; the app that asked for the check implements it.
 */
public interface ILicenseResultListener extends IInterface {

    /**
     * Reports the server's answer for the checked package.
     */
    void verifyLicense(int responseCode, String signedData, String signature)
            throws RemoteException;

    /**
     * The binder side of a listener.
     */
    abstract class Stub extends Binder implements ILicenseResultListener {

        private static final String DESCRIPTOR =
                "com.market.market11.licensing.ILicenseResultListener";
        /**
         * Both sides must use the same code: Proxy sends it and onTransact dispatches on it.
         */
        static final int TRANSACTION_verifyLicense = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The listener behind a binder: the local object, or a proxy that calls it remotely.
         */
        public static ILicenseResultListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the process that created the Stub, attachInterface in the constructor makes this
            // return it, so calls skip the parcel.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILicenseResultListener) {
                return (ILicenseResultListener) local;
            }
            return new Proxy(binder);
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
                case TRANSACTION_verifyLicense:
                    // Throws unless the parcel starts with the token that Proxy writes with
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    verifyLicense(data.readInt(), data.readString(), data.readString());
                    // No reply is written, because the one-way caller passes no reply parcel.
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILicenseResultListener {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void verifyLicense(int responseCode, String signedData, String signature)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(responseCode);
                    data.writeString(signedData);
                    data.writeString(signature);
                    // With FLAG_ONEWAY the call returns without waiting for verifyLicense to run,
                    // and no reply comes back.
                    mRemote.transact(TRANSACTION_verifyLicense, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
