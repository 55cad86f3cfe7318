// Stand-in for the platform settings app's binder interface (bound by MainActivity at
// tv.caldalin.smlframework/.PlatformSettingsService); only the calls the app makes, local binder only.
package platform.settings.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PlatformService extends IInterface {
  String getSerialNumber() throws RemoteException;

  String getAudioOutputMode() throws RemoteException;

  abstract class Stub extends Binder implements PlatformService {
    private static final String DESCRIPTOR = "platform.settings.api.PlatformService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static PlatformService asInterface(IBinder binder) {
      // Gives null for a binder from another process, where a generated AIDL asInterface would
      // wrap it in a proxy.
      return binder == null ? null : (PlatformService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
