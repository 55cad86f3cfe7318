/*
 * Binds to a separately installed TR-069 service by explicit component and exposes it through
 * Tr069Manager.Backend. The constructor binds at once; when the binder arrives a CallbackStub is
 * registered, and the service answers through it with a session cookie that later calls pass back.
 * Requests return only whether they were sent, and values, errors and set results come back
 * asynchronously through the stub to the Manager's callback. If the service dies, the old binding
 * gets 5 s to be restored before it is unbound and a fresh bind follows after 10 s; a failed bind
 * retries after 60 s. All timers share one Handler, so disconnect() cancels them together.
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

import standalone.tr069.remote.ITr069Callback;
import standalone.tr069.remote.ITr069Service;
import standalone.tr069.remote.Tr069Parameter;

import java.util.List;
import java.util.Map;

class StandaloneTr069Backend implements Tr069Manager.Backend {
    private final Context context;
    private final Tr069Manager.Callback callback;
    private final Handler handler;
    /**
     * Set when the binder arrives and cleared on death; isConnected reads only this, so it turns
     * true before onRegistered supplies the cookie.
     */
    private ITr069Service service;
    /**
     * Non-null while bound or binding; connect() returns early while it is set, which stops the
     * delayed retries from opening a second binding.
     */
    private ServiceConnection connection;
    /** A connection whose service died, until its queued unbind runs. */
    private ServiceConnection lostConnection;
    /**
     * Zero before the first onRegistered and after each disconnect.
     */
    private int cookie;

    public StandaloneTr069Backend(Context context, Tr069Manager.Callback callback) {
        this.context = context;
        this.callback = callback;
        // Tied to the constructing thread's Looper; the retry and unbind timers run there.
        handler = new Handler();
        connect();
    }

    public static boolean isInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("tv.caldalin.tr069", "tv.caldalin.tr069.Tr069Service"));
        // Resolves the explicit component without binding; true when at least one service matches.
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return services != null && !services.isEmpty();
    }

    @Override
    public void disconnect() {
        // Drops any pending reconnect and stale-unbind timers, so no new binding starts after
        // this.
        handler.removeCallbacksAndMessages(null);
        // The dropped unbind of a connection whose service died is done here.
        if (lostConnection != null && lostConnection != connection) {
            // A connection readopted by onServiceConnected equals connection and is unbound below
            // instead, so it is released once.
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
                // Ignores callbacks on a connection that has been replaced. A null connection
                // means the dying binding already reported onServiceDisconnected; if the system
                // restarts the service on that same binding, it is readopted on the next line, so
                // the 5 s unbind skips it and the 10 s connect() finds connection set and returns.
                if (connection != null && connection != this) {
                    // stale connection
                    return;
                }

                Log.d("SmlTr069Backend", "Connected to Tr069 service");
                connection = this;
                // asInterface wraps the binder in a proxy for calls to the remote service.
                service = ITr069Service.Stub.asInterface(iBinder);
                try {
                    // Availability is reported only after onRegistered. If registration throws,
                    // the service has died: it is not connected, and onServiceDisconnected
                    // reconnects.
                    service.registerCallback(new CallbackStub());
                } catch (RemoteException e) {
                    // Clearing service makes isConnected false, so requests fail fast until a
                    // later connection.
                    service = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the current connection may start recovery; otherwise a stale binding could
                // schedule duplicate reconnects.
                if (connection != this) {
                    // stale connection
                    return;
                }

                Log.d("SmlTr069Backend", "Disconnected from Tr069 service");
                // If the service is not back on this binding within 5 s, unbindIfStale releases
                // it.
                handler.postDelayed(this::unbindIfStale, 5000);
                lostConnection = this;
                service = null;
                // The next session's calls carry 0 until onRegistered.
                cookie = 0;
                connection = null;
                // Reconnects after the stale unbind has had its chance; connect() does nothing if
                // this binding was readopted meanwhile.
                handler.postDelayed(StandaloneTr069Backend.this::connect, 10000);
                // Lets Tr069Manager report the change in availability to native code.
                callback.onServiceDisconnected();
            }

            private void unbindIfStale() {
                // Skips the unbind when this binding was readopted as the current connection.
                if (connection == null || connection != this) {
                    Log.v("SmlTr069Backend", "unbind old Tr069 service connection. It hasn't been restored");
                    lostConnection = null;
                    try {
                        context.unbindService(this);
                    } catch (Exception e) {
                    }
                }
            }
        };

        // ask system to start service
        Log.d("SmlTr069Backend", "Start Tr069 service from the app");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("tv.caldalin.tr069", "tv.caldalin.tr069.Tr069Service"));
        boolean isStarted = false;
        try {
            // BIND_AUTO_CREATE starts the service if it isn't running; bindService returns false,
            // or throws, when the component can't be bound.
            isStarted = context.bindService(intent, connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("SmlTr069Backend", "Failed to bind to Tr069 service", e);
        }
        // Clearing connection lets the 60 s retry get past the early return in connect().
        if (!isStarted) {
            service = null;
            connection = null;
            handler.postDelayed(StandaloneTr069Backend.this::connect, 60000);
        }
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    @Override
    public boolean subscribe(List<String> subscriptions) {
        // Returns false without queuing anything; Tr069Manager keeps the list and resends it after
        // onRegistered.
        if (!isConnected()) {
            return false;
        }
        try {
            service.subscribe(cookie, subscriptions);
        } catch (RemoteException e) {
            Log.e("SmlTr069Backend", "Failed to subscribe for parameter changes", e);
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
            service.requestParameter(cookie, parameter);
        } catch (RemoteException e) {
            Log.e("SmlTr069Backend", "Failed to request parameter " + parameter, e);
            return false;
        }
        return true;
    }

    @Override
    public boolean setParameterValue(String name, String value, Map<String, String> attributes) {
        if (!isConnected()) {
            return false;
        }
        // Bad arguments are rejected before any remote call with the same false as a missing
        // service; an empty attributes map, for example, always fails.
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
            Log.e("SmlTr069Backend", "Failed to set parameter " + name, e);
            return false;
        }
        return true;
    }

    /**
     * Receives the service's calls, which arrive on binder threads, and forwards each to the
     * Manager's callback unchanged.
     */
    private final class CallbackStub extends ITr069Callback.Stub {
        @Override
        public void onUpdateRequested(String parameterName) {
            callback.onParameterUpdateRequested(parameterName);
        }

        @Override
        public void onRegistered(int cookie) {
            Log.i("SmlTr069Backend", "callbacks are registered. Cookie: " + cookie);
            // Stored before availability is reported, so the resubscribe that Tr069Manager does in
            // onAvailabilityChanged already carries the new cookie.
            StandaloneTr069Backend.this.cookie = cookie;
            callback.onAvailabilityChanged();
        }

        @Override
        public void onParameterSet(String name, boolean updated) {
            callback.onParameterSet(name, updated);
        }

        @Override
        public void onParameterValue(Tr069Parameter response) {
            // Null responses are dropped without telling the callback.
            if (response != null) {
                callback.onParameterValue(response.name, response.value, response.attributes);
            }
        }

        @Override
        public void onParameterError(Tr069Parameter response) {
            if (response != null) {
                callback.onParameterError(response.name, response.value, response.attributes);
            }
        }
    }
}
