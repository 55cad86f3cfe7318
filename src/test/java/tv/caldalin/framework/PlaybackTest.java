/*
 * Exercises the player from init through seek, playback, pause, stop and release, plus failures
 * from an unreachable or slow source and a reload across an activity stop, checking NativeEngine's
 * recorded calls and the player's getters. setUp only creates the loopback server and starts the
 * activity; each test serves its own files. Time moves only through PlayerHarness.advance, so
 * position reports and the start timeout are checked at exact millisecond edges. SUBS, used by the
 * first and last tests, adds two side-loaded text/vtt sources through the list encoding.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static tv.caldalin.framework.PlayerHarness.advance;
import static tv.caldalin.framework.PlayerHarness.awaitCall;
import static tv.caldalin.framework.PlayerHarness.awaitState;
import static tv.caldalin.framework.PlayerHarness.list;
import static tv.caldalin.framework.PlayerHarness.request;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback through PlayerProxy, Player and SmlPlayerImpl, checked at the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  @Rule public final PlayerHarness h = new PlayerHarness();
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    server = h.server();
    h.start();
  }

  /**
   * Relative subtitle paths with mimeType and language after #, joined by list into one parameter
   * value.
   */
  private static final String SUBS = "subtitleSources=" + list(
      "/en.vtt#mimeType=text/vtt&language=en", "/de.vtt#mimeType=text/vtt&language=de");

  @Test
  public void initAndFirstSeekPlayTheSourceAndTheEngineDrivesIt() throws Exception {
    AtomicReference<Headers> seen = Harness.serve(server, "/a.ts", new byte[4096]);
    // init alone returns true and reports no state change; playback starts only with the first
    // seek.
    assertEquals(true, h.call("init", request(Harness.url(server, "/a.ts"), SUBS,
        "preferredAudioLanguages=en", "preferredSubtitlesLanguages=de",
        "declaredClosedCaptions=" + list("?channel=1&language=fr&id=cc1"),
        "customHttpHeaders=" + list("X-Token: q1"), "startTimeoutMsec=1000", "offset=2000")));
    assertEquals(0, NativeEngine.calls("PlayerProxy.nativeOnProxyStateChanged").size());
    h.call("seek", 0L);

    awaitState(2, 0, 5000);
    assertEquals(true, awaitState(3, 0, 5000).args[2]);
    assertEquals("q1", seen.get().getFirst("X-Token"));
    // Two side-loaded subtitles and the declared caption; the subtitle language list steers text.
    assertEquals(3, h.call("getTextTrackCount"));
    // Index 1 is the de subtitle, chosen by preferredSubtitlesLanguages=de over the en one at
    // index 0.
    assertEquals(1, h.call("getPlayingTextTrack"));

    // From the offset, the position runs on the clock while playing and is sent every 200 ms; a
    // ready source never times out.
    int from = NativeEngine.calls.size();
    advance(200);
    // From offset 2000, 200 ms of clock gives 2200.
    awaitCall("PlayerProxy.nativeOnProxyMediaInfoUpdated", from, 5000, c -> c.args[1].equals(2200L));
    advance(1300);
    // 1300 ms more gives 2200 + 1300 = 3500, past the 1000 ms start timeout without any error.
    awaitCall("PlayerProxy.nativeOnProxyMediaInfoUpdated", from, 5000,
        c -> c.args[0].equals(PlayerHarness.CONTEXT) && c.args[1].equals(3500L));
    assertEquals(3500L, h.call("getCurrentPosition"));
    assertEquals(0L, h.call("getStartTime", false));
    assertEquals(0, NativeEngine.calls("PlayerProxy.nativeOnProxyError").size());

    assertEquals(true, h.call("setPlayWhenReady", false));
    advance(500);
    // Paused, so 500 ms of clock leaves the position at 3500.
    assertEquals(3500L, h.call("getCurrentPosition"));
    assertEquals(true, h.call("seek", 300L));
    // A seek while paused sets the position to 300 at once.
    assertEquals(300L, h.call("getCurrentPosition"));

    from = NativeEngine.calls.size();
    h.call("stop");
    awaitState(1, from, 5000);
    // Without a player, stop does nothing and seek and setPlayWhenReady return false.
    h.proxy.releasePlayer();
    h.call("stop"); // no player: stays without one
    assertEquals(false, h.call("seek", 0L));
    assertEquals(false, h.call("setPlayWhenReady", true));
  }

  @Test
  public void unreachableSourceReportsASourceError() throws Exception {
    int port;
    // Binds a free port and closes it, so the URL points at a port with nothing listening.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    h.load(request("http://127.0.0.1:" + port + "/a.ts"));
    // An unreachable source reports 0 as the error's second argument, then state 1.
    assertEquals(0, awaitCall("PlayerProxy.nativeOnProxyError", 0, 5000, c -> true).args[1]);
    awaitState(1, 0, 5000);
  }

  @Test
  public void sourceNotReadyInStartTimeoutTimesOut() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    server.createContext("/slow.ts", exchange -> {
      try {
        // Only GET is held; every request, the held GET included, ends with status 500.
        if (exchange.getRequestMethod().equals("GET")) {
          release.await(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException ignored) {
        // answer now
      }
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    try {
      h.load(request(Harness.url(server, "/slow.ts"), "startTimeoutMsec=1000"));
      awaitState(2, 0, 5000);
      // 999 ms of the 1000 ms timeout gives no error; the 1000th ms raises "Source timed out".
      advance(999);
      assertEquals(0, NativeEngine.calls("PlayerProxy.nativeOnProxyError").size());
      advance(1);
      NativeEngine.Call error = awaitCall("PlayerProxy.nativeOnProxyError", 0, 5000, c -> true);
      assertEquals("[7, 1, Source timed out]", java.util.Arrays.toString(error.args));
    } finally {
      release.countDown();
    }
  }

  @Test
  public void reloadAfterActivityStopRestoresPositionPauseAndTracks() throws Exception {
    Harness.serve(server, "/a.ts", new byte[4096]);
    // The same request with its source passed under uri= instead of src=, plus
    // restorePosOnRestart=1.
    String url = request(Harness.url(server, "/a.ts"), SUBS, "restorePosOnRestart=1")
        .replace("?src=", "?uri=");
    h.load(url);
    awaitState(3, 0, 5000);
    h.call("setPlayWhenReady", false);
    // Text track 0 is selected before the activity stops, to be checked after the reload.
    assertEquals(true, h.call("setSelectedTextTrack", 0));

    // Activity paused and stopped, then the player stopped, before the reload is sent.
    h.controller.pause().stop();
    h.call("stop");
    int from = NativeEngine.calls.size();
    // Re-init and seek to 4000 while the activity is stopped; after restart and resume, state 3
    // arrives with false, at 4000 and with text track 0, so pause and track selection are
    // restored.
    h.call("init", url);
    h.call("seek", 4000L);
    h.controller.restart().resume();

    assertEquals(false, awaitState(3, from, 5000).args[2]);
    assertEquals(4000L, h.call("getCurrentPosition"));
    assertEquals(0, h.call("getPlayingTextTrack"));
  }
}
