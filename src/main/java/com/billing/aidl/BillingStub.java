/*
 * Receiving end of the billing binder interface: the constructor registers this object under the
 * market billing descriptor, asInterface turns an IBinder into a BillingService, and onTransact
 * unpacks transaction code 1 into a sendRequest call and writes its result into the reply parcel.
 */
package com.billing.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BillingStub extends Binder implements BillingService {

    public BillingStub() {
        this.attachInterface(this, "com.android.vending.billing.IMarketBillingService");
    }

    /**
     * A null binder gives null; a binder whose queryLocalInterface finds a BillingService returns
     * that object, and any other binder is wrapped in a BillingProxy.
     */
    public static BillingService asInterface(IBinder binder) {
        Object iBillingType;
        if(binder == null) {
            iBillingType = null;
        } else {
            IInterface billingType = binder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
            if(billingType != null && billingType instanceof BillingService) {
                iBillingType = (BillingService)billingType;
            } else {
                iBillingType = new BillingProxy(binder);
            }
        }

        return ((BillingService)iBillingType);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean ret;
        boolean retArg;
        Bundle bundle;
        switch(code) {
        case 1:
            {
                data.enforceInterface("com.android.vending.billing.IMarketBillingService");
                retArg = false;
                // The request starts with an int flag: nonzero means a Bundle follows, zero means
                // sendRequest gets null.
                if(data.readInt() != 0) {
                    retArg = true;
                }

                Bundle requestBundle = retArg?Bundle.CREATOR.createFromParcel(data):null;
                bundle = sendRequest(requestBundle);
                reply.writeNoException();
                // The reply mirrors that layout, writing 1 then the Bundle, or only 0 when
                // sendRequest returned null.
                if(bundle != null) {
                    reply.writeInt(1);
                    bundle.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }

                ret = true;
                break;
            }
        case 1598968902:
            {
                reply.writeString("com.android.vending.billing.IMarketBillingService");
                ret = true;
                break;
            }
        default:
            {
                // Any other code falls through to Binder's own handling.
                ret = super.onTransact(code, data, reply, flags);
            }
        }

        return ret;
    }
}
