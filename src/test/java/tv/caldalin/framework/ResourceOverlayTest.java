/*
 * Exercises ResourceOverlayManager against a real directory under the app's files dir. Each
 * overlay lives there in overlays/<name>/<version>, with a sibling <version>.ok marker once
 * complete. installed() and zip() prepare disk state and archives, and download() starts a
 * download and waits for its status in the NativeEngine log. idleWorker() runs whatever the
 * manager posted to its own HandlerThread. The tests cover the start-up scan, download then
 * registration, removal, and the statuses that failures and timeouts send.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nativeengine.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResourceOverlayTest {
  @Rule public final Harness.Session session = new Harness.Session();
  private final File overlays = new File(RuntimeEnvironment.getApplication().getFilesDir(), "overlays");

  /** Runs what the manager queued on its worker thread. */
  private static void idleWorker(ResourceOverlayManager manager) {
    // Reads the private `thread` field and idles only that looper, running the tasks due now on
    // the manager's worker.
    shadowOf(((HandlerThread) ReflectionHelpers.getField(manager, "thread")).getLooper()).idle();
  }

  private void installed(String name, String version, boolean ready) throws Exception {
    File dir = new File(overlays, name + "/" + version);
    // mkdirs returns false when the directory already exists, so each name/version can be
    // installed only once per test.
    assertTrue(dir.mkdirs());
    Files.write(new File(dir, "index.html").toPath(), new byte[] {1});
    // With ready false the || short-circuits and no .ok marker is made, leaving a half-installed
    // version for the scan to find.
    assertTrue(!ready || new File(dir.getPath() + ".ok").createNewFile());
  }

  private static byte[] zip(String... namesAndTexts) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Arguments come in name, text pairs; an odd count throws on namesAndTexts[i + 1].
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    // Read only after the try block has closed the stream, which finishes the archive; bytes taken
    // inside the block would be incomplete.
    return bytes.toByteArray();
  }

  /** Downloads name:1.0 as the engine does and returns the status call that reached native. */
  private static String download(ResourceOverlayManager manager, String name, String url, int token)
      throws Exception {
    // Clearing the log first means the awaited status can only come from this download.
    NativeEngine.reset();
    manager.downloadOverlay(name, "1.0", url, token);
    return String.valueOf(NativeEngine.await("ResourceOverlayManager.nativeNotifyDownloadStatus", 10000));
  }

  @Test
  public void refreshActivatesNewestAndRemovesOlderAndHalfInstalled() throws Exception {
    // Installed before start() so the manager's first scan sees them. ui 1.10 must win over 1.9
    // although "1.10" sorts before "1.9" as text. 2.0 is newer but has no marker.
    installed("ui", "1.9", true);
    installed("ui", "1.10", true);
    installed("ui", "2.0", false);
    installed("portal", "1.0", true);
    ResourceOverlayManager manager = session.start().getOverlayManager();
    idleWorker(manager);

    List<NativeEngine.Call> added = NativeEngine.calls("ResourceOverlayManager.nativeAddOverlay");
    // Only portal 1.0 and ui 1.10 are registered; the older 1.9 and the half-installed 2.0 are
    // not.
    assertEquals(2, added.size());
    assertTrue(added.toString().contains(
        "ResourceOverlayManager.nativeAddOverlay(\"portal\", \"1.0\", true, true, \"\")"));
    assertTrue(added.toString().contains("ResourceOverlayManager.nativeAddOverlay(\"ui\", \"1.10\", false, true, \""
        + new File(overlays, "ui/1.10").getPath() + "\")"));
    assertTrue(new File(overlays, "ui/1.10/index.html").exists());
    // Portal 1.0 is still registered above, with an empty path, yet its installed copy and marker
    // are expected to be deleted.
    for (String gone : new String[] {"ui/1.9", "ui/1.9.ok", "ui/2.0", "portal/1.0", "portal/1.0.ok"}) {
      assertFalse(gone, new File(overlays, gone).exists());
    }
  }

  @Test
  public void downloadUnpacksRegistersAndRemoveSparesBuiltins() throws Exception {
    HttpServer server = session.server();
    // The nested entry img/logo.svg checks that subdirectories inside the archive are created
    // while unpacking.
    Harness.serve(server, "/ui.zip", zip("index.html", "<p>", "img/logo.svg", "<svg/>"));
    ResourceOverlayManager manager = session.start().getOverlayManager();

    // The token 4 given to downloadOverlay comes back as the status's first argument, with 0 and a
    // "name:version downloaded" message on success.
    assertEquals("ResourceOverlayManager.nativeNotifyDownloadStatus(4, 0, \"ui:1.0 downloaded\")",
        download(manager, "ui", Harness.url(server, "/ui.zip"), 4));
    File dir = new File(overlays, "ui/1.0");
    assertEquals("<svg/>", new String(Files.readAllBytes(new File(dir, "img/logo.svg").toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(dir, "index.html").exists());
    assertTrue(new File(dir.getPath() + ".ok").exists());
    // A downloaded overlay registers with false, false and its unpacked path, unlike the true
    // fourth argument of the start-up scan.
    assertEquals("[ResourceOverlayManager.nativeAddOverlay(\"ui\", \"1.0\", false, false, \"" + dir.getPath() + "\")]",
        NativeEngine.calls("ResourceOverlayManager.nativeAddOverlay").toString());

    // removeOverlay only queues work on the worker, so the checks follow idleWorker. After
    // removing both portal 1.0 and ui 1.0, one entry is still expected in the private overlays
    // list.
    manager.removeOverlay("portal", "1.0");
    manager.removeOverlay("ui", "1.0");
    idleWorker(manager);
    assertFalse(dir.exists());
    assertFalse(new File(dir.getPath() + ".ok").exists());
    assertEquals(1, ((List<?>) ReflectionHelpers.getField(manager, "overlays")).size());
  }

  @Test
  public void downloadFailuresReportTheirStatus() throws Exception {
    HttpServer server = session.server();
    Harness.serve(server, "/junk.zip", "<html>not found</html>".getBytes(StandardCharsets.UTF_8));
    // The entry ../evil.txt points outside the target directory; status 6 is expected and nothing
    // may appear at a/evil.txt or a/1.0.
    Harness.serve(server, "/slip.zip", zip("../evil.txt", "x"));
    Semaphore requested = new Semaphore(0);
    Semaphore release = new Semaphore(0);
    // Sends 100 bytes, signals `requested`, then keeps the exchange open until `release` or 10 s,
    // so a download can be held in progress on demand.
    server.createContext("/slow.zip", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[100]);
        out.flush();
        requested.release();
        release.tryAcquire(10, TimeUnit.SECONDS);
        out.write(new byte[100]);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    ResourceOverlayManager manager = session.start().getOverlayManager();

    assertTrue(download(manager, "a", Harness.url(server, "/junk.zip"), 1)
        .startsWith("ResourceOverlayManager.nativeNotifyDownloadStatus(1, 6, "));
    assertTrue(download(manager, "a", Harness.url(server, "/slip.zip"), 2)
        .startsWith("ResourceOverlayManager.nativeNotifyDownloadStatus(2, 6, "));
    assertFalse(new File(overlays, "a/evil.txt").exists());
    assertFalse(new File(overlays, "a/1.0").exists());
    // The server has no context for /missing.zip, so the JDK HttpServer answers 404; status 1 is
    // expected.
    assertTrue(download(manager, "a", Harness.url(server, "/missing.zip"), 3)
        .startsWith("ResourceOverlayManager.nativeNotifyDownloadStatus(3, 1, "));

    manager.downloadOverlay("a", "1.0", Harness.url(server, "/slow.zip"), 4);
    assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
    // While token 4 is stuck on /slow.zip, a second download gets status 3 at once.
    assertEquals("ResourceOverlayManager.nativeNotifyDownloadStatus(5, 3, "
        + "\"b:1.0 another download is already in progress\")", download(manager, "b", "http://127.0.0.1:9/", 5));
    NativeEngine.reset();
    // The overall timeout follows main-looper time, so seven minutes of idleFor fire it while the
    // server still blocks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
    // Frees the server thread so the next /slow.zip request can reach requested.release() again.
    release.release();
    assertEquals("ResourceOverlayManager.nativeNotifyDownloadStatus(4, 5, \"a:1.0 global timeout (download)\")",
        String.valueOf(NativeEngine.await("ResourceOverlayManager.nativeNotifyDownloadStatus", 10000)));
    // The timed-out download leaves no completion marker.
    assertFalse(new File(overlays, "a/1.0.ok").exists());

    // A retry after the timeout, queued while the timed-out job still runs, gets its own download.
    Harness.serve(server, "/ui.zip", zip("index.html", "<p>"));
    manager.downloadOverlay("a", "1.0", Harness.url(server, "/slow.zip"), 6);
    // Only the second /slow.zip request releases `requested` again, so this passes once the retry
    // with token 6 has started.
    assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
    manager.downloadOverlay("b", "1.0", Harness.url(server, "/ui.zip"), 7);
    release.release();
    // The log was not reset and also holds token 6's timeout status, so the status is picked by
    // its first argument instead of through download().
    assertEquals("ResourceOverlayManager.nativeNotifyDownloadStatus(7, 0, \"b:1.0 downloaded\")",
        PlayerHarness.awaitCall("ResourceOverlayManager.nativeNotifyDownloadStatus", 0, 10000,
            c -> c.args[0].equals(7)).toString());
  }
}
