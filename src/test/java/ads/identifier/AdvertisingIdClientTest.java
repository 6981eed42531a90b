/*
 * Checks the binder plumbing of the advertising id service. A foreign binder is wrapped in
 * AdvertisingIdProxy, whose calls reach the binder's onTransact as parcels. A stub's own binder
 * maps straight back to that stub, so no parcels are used.
 */
package ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

    /**
     * The interface token the proxy must write first; enforceInterface in the test binder throws
     * if it differs.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /** A service binder that answers the two calls the way the advertising id service does. */
    private static class ServiceBinder extends Binder {
        /**
         * Records the boolean argument the proxy sent with the second call.
         */
        boolean flagSent;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            // Code 1 answers getId; any other code is treated as isLimitAdTrackingEnabled, whose
            // boolean arrives as an int.
            if (code == 1) {
                reply.writeString("ad-id-42");
            } else {
                flagSent = data.readInt() != 0;
                // A reply of 1 reads back as true, which the test asserts on.
                reply.writeInt(1);
            }
            return true;
        }
    }

    @Test
    public void readsIdAndLimitFlagThroughTheProxy() throws Exception {
        ServiceBinder binder = new ServiceBinder();
        AdvertisingIdService service = AdvertisingIdStub.asInterface(binder);
        assertTrue(service instanceof AdvertisingIdProxy);
        assertSame(binder, service.asBinder());
        assertEquals("ad-id-42", service.getId());
        assertTrue(service.isLimitAdTrackingEnabled(false));
        // The proxy sent false, which arrived as 0.
        assertFalse(binder.flagSent);
    }

    @Test
    public void usesALocalServiceDirectly() throws Exception {
        AdvertisingIdStub local = new AdvertisingIdStub() {
            @Override
            public boolean isLimitAdTrackingEnabled(boolean flag) {
                return false;
            }

            @Override
            public String getId() {
                return "local";
            }
        };
        IBinder binder = local.asBinder();
        // asInterface on a stub's own binder returns that stub, so the overridden methods run
        // directly.
        assertSame(local, AdvertisingIdStub.asInterface(binder));
        assertFalse(AdvertisingIdStub.asInterface(binder).isLimitAdTrackingEnabled(true));
    }
}
