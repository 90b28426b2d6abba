/*
 * Defines a Binder interface for in-app billing calls that check support, request a purchase
 * intent, query purchase state, confirm notifications and restore transactions. The abstract Stub
 * registers itself under a descriptor string. In onTransact it reads each numbered transaction's
 * arguments from the incoming Parcel in a fixed order, calls the matching abstract method, and
 * writes a no-exception header followed by the result into the reply. A subclass supplies the five
 * methods, and senders must write arguments in exactly the order the stub reads them.
 */
package com.market.market11.billing;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sends requests via RPC to MarketBillingService to perform in-app
 * billing tasks.
 */
public interface IMarketBillingService extends IInterface {
    /**
     * Checks if billing is supported.
     */
    int checkBillingSupported(String type) throws RemoteException;

    /**
     * Requests purchase of a product.
     *
     * @return a pending intent created for this procedure call, or null
     */
    PendingIntent requestPurchase(String packageName, String productId) throws RemoteException;

    /**
     * Determines the current purchase state of a product.
     */
    long getPurchaseInformation(String packageName, long nonce, String productId) throws RemoteException;

    /**
     * Confirms receipt of purchases.
     *
     * @param nonces an array of nonce values associated with these notifications.
     */
    long confirmNotifications(String packageName, String[] nonces) throws RemoteException;

    /**
     * Restores current purchase information.
     */
    long restoreTransactions(String packageName, long nonce) throws RemoteException;

    /**
     * A stub Binder for IMarketBillingService interface class.
     */
    abstract class Stub extends Binder implements IMarketBillingService {
        /**
         * Attaches this stub as the local implementation of {@link IMarketBillingService}.
         */
        public Stub() {
            // Pairing this object with the descriptor lets queryLocalInterface with the same
            // string return this local object instead of a proxy.
            attachInterface(this, "com.market.market11.billing.IMarketBillingService");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes 1 to 5 each map to one interface method; any other code falls through to the
            // Binder default after the switch.
            switch(code) {
                // Answers with the descriptor so a caller can check which interface this binder
                // implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.market.market11.billing.IMarketBillingService");
                    return true;
                }

                case 1: { // check billing supported
                    // The caller must have written this same descriptor first; on a mismatch
                    // enforceInterface throws a SecurityException before any argument is read.
                    data.enforceInterface("com.market.market11.billing.IMarketBillingService");
                    String packageName = data.readString();
                    int result = checkBillingSupported(packageName);
                    // The no-exception header goes before the result because the reading side
                    // checks it before reading the value.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case 2: { // request purchase
                    data.enforceInterface("com.market.market11.billing.IMarketBillingService");
                    String packageName = data.readString();
                    String productId = data.readString();
                    PendingIntent pendingIntent = requestPurchase(packageName, productId);
                    reply.writeNoException();
                    // A leading int flag tells the reader whether a PendingIntent follows: 1 then
                    // the parcelled intent, or just 0 when the method returned null.
                    if (pendingIntent != null) {
                        reply.writeInt(1);
                        // This flag marks the intent as a method return value for Parcelable
                        // implementations that care about that case.
                        pendingIntent.writeToParcel(reply,
                                android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case 3: { // get purchase information
                    data.enforceInterface("com.market.market11.billing.IMarketBillingService");
                    String packageName = data.readString();
                    long nonce = data.readLong();
                    String productIds = data.readString();
                    long result = getPurchaseInformation(packageName, nonce, productIds);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }

                case 4: { // confirm notifications
                    data.enforceInterface("com.market.market11.billing.IMarketBillingService");
                    String packageName = data.readString();
                    // Reads a length prefix and then that many strings, so the sender must have
                    // written the array with the matching writeStringArray layout.
                    String[] notifyIds = data.createStringArray();
                    long result = confirmNotifications(packageName,  notifyIds);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }

                case 5: { // restore transactions
                    data.enforceInterface("com.market.market11.billing.IMarketBillingService");
                    String packageName = data.readString();
                    long nonce = data.readLong();
                    long result = restoreTransactions(packageName, nonce);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
            }

            // Codes not handled above go to Binder.onTransact, which deals with the framework's
            // own codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
