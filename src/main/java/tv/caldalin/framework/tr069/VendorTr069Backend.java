/*
 * Connects to a vendor-supplied TR-069 service, found by an explicit component name, and adapts it
 * to Tr069Manager.Backend; Tr069Manager uses it when the standalone service isn't installed.
 * Binding starts in the constructor; on connection a CallbackStub is registered, and the service
 * replies via onRegistered with a cookie that every later request passes back. Requests report
 * only whether they were sent, while results come back through the stub to the Manager's callback.
 * After a service death the dead binding is unbound 5 s later unless the service returned on it, a
 * new bind follows at 10 s, and a failing bind is retried every 60 s, all on one Handler that
 * disconnect() clears.
 */
package tv.caldalin.framework.tr069;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import vendor.tr069.remote.ITr069Callback;
import vendor.tr069.remote.ITr069Service;
import vendor.tr069.remote.Tr069Parameter;

import java.util.List;
import java.util.Map;

class VendorTr069Backend implements Tr069Manager.Backend {
    private final Context context;
    private final Tr069Manager.Callback callback;
    private final Handler handler;
    /**
     * Non-null from the moment the binder arrives until the service dies; isConnected depends on
     * nothing else, so requests may go out with cookie 0 before onRegistered.
     */
    private ITr069Service service;
    /**
     * Set while bound or binding. connect() returns at once while it is non-null, so overlapping
     * retry timers can't create two bindings.
     */
    private ServiceConnection connection;
    /** A connection whose service died, until its queued unbind runs. */
    private ServiceConnection lostConnection;
    /**
     * 0 until onRegistered, and reset to 0 whenever the service dies.
     */
    private int cookie;

    public VendorTr069Backend(Context context, Tr069Manager.Callback callback) {
        this.context = context;
        this.callback = callback;
        // Tied to the constructing thread's Looper; both delayed retries and the stale unbind run
        // on it.
        handler = new Handler();
        connect();
    }

    public static boolean isInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zte.netmanager", "com.zte.netmanager.Acsclient"));
        // Checks only that the component resolves; nothing is bound here.
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return services != null && !services.isEmpty();
    }

    @Override
    public void disconnect() {
        // Cancels queued reconnects and the queued unbindIfStale together.
        handler.removeCallbacksAndMessages(null);
        // The dropped unbind of a connection whose service died is done here.
        if (lostConnection != null && lostConnection != connection) {
            // When the dead binding was readopted it equals connection, so this branch is skipped
            // and it is unbound once, below.
            context.unbindService(lostConnection);
        }
        lostConnection = null;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
            service = null;
        }
    }

    private void connect() {
        if (connection != null) {
            // connected or connecting
            return;
        }

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // A connection that has been superseded is ignored. A null connection means the
                // dying binding already reported its loss; if the service comes back on that same
                // binding it is readopted here, so unbindIfStale then leaves it alone and the
                // pending connect() returns early.
                if (connection != null && connection != this) {
                    // stale connection
                    return;
                }

                Log.d("ZteTr069Backend", "Connected to ZTE Tr069 service");
                connection = this;
                // Wraps the binder so its methods become remote calls.
                service = ITr069Service.Stub.asInterface(iBinder);
                try {
                    // The backend counts as available only after onRegistered. A RemoteException
                    // here means the service died: service is cleared, and onServiceDisconnected
                    // reconnects.
                    service.registerCallback(new CallbackStub());
                } catch (RemoteException e) {
                    // Requests now fail fast through isConnected until a binding succeeds.
                    service = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the active binding may schedule recovery, preventing duplicate reconnect
                // timers from old bindings.
                if (connection != this) {
                    // stale connection
                    return;
                }

                Log.d("ZteTr069Backend", "Disconnected from ZTE Tr069 service");
                // Gives the service 5 s to come back on this same binding before it is released.
                handler.postDelayed(this::unbindIfStale, 5000);
                lostConnection = this;
                service = null;
                // The next session's calls carry 0 until onRegistered.
                cookie = 0;
                connection = null;
                // Scheduled after the 5 s unbind, so a dead binding is normally released before
                // the new one opens.
                handler.postDelayed(VendorTr069Backend.this::connect, 10000);
                // Tells the Manager, which notifies native code; no resubscribe happens until the
                // next registration.
                callback.onServiceDisconnected();
            }

            private void unbindIfStale() {
                // A connection equal to this means the binding was restored, so it must stay
                // bound.
                if (connection == null || connection != this) {
                    Log.v("ZteTr069Backend", "unbind old Tr069 service connection. It hasn't been restored");
                    lostConnection = null;
                    try {
                        context.unbindService(this);
                    } catch (Exception e) {
                    }
                }
            }
        };

        // ask system to start service
        Log.d("ZteTr069Backend", "Start Tr069 service from the app");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zte.netmanager", "com.zte.netmanager.Acsclient"));
        boolean isStarted = false;
        try {
            // BIND_AUTO_CREATE lets the system start the service on demand; a false result and an
            // exception both count as failure below.
            isStarted = context.bindService(intent, connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("ZteTr069Backend", "Failed to bind to Tr069 service", e);
        }
        // connection must be cleared, or the retry would hit the early return in connect() and
        // never bind.
        if (!isStarted) {
            service = null;
            connection = null;
            handler.postDelayed(VendorTr069Backend.this::connect, 60000);
        }
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    @Override
    public boolean subscribe(List<String> subscriptions) {
        // For the caller this false is not final; the Manager re-sends its list after
        // onRegistered.
        if (!isConnected()) {
            return false;
        }
        try {
            service.subscribe(cookie, subscriptions);
        } catch (RemoteException e) {
            Log.e("ZteTr069Backend", "Failed to subscribe for parameter changes", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean requestParameter(String parameter) {
        if (!isConnected()) {
            return false;
        }
        try {
            // Only sends the request; the value or an error arrives later on the callback stub.
            service.requestParameter(cookie, parameter);
        } catch (RemoteException e) {
            Log.e("ZteTr069Backend", "Failed to request parameter " + parameter, e);
            return false;
        }
        return true;
    }

    @Override
    public boolean setParameterValue(String name, String value, Map<String, String> attributes) {
        if (!isConnected()) {
            return false;
        }
        // Checked before any remote call; a null value or missing attributes give false just as a
        // missing service does.
        if (TextUtils.isEmpty(name) || value == null || attributes == null || attributes.isEmpty()) {
            return false;
        }
        Tr069Parameter data = new Tr069Parameter();
        data.name = name;
        data.value = value;
        data.attributes = attributes;
        try {
            service.setParameter(cookie, data);
        } catch (RemoteException e) {
            Log.e("ZteTr069Backend", "Failed to set parameter " + name, e);
            return false;
        }
        return true;
    }

    /**
     * Runs on binder threads and forwards each service call to the Manager's callback as is.
     */
    private final class CallbackStub extends ITr069Callback.Stub {
        @Override
        public void onParameterError(Tr069Parameter response) {
            // A null response is discarded and nothing is reported.
            if (response != null) {
                callback.onParameterError(response.name, response.value, response.attributes);
            }
        }

        @Override
        public void onUpdateRequested(String parameterName) {
            callback.onParameterUpdateRequested(parameterName);
        }

        @Override
        public void onParameterSet(String name, boolean updated) {
            callback.onParameterSet(name, updated);
        }

        @Override
        public void onParameterValue(Tr069Parameter response) {
            if (response != null) {
                callback.onParameterValue(response.name, response.value, response.attributes);
            }
        }

        @Override
        public void onRegistered(int cookie) {
            Log.i("ZteTr069Backend", "callbacks are registered. Cookie: " + cookie);
            // The cookie is saved before availability is reported, because the Manager
            // resubscribes inside onAvailabilityChanged and that call must carry it.
            VendorTr069Backend.this.cookie = cookie;
            callback.onAvailabilityChanged();
        }
    }
}
