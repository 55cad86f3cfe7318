/*
 * Drives DRM loads, an authenticated source, a missing source and a stopped load through the
 * PlayerHarness rule, and checks what reaches NativeEngine and the local HttpServer. setUp creates
 * the server through the harness and serves a 4096-byte /a.ts before h.start(), so the stream
 * exists for every test; each test then adds its own contexts. serveLicence records each licence
 * request's method and X-Auth header into licenceRequests, which the first test compares after the
 * load. event and profiler read the recorded NativeEngine calls and clear out the values that vary
 * between runs, so they can be compared as strings.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static tv.caldalin.framework.PlayerHarness.awaitCall;
import static tv.caldalin.framework.PlayerHarness.awaitState;
import static tv.caldalin.framework.PlayerHarness.list;
import static tv.caldalin.framework.PlayerHarness.request;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DRM licences, HTTP authentication, profiler and media events, checked at native. */
@RunWith(RobolectricTestRunner.class)
public class DrmAndEventsTest {
  @Rule public final PlayerHarness h = new PlayerHarness();
  private HttpServer server;
  /**
   * Each entry is the request method and the X-Auth header, space-separated, e.g. "POST k1" for
   * the key request made by loadWithDrm.
   */
  private final List<String> licenceRequests = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = h.server();
    // Registered before h.start() so every test finds the stream; 4096 zero bytes, with
    // Content-Length set by Harness.serve.
    Harness.serve(server, "/a.ts", new byte[4096]);
    h.start();
  }

  private void serveLicence(int code, byte[] licence) {
    // Answers every licence request with the given code and body; a zero-length body (the refused
    // case) passes 0 as length, which HttpExchange sends as a chunked response with nothing
    // written.
    server.createContext("/lic", exchange -> {
      licenceRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Auth"));
      exchange.sendResponseHeaders(code, licence.length);
      exchange.getResponseBody().write(licence);
      exchange.close();
    });
  }

  private void loadWithDrm() {
    // Loads /a.ts with a DRM scheme, the licence URL on this server and one key request header,
    // encoded by list(), that serveLicence later reads back as "k1".
    h.load(request(Harness.url(server, "/a.ts"), "drmScheme=com.widevine.alpha",
        "drmLicenseUrl=" + Harness.url(server, "/lic"), "keyRequestProperties=" + list("X-Auth: k1")));
  }

  private static String event(String status) throws InterruptedException {
    // Searches the recorded calls from index 0 for up to 5000 ms and takes the first media event
    // whose third argument equals status, so events with other statuses before it are skipped.
    NativeEngine.Call c = awaitCall("PlayerProxy.nativeOnMediaEvent", 0, 5000, e -> e.args[2].equals(status));
    // Cloned so zeroing the varying slots leaves the recorded call itself unchanged for later
    // lookups.
    Object[] args = c.args.clone();
    args[3] = args[7] = 0; // timestamp and duration vary
    return Arrays.toString(args);
  }

  private static List<String> profiler() {
    List<String> found = new ArrayList<>();
    for (NativeEngine.Call c : NativeEngine.calls) {
      // Drops profiler calls whose quoted argument starts with /a.ts, the stream's download task
      // whose position among the others is not fixed; Start quotes the full URL, so it is kept.
      if (c.name.startsWith("PlayerProxy.nativeProfiler") && !c.toString().contains("(\"/a.ts")) {
        // Keeps the method suffix with its arguments, e.g. TaskStart("Prepare"), for a string
        // comparison with the expected list.
        found.add(c.toString().substring("PlayerProxy.nativeProfiler".length()));
      }
    }
    return found;
  }

  @Test
  public void licenceIsPostedWithItsHeadersAndKeysLoadedCloseTheProfilerTasks() throws Exception {
    serveLicence(200, "licence".getBytes());
    loadWithDrm();
    // Licence and events are read only once state 3 has been recorded, so the key request has been
    // made by then.
    awaitState(3, 0, 5000);
    assertEquals("[POST k1]", licenceRequests.toString());
    assertEquals("[9, LOAD_DRM_KEYS, COMPLETED, 0, DRM_LICENSE, DRM, " + Harness.url(server, "/lic")
        + ", 0, 7, -1]", event("COMPLETED"));
    // The download task of the stream races the key request (other threads); the rest is in order.
    assertEquals(Arrays.asList("Start(\"" + Harness.url(server, "/a.ts") + "\")",
        "TaskStart(\"Prepare\")", "TaskStop(\"Prepare\")", "TaskStart(\"GetTracks\")",
        "TaskStart(\"RenderFirstFrame\")", "TaskStart(\"Player:STATE_READY\")",
        "TaskStart(\"DRM:ExecuteKeyRequest\")", "TaskStop(\"DRM:ExecuteKeyRequest\")",
        "TaskStart(\"DRM:LoadKeys\")", "TaskStop(\"DRM:LoadKeys\")", "TaskStop(\"GetTracks\")",
        "TaskStop(\"Player:STATE_READY\")", "Finish()"), profiler());
  }

  @Test
  public void refusedLicenceReportsFailedKeysAndAPlayerError() throws Exception {
    serveLicence(403, new byte[0]);
    loadWithDrm();
    // A refused licence reports 1 as the error's second argument, as a missing source does, while
    // an unreachable host in PlaybackTest reports 0.
    assertEquals(1, awaitCall("PlayerProxy.nativeOnProxyError", 0, 5000, c -> true).args[1]);
    assertEquals("[9, LOAD_DRM_KEYS, FAILED, 0, DRM_LICENSE, DRM, " + Harness.url(server, "/lic")
        + ", 0, 0, -1]", event("FAILED"));
  }

  @Test
  public void sourceBehindBasicAuthGetsItsCredentialsFromNative() throws Exception {
    server.createContext("/auth.ts", exchange -> {
      // HEAD gets -1 (no body), other methods get 10 bytes; the context's BasicAuthenticator
      // checks the credentials before this handler runs.
      exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : 10);
      exchange.getResponseBody().write(new byte[10]);
      exchange.close();
    }).setAuthenticator(new BasicAuthenticator("tv") {
      @Override
      public boolean checkCredentials(String user, String password) {
        return user.equals("viewer") && password.equals("secret");
      }
    });
    // Sets what NativeEngine answers when the player asks for credentials; the server accepts only
    // viewer/secret, so reaching state 3 shows this answer was used.
    NativeEngine.answer("PlayerProxy.nativeOnGetAuthentication",
        new PasswordAuthentication("viewer", "secret".toCharArray()));
    h.load(request(Harness.url(server, "/auth.ts")));
    awaitState(3, 0, 5000);
    // The first credentials request carries 9L and the full source URL.
    assertEquals(Arrays.asList(9L, Harness.url(server, "/auth.ts")), Arrays.asList(
        NativeEngine.calls("PlayerProxy.nativeOnGetAuthentication").get(0).args));
  }

  @Test
  public void missingSourceReportsAFailedDownloadAndAnHttpError() throws Exception {
    // No context matches /missing.ts, so the server's default 404 answers it.
    h.load(request(Harness.url(server, "/missing.ts")));
    assertEquals(1, awaitCall("PlayerProxy.nativeOnProxyError", 0, 5000, c -> true).args[1]);
    assertEquals("[9, DOWNLOAD, FAILED, 0, EXTRACTOR, MEDIA, /missing.ts, 0, 0, -1]", event("FAILED"));
  }

  @Test
  public void stoppedLoadReportsACanceledDownload() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    // Holds the manifest request until release counts down or 10 s pass, then closes without
    // sending headers, so the load is still in progress when the test stops it.
    server.createContext("/live.m3u8", exchange -> {
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
        // answer now
      }
      exchange.close();
    });
    try {
      h.load(request(Harness.url(server, "/live.m3u8")));
      // Stop is called only after state 2 is recorded, so it hits a load that has begun and is
      // blocked on the held request.
      awaitState(2, 0, 5000);
      h.call("stop");
      release.countDown(); // the blocked read returns; the stopped load reports its cancel
      assertEquals("[9, DOWNLOAD, CANCELED, 0, HLS, MANIFEST, /live.m3u8, 0, 0, -1]", event("CANCELED"));
    } finally {
      // Counted down again so the handler thread is freed even when an assertion fails; counting
      // down a latch already at zero does nothing.
      release.countDown();
    }
  }
}
