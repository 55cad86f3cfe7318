package tv.caldalin.framework;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import nativeengine.NativeEngine;
import nativeengine.NativeEngine.Call;

import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the player tests: starts the app, gets its PlayerProxy, hands it its native contexts as
 * JNI does, loads a URL as the engine does (init, then the first seek) and waits for natives.
 */
public final class PlayerHarness {
  /** What setNativeContext and setSmlPlayerNativeContext were given. */
  public static final long CONTEXT = 7;
  public static final long SML_CONTEXT = 9;

  public final ActivityController<MainActivity> controller;
  public final PlayerProxy proxy;

  /** Starts MainActivity and hands the proxy its contexts; close() after. */
  public PlayerHarness() {
    controller = Harness.start(Harness.launcherIntent());
    proxy = Harness.bridge(controller).getPlayerProxy();
    call("setNativeContext", CONTEXT);
    call("setSmlPlayerNativeContext", SML_CONTEXT);
  }

  /** Calls a PlayerProxy method by name as the engine does. */
  public Object call(String name, Object... args) {
    return Harness.call(proxy, name, args);
  }

  /** The URL the engine hands init: src plus more "key=value" query parts, each encoded. */
  public static String request(String src, String... params) {
    StringBuilder url = new StringBuilder("sml://player?src=").append(Uri.encode(src));
    for (String param : params) {
      int eq = param.indexOf('=');
      url.append('&').append(param, 0, eq + 1).append(Uri.encode(param.substring(eq + 1)));
    }
    return url.toString();
  }

  /** A length-prefixed list as the URL's list parameters take it: "3:abc5:hello". */
  public static String list(String... elements) {
    StringBuilder text = new StringBuilder();
    for (String element : elements) {
      text.append(element.length()).append(':').append(element);
    }
    return text.toString();
  }

  /** init(url) and the first seek, which loads the source. */
  public void load(String url) {
    call("init", url);
    call("seek", 0L);
  }

  /** Moves the (fake) clock on and runs the main looper: delayed player-thread work falls due. */
  public static void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Waits for nativeOnProxyStateChanged(CONTEXT, state, ...) among calls from index `from` on. */
  public static Call awaitState(int state, int from, long timeoutMs) throws InterruptedException {
    return awaitCall("PlayerProxy.nativeOnProxyStateChanged", from, timeoutMs,
        c -> c.args[1].equals(state));
  }

  /** Waits up to timeoutMs for a call of `name` at index `from` or later that matches; fails if none. */
  public static Call awaitCall(String name, int from, long timeoutMs, Predicate<Call> match)
      throws InterruptedException {
    // Robolectric fakes System time in instrumented classes: read the real clock through Instant.
    long end = Instant.now().toEpochMilli() + timeoutMs;
    synchronized (NativeEngine.class) {
      while (true) {
        List<Call> calls = NativeEngine.calls;
        for (int i = from; i < calls.size(); i++) {
          Call c = calls.get(i);
          if (c.name.equals(name) && match.test(c)) {
            return c;
          }
        }
        long left = end - Instant.now().toEpochMilli();
        assertNotNull("no " + name + " in " + NativeEngine.calls, left > 0 ? "" : null);
        NativeEngine.class.wait(left);
      }
    }
  }

  /** Serves body at path (Content-Length set); the reference gets each request's headers. */
  public static AtomicReference<Headers> serve(HttpServer server, String path, byte[] body) {
    AtomicReference<Headers> headers = new AtomicReference<>();
    server.createContext(path, exchange -> {
      headers.set(exchange.getRequestHeaders());
      boolean head = exchange.getRequestMethod().equals("HEAD");
      exchange.sendResponseHeaders(200, head ? -1 : body.length);
      if (!head) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    return headers;
  }

  /** Takes the activity through pause, stop and destroy (which releases the player). */
  public void close() {
    controller.pause().stop().destroy();
  }
}
