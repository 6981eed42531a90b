/*
 * Declares the two advertising id calls; either may throw RemoteException when it crosses
 * processes.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException;
    String getId() throws RemoteException;
}
