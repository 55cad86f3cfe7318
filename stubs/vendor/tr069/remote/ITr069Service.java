// Stand-in for the vendor TR-069 agent's binder interface (com.zte.netmanager/.Acsclient);
// only the calls VendorTr069Backend makes, local binder only.
package vendor.tr069.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface ITr069Service extends IInterface {
  void registerCallback(ITr069Callback callback) throws RemoteException;

  void subscribe(int cookie, List<String> names) throws RemoteException;

  void requestParameter(int cookie, String name) throws RemoteException;

  void setParameter(int cookie, Tr069Parameter parameter) throws RemoteException;

  abstract class Stub extends Binder implements ITr069Service {
    private static final String DESCRIPTOR = "vendor.tr069.remote.ITr069Service";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static ITr069Service asInterface(IBinder binder) {
      // Gives null for another process's binder, where a generated AIDL asInterface would wrap it
      // in a proxy.
      return binder == null ? null : (ITr069Service) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
