/*
 * Declares one remote call that takes a request Bundle and returns a reply Bundle.
 */
package com.billing.aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingService extends IInterface {
    Bundle sendRequest(Bundle request) throws RemoteException;
}
