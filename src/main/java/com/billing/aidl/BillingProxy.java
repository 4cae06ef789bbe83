/*
 * Writes a billing request bundle into a pooled parcel and sends it over the remote binder as
 * transaction 1. It then reads the answer back into a bundle and recycles both parcels, even when
 * the call throws.
 */
package com.billing.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of BillingStub for a binder in another process; writes the same parcel layout that
 * BillingStub.onTransact reads.
 */
class BillingProxy implements BillingService {
    private final IBinder remote;

    BillingProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public Bundle sendRequest(Bundle request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
            // A leading 1 or 0 says whether a bundle follows, so a null request arrives as null.
            if(request != null) {
                data.writeInt(1);
                request.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(1, data, reply, 0);
            // Throws the exception the remote side wrote into the reply, before any result is
            // read.
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
