/*
 * Robolectric tests of artwork loading, the log bridge and the display size helpers. The artwork
 * test serves generated PNGs from a local HTTP server and checks which candidate is picked, that
 * it is fetched only once and how it is cropped. The display test changes the shadow display and a
 * system property after a first query and expects the first answers again.
 */
package dev.cobalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.Size;

import com.sun.net.httpserver.HttpServer;

import dev.cobalt.media.ArtworkLoader;
import dev.cobalt.media.MediaImage;
import dev.cobalt.util.DisplayUtil;
import dev.cobalt.util.LogBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import tv.caldalin.framework.Harness;

/** Artwork, logging, display size. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkAndLogTest {
  @Rule public final Harness.Session session = new Harness.Session();

  /** A PNG whose top rows are red and the rest blue. */
  private static byte[] png(int width, int height, int redRows) {
    // Encoded as PNG, which is lossless, so the colours read back after decoding match exactly.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    for (int y = 0; y < redRows; y++) {
      for (int x = 0; x < width; x++) {
        bitmap.setPixel(x, y, Color.RED);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void artworkClosestToTheTargetIsDownloadedOnceCroppedTo16by9() throws Exception {
    HttpServer server = session.server();
    List<String> hits = new CopyOnWriteArrayList<>();
    for (String path : new String[] {"/small.png", "/wide.png"}) {
      // small.png is 64x36 and all blue; wide.png is 160x100 with 5 red rows on top, so the
      // top-left pixel shows whether the crop removed them.
      byte[] body = path.equals("/small.png") ? png(64, 36, 0) : png(160, 100, 5);
      server.createContext(path, exchange -> {
        hits.add(path);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
    }
    List<Bitmap> ready = new CopyOnWriteArrayList<>();
    ArtworkLoader loader = new ArtworkLoader(ready::add, new Size(160, 90));
    // wide.png, listed with 160X100 among its sizes, is expected to win over 64x36 and the
    // unparsable "large"; bad.png has no handler on the server.
    MediaImage[] images = {new MediaImage(Harness.url(server, "/small.png"), "64x36"),
        new MediaImage(Harness.url(server, "/wide.png"), "160X100 1920x1200"),
        new MediaImage(Harness.url(server, "/bad.png"), "large")};
    // Both early calls return null while the download runs, and the hits list later shows the
    // second call started no new request.
    assertNull(loader.getArtwork(images));
    assertNull(loader.getArtwork(images));
    Harness.await("artwork", 10_000, () -> !ready.isEmpty());
    Bitmap art = ready.get(0);
    assertSame(art, loader.getArtwork(images));
    assertEquals(List.of("/wide.png"), hits);
    // 160x100 loses 5 rows at the top and at the bottom.
    assertEquals("160x90 " + Color.BLUE, art.getWidth() + "x" + art.getHeight() + " " + art.getPixel(0, 0));
  }

  @Test
  public void logBridgePassesEachLevelToAndroidLog() {
    IOException cause = new IOException("io");
    // Levels alternate between calls with and without a throwable; each log item is compared as
    // type, message and whether it carries the very same throwable object.
    LogBridge.verbose("bridge", "v");
    LogBridge.debug("bridge", "d", cause);
    LogBridge.info("bridge", "i");
    LogBridge.warn("bridge", "w", cause);
    LogBridge.error("bridge", "e");
    List<String> logged = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bridge")) {
      logged.add(item.type + " " + item.msg + " " + (item.throwable == cause));
    }
    assertEquals(List.of(Log.VERBOSE + " v false", Log.DEBUG + " d true", Log.INFO + " i false",
        Log.WARN + " w true", Log.ERROR + " e false"), logged);
  }

  @Test
  public void displayMetricsAreCachedAndAMalformedDisplaySizeIsIgnored() {
    Size screen = DisplayUtil.getScreenSize(RuntimeEnvironment.getApplication());
    ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
    // Changed after the first query; equal answers afterwards show cached values are reused and
    // that "1280*720" is not taken as a size.
    display.setRealWidth(screen.getWidth() + 100);
    ShadowSystemProperties.override("sys.display-size", "1280*720");

    assertEquals(screen, DisplayUtil.getScreenSize(RuntimeEnvironment.getApplication()));
    assertEquals(screen, DisplayUtil.getDisplaySize(RuntimeEnvironment.getApplication()));
  }
}
