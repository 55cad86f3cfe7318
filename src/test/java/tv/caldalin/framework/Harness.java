package tv.caldalin.framework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import nativeengine.NativeEngine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared by the tests: starts the app as the launcher does and calls methods as JNI does. */
public final class Harness {
  private Harness() {}

  public static Intent launcherIntent() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("tv.caldalin.framework", MainActivity.class.getName());
  }

  /** Creates, starts and resumes MainActivity; take it through pause().stop().destroy() after. */
  public static ActivityController<MainActivity> start(Intent intent) {
    NativeEngine.reset();
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return controller;
  }

  public static ExtendedStarboardBridge bridge(ActivityController<MainActivity> controller) {
    return (ExtendedStarboardBridge) controller.get().getStarboardBridge();
  }

  /** Calls a method by name, private ones too, the way the engine does through JNI. */
  public static Object call(Object target, String name, Object... args) {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
          try {
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
          } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e.getCause() != null ? e.getCause() : e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name + " on " + type);
  }

  /** True when args can be passed to parameters of these types (overloads like launchIntent). */
  private static boolean fits(Class<?>[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      if (types[i].isPrimitive() ? args[i] == null : args[i] != null && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A started HTTP server on loopback; add contexts, then stop(0) it. */
  public static HttpServer server() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    return server;
  }

  public static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
