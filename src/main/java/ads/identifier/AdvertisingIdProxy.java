/*
 * Client-side Binder proxy for the advertising id service. Each call builds a request parcel
 * headed by the interface token and sends it with a numeric transaction code through RemoteProxy.
 * It then reads the reply and recycles it. AdvertisingIdStub.asInterface creates instances when
 * the binder lives in another process.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxy implements AdvertisingIdService {
    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
        Parcel obtain = createRequestParcel();
        ParcelHelper.writeBoolean(obtain, flag);
        Parcel parcel = transactForResult(2, obtain);
        boolean b = ParcelHelper.readBoolean(parcel);
        parcel.recycle();
        return b;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = transactForResult(1, createRequestParcel());
        String readString = parcel.readString();
        parcel.recycle();
        return readString;
    }
}
