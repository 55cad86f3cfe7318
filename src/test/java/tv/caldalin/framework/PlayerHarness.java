/*
 * Builds on Harness.Session: use() stores the activity's PlayerProxy and passes it both contexts,
 * then call() reaches proxy methods by name, request() and list() build the init URL, and load()
 * sends init followed by the first seek. awaitCall and awaitState watch the shared
 * NativeEngine.calls log under the NativeEngine.class lock. They scan only from an index the
 * caller took before acting, so calls from earlier steps are never matched. advance moves the main
 * looper's clock so delayed work runs.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.Predicate;

import nativeengine.NativeEngine;
import nativeengine.NativeEngine.Call;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared by the player tests, as a rule: starts the app, gets its PlayerProxy, hands it its native
 * contexts as JNI does, loads a URL as the engine does (init, then the first seek) and waits for
 * natives.
 */
public final class PlayerHarness extends Harness.Session {
  /** What setNativeContext and setSmlPlayerNativeContext were given. */
  public static final long CONTEXT = 7;
  public static final long SML_CONTEXT = 9;

  public PlayerProxy proxy;

  /** Takes the activity (start() starts it) and hands its proxy the contexts. */
  @Override
  public ExtendedStarboardBridge use(ActivityController<MainActivity> controller) {
    ExtendedStarboardBridge bridge = super.use(controller);
    // The proxy must be stored before the two calls below, since call() invokes methods on this
    // field.
    proxy = bridge.getPlayerProxy();
    call("setNativeContext", CONTEXT);
    call("setSmlPlayerNativeContext", SML_CONTEXT);
    return bridge;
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
      // Everything up to and including the first '=' is kept as the key and only the value is
      // encoded: "offset=-60000" gives eq 6, appending "&offset=" and the encoded "-60000". A part
      // with no '=' gives eq -1, so no key is copied and the whole part is encoded.
      url.append('&').append(param, 0, eq + 1).append(Uri.encode(param.substring(eq + 1)));
    }
    return url.toString();
  }

  /** A length-prefixed list as the URL's list parameters take it: "3:abc5:hello". */
  public static String list(String... elements) {
    StringBuilder text = new StringBuilder();
    for (String element : elements) {
      // The prefix is String.length(), counted in UTF-16 chars: list("en.vtt#language=en") gives
      // "18:en.vtt#language=en".
      text.append(element.length()).append(':').append(element);
    }
    return text.toString();
  }

  /** The media engine's player (the stand-in) behind the proxy. */
  public Object engine() {
    // Three reflective hops: proxy.player, then its impl, then that object's player. Renaming any
    // of these fields breaks this at run time, not at compile time.
    return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(proxy, "player"),
        "impl"), "player");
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
    // Only the second argument is compared, so a state change on any context matches.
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
        // The assertion must come before waiting, because wait(0) would block until a notify; a
        // non-positive remainder has to end the loop here.
        long left = end - Instant.now().toEpochMilli();
        assertTrue("no " + name + " in " + NativeEngine.calls, left > 0);
        // wait releases the class lock until notified or until the remainder passes, and the list
        // is then rescanned from `from`, so a call recorded meanwhile is found.
        NativeEngine.class.wait(left);
      }
    }
  }
}
