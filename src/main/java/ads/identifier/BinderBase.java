package ads.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A local binder for the advertising id service: attached under the service's descriptor so that
 * AdvertisingIdStub.asInterface finds it without a proxy.
 */
public abstract class BinderBase extends Binder implements IInterface {
    protected BinderBase() {
        attachInterface(this, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
