/*
 * Tracks the connection state of the WIFI and ETHERNET transports for native code.
 * registerNetworks creates one callback per transport, keeps it in a static list and registers it
 * with ConnectivityManager. Each system callback stores a state code and passes it, with the name,
 * to nativeOnNetStateChanged along with the static nativeContext. Lookups by name read the stored
 * codes from that list.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

class NetworkUtil {

  /**
   * Passed unchanged to every native call. It stays 0 until setNativeContext runs, so callbacks
   * that fire before then carry 0.
   */
  private static long nativeContext = 0L;

  private static ArrayList<NetworkStateCallback> networkCallbacks = new ArrayList<>();

  public static List<String> getNetworkNames() {
    List<String> names = new ArrayList<>();
    for (NetworkStateCallback networkCallback : networkCallbacks) {
      names.add(networkCallback.name);
    }
    return names;
  }

  /**
   * Returns the state of the first callback with this name, or 0 for an unknown name. The state
   * starts at 0, becomes 1 after onAvailable, 2 after onLosing and 3 after onLost, and returns to
   * 0 after onUnavailable.
   */
  public static int getNetworkState(String name) {
    for (NetworkStateCallback networkCallback : networkCallbacks) {
      if (networkCallback.name.equals(name)) {
        return networkCallback.state;
      }
    }
    return 0;
  }

  public static void registerNetworks(Context ctx) {
    registerNetwork(ctx, NetworkCapabilities.TRANSPORT_WIFI, "WIFI");
    registerNetwork(ctx, NetworkCapabilities.TRANSPORT_ETHERNET, "ETHERNET");
  }

  private static void registerNetwork(Context ctx, int transportType, String name) {
    NetworkStateCallback callback = new NetworkStateCallback(name);
    // The callback is listed even when ctx or the service is null, so its name still appears with
    // state 0. Calling registerNetworks twice lists each name twice.
    networkCallbacks.add(callback);
    NetworkRequest.Builder builder = new NetworkRequest.Builder();
    builder.addTransportType(transportType);
    if (ctx != null) {
      ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager != null) {
        connectivityManager.registerNetworkCallback(builder.build(), callback);
      }
    }
  }

  public static void setNativeContext(long nativeContext) {
    NetworkUtil.nativeContext = nativeContext;
  }

  private static native void nativeOnNetStateChanged(long nativeContext, String name, int state, int maxMsToLive);

  public static class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    private String name;
    private int state;

    private NetworkStateCallback(String name) {
      this.name = name;
      this.state = 0;
    }

    @Override
    public void onAvailable(Network network) {
      state = 1;
      nativeOnNetStateChanged(nativeContext, name, state, 0);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
      state = 2;
      // Only this callback forwards a real maxMsToLive; the others pass 0.
      nativeOnNetStateChanged(nativeContext, name, state, maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
      state = 3;
      nativeOnNetStateChanged(nativeContext, name, state, 0);
    }

    @Override
    public void onUnavailable() {
      state = 0;
      nativeOnNetStateChanged(nativeContext, name, state, 0);
    }
  }
}
