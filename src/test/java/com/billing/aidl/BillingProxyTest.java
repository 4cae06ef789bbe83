/*
 * Checks that a binder without a local interface makes BillingStub.asInterface return a
 * BillingProxy, and that a request sent through it is marshalled by transact into the stub,
 * answered, and unmarshalled intact. Remote forwards each transaction to a Market, which echoes
 * the request's nonce with response code 0. A null request must come back as a null reply through
 * the same path.
 */
package com.billing.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingProxyTest {

    /** The market's side: answers with the request's nonce, or nothing for no request. */
    static class Market extends BillingStub {
        @Override
        public Bundle sendRequest(Bundle request) {
            if (request == null) {
                return null;
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putLong("NONCE", request.getLong("NONCE"));
            return reply;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    /** A binder of another process as this one sees it: no local interface, calls go through transact. */
    static class Remote extends Binder {
        final Market market = new Market();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Hands the raw parcels to the stub's own transact, so the proxy's writes and the
            // stub's reads must agree for the test to pass.
            return market.transact(code, data, reply, flags);
        }
    }

    @Test
    public void sendRequestThroughTheProxyReachesTheStub() throws Exception {
        BillingService service = BillingStub.asInterface(new Remote());
        // A plain Binder with no attached interface has no local interface, so asInterface must
        // wrap it in a proxy.
        assertTrue(service instanceof BillingProxy);

        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
        request.putLong("NONCE", 42L);
        Bundle reply = service.sendRequest(request);
        assertEquals(0, reply.getInt("RESPONSE_CODE"));
        assertEquals(42L, reply.getLong("NONCE"));

        assertNull(service.sendRequest(null));
    }
}
