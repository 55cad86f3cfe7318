// Stand-in for the vendor TR-069 agent's service (com.zte.netmanager.Acsclient): keeps the
// parameters in memory and answers each registered client through its callback.
package vendor.tr069.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Tr069Service extends Service {
  private final Map<String, Tr069Parameter> parameters = new HashMap<>();
  private final Map<Integer, ITr069Callback> clients = new HashMap<>();
  private final Map<Integer, List<String>> subscriptions = new HashMap<>();
  private int lastCookie;

  private final ITr069Service.Stub binder = new ITr069Service.Stub() {
    @Override
    public void registerCallback(ITr069Callback callback) throws RemoteException {
      int cookie;
      synchronized (Tr069Service.this) {
        cookie = ++lastCookie;
        clients.put(cookie, callback);
      }
      // Runs onRegistered on the caller's own thread before registerCallback returns, because the
      // binder is only used in-process; across processes the callback would arrive on a binder
      // thread.
      callback.onRegistered(cookie);
    }

    @Override
    public void subscribe(int cookie, List<String> names) {
      synchronized (Tr069Service.this) {
        subscriptions.put(cookie, new ArrayList<>(names));
      }
    }

    @Override
    public void requestParameter(int cookie, String name) throws RemoteException {
      ITr069Callback callback;
      Tr069Parameter parameter;
      synchronized (Tr069Service.this) {
        callback = clients.get(cookie);
        parameter = parameters.get(name);
      }
      if (callback == null) {
        throw new RemoteException("unregistered cookie " + cookie);
      } else if (parameter != null) {
        callback.onParameterValue(parameter);
      } else {
        callback.onParameterError(copy(name, null,
            Collections.singletonMap("fault", "9005 Invalid parameter name")));
      }
    }

    @Override
    public void setParameter(int cookie, Tr069Parameter parameter) throws RemoteException {
      ITr069Callback callback;
      synchronized (Tr069Service.this) {
        callback = clients.get(cookie);
      }
      if (callback == null) {
        throw new RemoteException("unregistered cookie " + cookie);
      }
      callback.onParameterSet(parameter.name,
          putParameter(parameter.name, parameter.value, parameter.attributes));
    }
  };

  /**
   * Stores a value as the ACS would set it (a client's setParameter lands here too). When the value
   * or attributes change, every client subscribed to the name receives it. Returns whether anything changed.
   */
  public boolean putParameter(String name, String value, Map<String, String> attributes) {
    Tr069Parameter parameter = copy(name, value, attributes);
    List<ITr069Callback> subscribers = new ArrayList<>();
    synchronized (this) {
      Tr069Parameter old = parameters.put(name, parameter);
      if (old != null && Objects.equals(old.value, value)
          && Objects.equals(old.attributes, parameter.attributes)) {
        return false;
      }
      for (Map.Entry<Integer, List<String>> entry : subscriptions.entrySet()) {
        for (String path : entry.getValue()) {
          // A path ending in '.' covers the whole subtree below it.
          if ((path.equals(name) || path.endsWith(".") && name.startsWith(path))
              && clients.containsKey(entry.getKey())) {
            subscribers.add(clients.get(entry.getKey()));
            break;
          }
        }
      }
    }
    for (ITr069Callback subscriber : subscribers) {
      try {
        subscriber.onParameterValue(parameter);
      } catch (RemoteException e) {
        // client gone
      }
    }
    return true;
  }

  private static Tr069Parameter copy(String name, String value, Map<String, String> attributes) {
    Tr069Parameter parameter = new Tr069Parameter();
    parameter.name = name;
    parameter.value = value;
    parameter.attributes = attributes == null ? null : new HashMap<>(attributes);
    return parameter;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
