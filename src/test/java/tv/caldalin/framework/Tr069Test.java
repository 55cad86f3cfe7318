/*
 * Runs Tr069Manager against in-process agent services bound through Robolectric. install()
 * registers a component with the package manager and maps an intent for it to the service's
 * binder. Reads, writes and update requests come back to native as Tr069Manager callbacks recorded
 * in NativeEngine, carrying the context set through setNativeContext. The first test also drives a
 * disconnect, a delayed rebind to a replacement service, and the final disconnect on pause.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import nativeengine.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standalone.tr069.remote.ITr069Callback;
import standalone.tr069.remote.ITr069Service;
import standalone.tr069.remote.Tr069Parameter;
import tv.caldalin.framework.tr069.Tr069Manager;

@RunWith(RobolectricTestRunner.class)
public class Tr069Test {
  @Rule public final Harness.Session session = new Harness.Session();
  private static final ComponentName STANDALONE =
      new ComponentName("tv.caldalin.tr069", "tv.caldalin.tr069.Tr069Service");
  private static final ComponentName VENDOR =
      new ComponentName("com.zte.netmanager", "com.zte.netmanager.Acsclient");

  private static void install(ComponentName cn, android.app.Service service) {
    Application app = RuntimeEnvironment.getApplication();
    // A second install of the same component keeps its package entry while the binder mapping
    // below is replaced.
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
    // Keyed by intent: the component-only form sets one binder for every bind.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent().setComponent(cn), cn, service.onBind(null));
  }

  private static String calls(String name) {
    return NativeEngine.calls(name).toString();
  }

  @Test
  public void standaloneAnswersGetSetUpdatesAndReconnects() throws Exception {
    standalone.tr069.remote.Tr069Service service =
        Robolectric.setupService(standalone.tr069.remote.Tr069Service.class);
    service.putParameter("Device.A", "1", Collections.singletonMap("access", "rw"));
    install(STANDALONE, service);
    // Both agents are installed, and the value "1" expected below can only come from the
    // standalone one.
    install(VENDOR, Robolectric.setupService(vendor.tr069.remote.Tr069Service.class));
    Tr069Manager manager = session.start().getTr069Manager();
    // Registration at start reached native (context 0: the engine sets it afterwards).
    assertEquals("[Tr069Manager.nativeOnAvailabilityChanged(0)]", calls("Tr069Manager.nativeOnAvailabilityChanged"));
    // Sets context 7 as the engine would, so every later callback carries 7.
    Harness.call(manager, "setNativeContext", 7L);
    assertTrue(manager.isAvailable());

    // The answer is recorded before getParameter returns, so no looper idling is needed before the
    // check.
    assertTrue(manager.getParameter("Device.A"));
    assertEquals("[Tr069Manager.nativeOnParameterValue(7, true, \"Device.A\", \"1\", [access, rw])]",
        calls("Tr069Manager.nativeOnParameterValue"));

    // A trailing odd attribute is dropped; a set without attributes is refused (C stays unknown).
    assertTrue(manager.setParameter("Device.B", "x", new String[] {"notify", "2", "odd"}));
    assertFalse(manager.setParameter("Device.C", "y", new String[0]));
    assertEquals("[Tr069Manager.nativeOnParameterSet(7, \"Device.B\", true)]", calls("Tr069Manager.nativeOnParameterSet"));
    NativeEngine.reset();
    manager.getParameter("Device.B");
    manager.getParameter("Device.C");
    service.requestUpdate("Device.A");
    // Attributes are flat key, value pairs, so {"notify", "2", "odd"} comes back as [notify, 2];
    // the refused Device.C reads as a fault pair with a null value.
    assertEquals("[Tr069Manager.nativeOnParameterValue(7, true, \"Device.B\", \"x\", [notify, 2]), "
        + "Tr069Manager.nativeOnParameterValue(7, false, \"Device.C\", null, [fault, 9005 Invalid parameter name]), "
        + "Tr069Manager.nativeOnParameterUpdateRequested(7, \"Device.A\")]", NativeEngine.calls.toString());

    // The agent dies and comes back with another client registered first: native hears of both,
    // and the backend re-sends its subscriptions under its new cookie (2).
    manager.subscribeForParameterChanges(new String[] {"Device."});
    NativeEngine.reset();
    standalone.tr069.remote.Tr069Service restarted =
        Robolectric.setupService(standalone.tr069.remote.Tr069Service.class);
    // This stub registers first with the replacement service, so the manager is not its first
    // client.
    ITr069Service.Stub.asInterface(restarted.onBind(null)).registerCallback(new ITr069Callback.Stub() {
      @Override public void onRegistered(int cookie) {}
      @Override public void onUpdateRequested(String name) {}
      @Override public void onParameterSet(String name, boolean updated) {}
      @Override public void onParameterValue(Tr069Parameter parameter) {}
      @Override public void onParameterError(Tr069Parameter parameter) {}
    });
    // The binder mapping is replaced before the disconnect so that the rebind reaches the
    // replacement service.
    install(STANDALONE, restarted);
    // The private backend's connection is told of the disconnect directly, as the system would do
    // when the agent dies.
    Object backend = ReflectionHelpers.getField(manager, "backend");
    ((ServiceConnection) ReflectionHelpers.getField(backend, "connection")).onServiceDisconnected(STANDALONE);
    assertFalse(manager.isAvailable());
    assertEquals(1, NativeEngine.calls("Tr069Manager.nativeOnAvailabilityChanged").size());
    // The rebind is not immediate; it happens within ten seconds of main-looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertTrue(manager.isAvailable());
    assertEquals(2, NativeEngine.calls("Tr069Manager.nativeOnAvailabilityChanged").size());
    // This change reaches native through the "Device." subscription made before the restart. Null
    // attributes arrive as null.
    restarted.putParameter("Device.A", "2", null);
    assertEquals("[Tr069Manager.nativeOnParameterValue(7, true, \"Device.A\", \"2\", null)]",
        calls("Tr069Manager.nativeOnParameterValue"));

    // Pausing the activity drops the connection for good.
    session.controller.pause();
    assertFalse(manager.isAvailable());
    // Seventy seconds bring no reconnect after pause, and a read then returns false.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
    assertFalse(manager.isAvailable());
    assertFalse(manager.getParameter("Device.A"));
  }

  @Test
  public void vendorServesWhenStandaloneIsAbsent() {
    vendor.tr069.remote.Tr069Service service =
        Robolectric.setupService(vendor.tr069.remote.Tr069Service.class);
    service.putParameter("Device.A", "zte", null);
    install(VENDOR, service);
    Tr069Manager manager = session.start().getTr069Manager();
    assertTrue(manager.getParameter("Device.A"));
    // Context 0, since setNativeContext is never called in this test.
    assertEquals("[Tr069Manager.nativeOnParameterValue(0, true, \"Device.A\", \"zte\", null)]",
        calls("Tr069Manager.nativeOnParameterValue"));
  }
}
