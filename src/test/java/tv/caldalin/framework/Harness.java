/*
 * Static helpers the tests share: start builds MainActivity through Robolectric after resetting
 * NativeEngine, call reaches any method by reflection, await polls a condition while draining the
 * main looper, and serve and url set up loopback HTTP content. Session is a JUnit rule that holds
 * one activity controller and one HttpServer per test and takes both down in after, so tests get
 * them through its start, use and server methods. Work posted to the main looper by the code under
 * test runs only when idle is called, which is why start and await call it.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import nativeengine.NativeEngine;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the tests: starts the app as the launcher does and calls methods as JNI does. */
public final class Harness {
  /**
   * No instances; everything is static or in the nested Session rule.
   */
  private Harness() {}

  public static Intent launcherIntent() {
    // An explicit component with ACTION_MAIN and CATEGORY_LAUNCHER, the intent a launcher sends.
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("tv.caldalin.framework", MainActivity.class.getName());
  }

  /** Creates, starts and resumes MainActivity; close() it after (or start it through a Session). */
  public static ActivityController<MainActivity> start(Intent intent) {
    // Reset before the activity is built, so whatever its setup records comes after the reset.
    NativeEngine.reset();
    // setup() runs create, start, postCreate, resume and visible; idle then runs what those steps
    // posted to the main looper.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return controller;
  }

  public static ExtendedStarboardBridge bridge(ActivityController<MainActivity> controller) {
    // Unchecked cast; a bridge of another type fails here with ClassCastException.
    return (ExtendedStarboardBridge) controller.get().getStarboardBridge();
  }

  /** Calls a method by name, private ones too, the way the engine does through JNI. */
  public static Object call(Object target, String name, Object... args) {
    // A Class target means a static call: methods are searched on that class and invoked with a
    // null receiver.
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    // Walks up the superclasses because getDeclaredMethods omits inherited methods; the first
    // match on name and arguments, subclass first, wins, so an override shadows its super method.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
          try {
            // setAccessible lets private and package methods be invoked.
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
          } catch (ReflectiveOperationException e) {
            // An InvocationTargetException is unwrapped to the exception the method threw, so the
            // test failure shows the method's own error under its name.
            throw new AssertionError(name, e.getCause() != null ? e.getCause() : e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name + " on " + type);
  }

  /** True when args can be passed to parameters of these types (overloads like launchIntent). */
  private static boolean fits(Class<?>[] types, Object[] args) {
    // Arity must match exactly; varargs are not spread.
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      // A primitive parameter refuses only null and leaves unboxing and widening to Method.invoke;
      // a reference parameter takes null or an instance of its type.
      if (types[i].isPrimitive() ? args[i] == null : args[i] != null && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  public static void idle() {
    // Runs every task queued on the main looper, including those that the tasks themselves post.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits, running the main looper, until done holds; fails after timeoutMs of real time. */
  public static void await(String what, long timeoutMs, BooleanSupplier done) throws InterruptedException {
    // Robolectric fakes System time in instrumented classes: read the real clock through Instant.
    for (long end = Instant.now().toEpochMilli() + timeoutMs; !done.getAsBoolean(); Thread.sleep(10)) {
      // Each round fails once the real deadline has passed, otherwise runs the looper; the loop's
      // update sleeps 10 ms and done is checked again, so a condition already true returns at
      // once.
      assertTrue(what, Instant.now().toEpochMilli() < end);
      idle();
    }
  }

  public static String url(HttpServer server, String path) {
    // Reads the bound port, so a server created on port 0 is reached on the free port it actually
    // got.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Serves body at path (Content-Length set); the reference gets each request's headers. */
  public static AtomicReference<Headers> serve(HttpServer server, String path, byte[] body) {
    AtomicReference<Headers> headers = new AtomicReference<>();
    server.createContext(path, exchange -> {
      // Overwritten by every request, so it holds the last request's headers, HEAD requests
      // included.
      headers.set(exchange.getRequestHeaders());
      boolean head = exchange.getRequestMethod().equals("HEAD");
      // HEAD is answered with -1 and no body; other methods get Content-Length body.length.
      exchange.sendResponseHeaders(200, head ? -1 : body.length);
      if (!head) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    return headers;
  }

  /** A rule: what a test starts through it, the activity and a server, is taken down after it. */
  public static class Session extends ExternalResource {
    /**
     * Public so tests can drive further lifecycle steps on it, such as start, pause or restart.
     */
    public ActivityController<MainActivity> controller;
    private HttpServer server;

    /** Starts MainActivity as the launcher does (see Harness.start); its bridge. */
    public ExtendedStarboardBridge start() {
      return use(Harness.start(launcherIntent()));
    }

    /** Takes the activity down after the test, from whatever state it is in; its bridge. */
    public ExtendedStarboardBridge use(ActivityController<MainActivity> controller) {
      this.controller = controller;
      return bridge(controller);
    }

    /** A started HTTP server on loopback; add contexts. */
    public HttpServer server() throws IOException {
      // Port 0 picks a free port; backlog 0 uses the system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
      return server;
    }

    @Override
    protected void after() {
      try {
        if (controller != null) {
          controller.close();
        }
      } finally {
        // A failed test may leave its activity alive: the next start would take itself for a
        // second instance and end the process.
        ReflectionHelpers.setStaticField(MainActivity.class, "sActivity", null);
        if (server != null) {
          // stop(0) closes the server at once, without waiting for exchanges in progress.
          server.stop(0);
        }
      }
    }
  }
}
