/*
 * Java side of a native TR-069 bridge: native code calls the @UsedByNative methods to subscribe,
 * read and write parameters, and results come back through native methods given the stored native
 * context. At construction one backend is picked, the standalone service if installed, else the
 * vendor one, else none, in which case every request is ignored or returns false. The subscription
 * list is kept here so it can be re-sent each time a backend reports availability, since a
 * restarted service starts a new session. Request methods return only whether the request was
 * sent; answers arrive later through NativeCallback.
 */
package tv.caldalin.framework.tr069;

import android.content.Context;
import android.util.Log;

import dev.cobalt.util.UsedByNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UsedByNative
public class Tr069Manager {

    private final Backend backend;
    /**
     * Guarded by this object's monitor; replaced from native calls and read on binder threads by
     * NativeCallback.onAvailabilityChanged.
     */
    private final List<String> subscriptions;
    /**
     * Value from native code, passed back unchanged on every native callback; it stays 0 until
     * setNativeContext is called.
     */
    private long nativeContext;

    public Tr069Manager(Context context) {
        this.backend = createBackend(context);
        subscriptions = new ArrayList<>();
    }

    /**
     * Backend constructors begin binding immediately, so isAvailable stays false until the service
     * connects.
     */
    private Backend createBackend(Context context) {
        if (StandaloneTr069Backend.isInstalled(context)) {
            return new StandaloneTr069Backend(context, new NativeCallback());
        } else if (VendorTr069Backend.isInstalled(context)) {
            return new VendorTr069Backend(context, new NativeCallback());
        }
        // With no backend, every public method returns false, an empty array or nothing.
        return null;
    }

    @UsedByNative
    private void setNativeContext(long nativeContext) {
        this.nativeContext = nativeContext;
    }

    @UsedByNative
    public synchronized void subscribeForParameterChanges(String[] list) {
        if (backend == null) {
            return;
        }
        // Replaces the whole list; a null list clears it.
        subscriptions.clear();
        if (list != null) {
            subscriptions.addAll(Arrays.asList(list));
        }
        // When not connected the list is only stored, and onAvailabilityChanged sends it after
        // registration.
        if (backend.isConnected() && !backend.subscribe(subscriptions)) {
            Log.w("Tr069Manager", "Failed to subscribe for parameter changes");
        }
    }

    @UsedByNative
    public synchronized String[] getOnChangeSubscriptions() {
        // Returns a copy, so callers can't change the stored list.
        return subscriptions.toArray(new String[0]);
    }

    @UsedByNative
    public boolean getParameter(String parameter) {
        if (!isAvailable()) {
            return false;
        }
        // True means only that the request was sent; the value or an error comes back through
        // onParameterValue or onParameterError.
        return backend.requestParameter(parameter);
    }

    @UsedByNative
    public boolean isAvailable() {
        // True once the backend holds a service binder, which can be before its cookie is
        // registered.
        return backend != null && backend.isConnected();
    }

    @UsedByNative
    public boolean setParameter(String name, String value, String[] flattenAttrs) {
        // A null flattenAttrs becomes a null map, which the backends reject.
        return setParameterValue(name, value, toMap(flattenAttrs));
    }

    public void disconnect() {
        if (backend != null) {
            backend.disconnect();
        }
    }

    public boolean setParameterValue(String name, String value, Map<String, String> attributes) {
        if (!isAvailable()) {
            return false;
        }
        return backend.setParameterValue(name, value, attributes);
    }

    private static String[] toFlatArray(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        // Keys and values alternate: {a=1, b=2} becomes [a, 1, b, 2], in the map's iteration
        // order.
        String[] list = new String[map.size() * 2];
        int index = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            list[index++] = entry.getKey();
            list[index++] = entry.getValue();
        }
        return list;
    }

    private static HashMap<String, String> toMap(String[] flattenMap) {
        if (flattenMap == null) {
            return null;
        }
        // An odd-length array drops its last element: [a, 1, b] gives {a=1}. A repeated key keeps
        // the later value.
        int count = flattenMap.length / 2;
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < count; ++i) {
            map.put(flattenMap[i * 2], flattenMap[i * 2 + 1]);
        }
        return map;
    }

    private final class NativeCallback implements Callback {
        @Override
        public void onParameterUpdateRequested(String parameterName) {
            nativeOnParameterUpdateRequested(nativeContext, parameterName);
        }

        @Override
        public void onAvailabilityChanged() {
            // Runs on a binder thread while native may replace the list.
            synchronized (Tr069Manager.this) {
                // An empty list needs no resubscribe; the null check guards the backend field.
                if (!subscriptions.isEmpty() && backend != null) {
                    if (!backend.subscribe(subscriptions)) {
                        Log.w("Tr069Manager", "Failed to subscribe for parameter changes");
                    }
                }
            }
            // Native code is told only after the resubscribe has been sent.
            nativeOnAvailabilityChanged(nativeContext);
        }

        @Override
        public void onParameterSet(String parameterName, boolean updated) {
            nativeOnParameterSet(nativeContext, parameterName, updated);
        }

        @Override
        public void onParameterValue(String name, String value, Map<String, String> attributes) {
            // The boolean tells native whether this is a value (true) or an error (false); both
            // share one native entry point.
            nativeOnParameterValue(nativeContext, true, name, value, toFlatArray(attributes));
        }

        @Override
        public void onParameterError(String name, String value, Map<String, String> attributes) {
            nativeOnParameterValue(nativeContext, false, name, value, toFlatArray(attributes));
        }

        @Override
        public void onServiceDisconnected() {
            // Availability is reported without resubscribing; the list is re-sent on the next
            // registration.
            nativeOnAvailabilityChanged(nativeContext);
        }
    }

    //region implemented in native code

    private native void nativeOnParameterUpdateRequested(long nativeContext, String name);
    private native void nativeOnAvailabilityChanged(long nativeContext);
    private native void nativeOnParameterSet(long nativeContext, String name, boolean updated);
    private native void nativeOnParameterValue(long nativeContext, boolean success, String name, String value, String[] flattenAttributes);

    //endregion

    interface Callback {
        /**
         * Calls from a backend to the manager; they may run on binder threads.
         */
        void onParameterUpdateRequested(String parameterName);
        void onAvailabilityChanged();
        void onParameterSet(String parameterName, boolean updated);
        void onParameterValue(String name, String value, Map<String, String> attributes);
        void onParameterError(String name, String value, Map<String, String> attributes);
        void onServiceDisconnected();
    }

    /**
     * Operations every service binding provides; each returns false when there is no live service.
     */
    interface Backend {
        void disconnect();
        boolean isConnected();
        boolean subscribe(List<String> subscriptions);
        boolean requestParameter(String name);
        boolean setParameterValue(String name, String value, Map<String, String> attributes);
    }
}
