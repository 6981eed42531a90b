/*
 * Turns a raw IBinder into an AdvertisingIdService for callers.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends BinderBase implements AdvertisingIdService {
    public static AdvertisingIdService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // A binder in this process that already implements the interface is returned as is, with
        // no parceling; any other binder is wrapped in an AdvertisingIdProxy.
        return queryLocalInterface instanceof AdvertisingIdService ? (AdvertisingIdService) queryLocalInterface : new AdvertisingIdProxy(iBinder);
    }
}
