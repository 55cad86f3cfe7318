// Stand-in for the standalone TR-069 agent's client callback interface; the calls the agent makes
// on StandaloneTr069Backend, local binder only.
package standalone.tr069.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITr069Callback extends IInterface {
  void onRegistered(int cookie) throws RemoteException;

  void onUpdateRequested(String name) throws RemoteException;

  void onParameterSet(String name, boolean updated) throws RemoteException;

  void onParameterValue(Tr069Parameter parameter) throws RemoteException;

  void onParameterError(Tr069Parameter parameter) throws RemoteException;

  /**
   * Unlike a generated AIDL stub, handles no transactions, so callbacks work only in-process.
   */
  abstract class Stub extends Binder implements ITr069Callback {
    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
