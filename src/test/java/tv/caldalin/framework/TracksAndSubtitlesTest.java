/*
 * Checks the text-track side of PlayerProxy. Side-loaded subtitles and declared captions from the
 * request URL become selectable tracks. A selection made before tracks exist is applied once they
 * appear and outlasts an activity restart. Cues handed to the engine's listeners reach native as
 * rendered SubtitlePacket bitmaps only while subtitles are enabled. tracksChangeAfter and
 * engineCues synchronise with the player thread through the NativeEngine log and a FutureTask on
 * playerHandler, and setSubtitlesStyle is checked through rendered pixels and the factory's
 * private fields.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Rect;
import android.os.Handler;

import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nativeengine.NativeEngine;
import nativeengine.NativeEngine.Call;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.caldalin.smlexoplayer.Player;

@RunWith(RobolectricTestRunner.class)
public class TracksAndSubtitlesTest {
  @Rule public final PlayerHarness h = new PlayerHarness();

  /** Runs `action` and waits for the nativeOnTracksChanged it brings. */
  private static void tracksChangeAfter(Runnable action) throws Exception {
    // Taken before the action so the awaited call follows it rather than an earlier change; any
    // nativeOnTracksChanged matches.
    int from = NativeEngine.calls.size();
    action.run();
    PlayerHarness.awaitCall("PlayerProxy.nativeOnTracksChanged", from, 5000, c -> true);
  }

  private int playingText() {
    return (Integer) h.call("getPlayingTextTrack");
  }

  /** The engine hands the player's listeners cues on the player thread (it has no text decoder). */
  private void engineCues(Cue... cues) throws Exception {
    List<r1.e> listeners = getField(h.engine(), "listeners");
    // m is called on each r1.e listener inside a task posted to playerHandler. task.get blocks
    // until it has run on that thread, so any packet it yields is logged before return, and throws
    // after five seconds otherwise.
    FutureTask<Void> task = new FutureTask<>(() -> listeners.forEach(l -> l.m(Arrays.asList(cues))), null);
    ((Handler) getField(h.proxy, "playerHandler")).post(task);
    task.get(5, TimeUnit.SECONDS);
  }

  @Test
  public void sideLoadedSubtitlesAndCaptionsAreTextTracksToSelect() throws Exception {
    HttpServer server = h.server();
    Harness.serve(server, "/a.ts", new byte[4096]);
    h.start();
    tracksChangeAfter(() -> h.load(PlayerHarness.request(Harness.url(server, "/a.ts"),
        "preferredAudioLanguages=fr", "preferredSubtitlesLanguages=de",
        "subtitleSources=" + PlayerHarness.list("http://127.0.0.1/en.vtt#mimeType=text/vtt&language=en",
            "http://127.0.0.1/de.srt#mimeType=application/x-subrip&language=de"),
        "declaredClosedCaptions=" + PlayerHarness.list("?mimeType=application/cea-608&channel=1&language=fr"))));
    // Two side-loaded sources plus one declared caption make three text tracks in that order, so
    // the caption is index 2 and the .srt source index 1.
    assertEquals(3, h.call("getTextTrackCount"));
    Player.TrackInfo caption = (Player.TrackInfo) h.call("getTextTrack", 2);
    assertEquals("fr", caption.format.language);
    assertEquals("application/cea-608", caption.format.sampleMimeType);
    assertEquals("application/x-subrip", ((Player.TrackInfo) h.call("getTextTrack", 1)).format.sampleMimeType);
    // The engine finds no audio or video in the stream.
    assertEquals(Arrays.asList(0, 0, -1, -1, -1, -1, null),
        Arrays.asList(h.call("getAudioTrackCount"), h.call("getVideoTrackCount"),
            h.call("getSelectedAudioTrack"), h.call("getPlayingAudioTrack"),
            h.call("getSelectedVideoTrack"), h.call("getPlayingVideoTrack"), h.call("getAudioTrack", 0)));
    // The subtitle language picks German; the audio language (French) does not steer text.
    assertEquals(-1, h.call("getSelectedTextTrack"));
    // No explicit selection (-1), yet track 1, the German source, plays by preference.
    assertEquals(1, playingText());

    tracksChangeAfter(() -> assertEquals(true, h.call("setSelectedTextTrack", 2)));
    assertEquals(2, h.call("getSelectedTextTrack"));
    assertEquals(2, playingText());
    // An explicit -1 stops text altogether, unlike the initial -1, which left the preferred track
    // playing.
    tracksChangeAfter(() -> assertEquals(true, h.call("setSelectedTextTrack", -1)));
    assertEquals(-1, h.call("getSelectedTextTrack"));
    assertEquals(-1, playingText());
    // Index 3 is past the three tracks and refused with no tracks change, so it is not wrapped in
    // tracksChangeAfter.
    assertEquals(false, h.call("setSelectedTextTrack", 3));
  }

  @Test
  public void deselectBeforeTracksWaitsForThemAndSelectionSurvivesRestart() throws Exception {
    HttpServer server = h.server();
    CountDownLatch gate = new CountDownLatch(1);
    // The response waits on the gate, so the selection below is made before any track is known.
    server.createContext("/b.ts", exchange -> {
      try {
        gate.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(200, 4096);
      exchange.getResponseBody().write(new byte[4096]);
      exchange.close();
    });
    h.start();
    String url = PlayerHarness.request(Harness.url(server, "/b.ts"), "preferredSubtitlesLanguages=de",
        "subtitleSources=" + PlayerHarness.list("en.vtt#language=en", "de.vtt#language=de"));
    h.load(url);
    // Accepted although no tracks exist yet.
    assertEquals(true, h.call("setSelectedTextTrack", -1));
    int from = NativeEngine.calls.size();
    gate.countDown();
    // The queued deselection replaces the preferred German track once the tracks are there.
    Call first = PlayerHarness.awaitCall("PlayerProxy.nativeOnTracksChanged", from, 5000, c -> true);
    // Waiting for the second change avoids reading the playing track between the tracks appearing
    // and the queued deselection taking effect.
    PlayerHarness.awaitCall("PlayerProxy.nativeOnTracksChanged", NativeEngine.calls.indexOf(first) + 1, 5000, c -> true);
    assertEquals(-1, playingText());

    tracksChangeAfter(() -> h.call("setSelectedTextTrack", 0));
    // Stops the activity and the player, then restarts and reloads the same URL; track 0 must play
    // again rather than the preferred German track at index 1.
    h.controller.pause().stop();
    h.call("stop");
    h.controller.restart().resume();
    tracksChangeAfter(() -> h.load(url));
    assertEquals(0, playingText());
  }

  /** Plays a source and places the video (the subtitle bounds follow it) as the engine does. */
  private void playWithVideoAt(int x, int y, int width, int height) throws Exception {
    HttpServer server = h.server();
    Harness.serve(server, "/a.ts", new byte[4096]);
    h.start();
    h.load(PlayerHarness.request(Harness.url(server, "/a.ts")));
    PlayerHarness.awaitState(3, 0, 5000);
    Harness.bridge(h.controller).setVideoSurfaceBounds(x, y, width, height);
  }

  @Test
  public void cuesReachNativeAsStyledPacketsOnlyWhileEnabled() throws Exception {
    playWithVideoAt(100, 50, 800, 400);
    // Read once here; the plain packet is later expected to lie inside it and be centred on it
    // within one pixel.
    Rect bounds = (Rect) getField(h.proxy, "subtitleBounds");
    Cue hello = new Cue("Hello");
    // Subtitles are not enabled yet, so this cue yields no packet; only the next three calls do.
    engineCues(hello);
    h.call("setSubtitlesEnabled", true);
    engineCues(hello);
    // 4278190335 is 0xFF0000FF, the colour looked for in the styled packet's pixels.
    assertTrue((Boolean) h.call("setSubtitlesStyle", "background-color", "4278190335"));
    // Scale 200 % makes the styled packet taller than the plain one.
    assertTrue((Boolean) h.call("setSubtitlesStyle", "font-size", "200 %"));
    engineCues(hello);
    // An empty cue list still sends a packet, one with no pixels.
    engineCues();

    List<Call> calls = NativeEngine.calls("PlayerProxy.nativeOnSubtitlePacket");
    assertEquals(3, calls.size());
    SubtitlePacket plain = (SubtitlePacket) calls.get(0).args[1];
    SubtitlePacket styled = (SubtitlePacket) calls.get(1).args[1];
    assertEquals(PlayerHarness.SML_CONTEXT, calls.get(0).args[0]);
    assertTrue(bounds.toString(), bounds.contains(new Rect(plain.x, plain.y, plain.x + plain.width, plain.y + plain.height)));
    assertEquals(bounds.centerX(), plain.x + plain.width / 2, 1);
    assertTrue(styled.height > plain.height);
    // With no background style set, the plain packet holds opaque black pixels.
    assertTrue(Arrays.stream(plain.pixels).anyMatch(c -> c == 0xFF000000));
    assertTrue(Arrays.stream(styled.pixels).anyMatch(c -> c == 0xFF0000FF));
    assertEquals(0, ((SubtitlePacket) calls.get(2).args[1]).pixels.length);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void letterSpacingKeepsALineThatFitsOnOneLine() throws Exception {
    // Native graphics mode measures real glyphs, so the packet sizes depend on the spacing.
    playWithVideoAt(0, 0, 854, 480);
    h.call("setSubtitlesEnabled", true);
    Cue evening = new Cue("Guten Abend");
    engineCues(evening);
    h.call("setSubtitlesStyle", "letter-spacing", "0.3");
    engineCues(evening);

    List<Call> calls = NativeEngine.calls("PlayerProxy.nativeOnSubtitlePacket");
    SubtitlePacket plain = (SubtitlePacket) calls.get(0).args[1];
    SubtitlePacket spaced = (SubtitlePacket) calls.get(1).args[1];
    // Spacing 0.3 widens the packet, but "Guten Abend" still fits on one line at 854 px, so the
    // height stays the same.
    assertEquals(plain.height, spaced.height);
    assertTrue(spaced.width > plain.width);
  }

  @Test
  public void subtitlesStyleTakesColoursFontsAndSizesAndRefusesTheRest() throws Exception {
    h.start();
    Object factory = getField(h.proxy, "subtitlePacketFactory");
    // Surrounding spaces are accepted; 4294901760 is 0xFFFF0000, the foreground colour expected
    // below.
    assertTrue((Boolean) h.call("setSubtitlesStyle", "font-color", " 4294901760 "));
    assertTrue((Boolean) h.call("setSubtitlesStyle", "font-family", "Arvo Regular"));
    // A size without % is still read as a percentage: 150 becomes fontScale 1.5.
    assertTrue((Boolean) h.call("setSubtitlesStyle", "font-size", "150"));
    assertTrue((Boolean) h.call("setSubtitlesStyle", "letter-spacing", "0.1"));
    CaptionStyleCompat style = getField(factory, "style");
    assertEquals(0xFFFF0000, style.foregroundColor);
    assertNotNull(style.typeface);

    // Each refusal leaves the factory as it was: the same style instance, with scale and spacing
    // still 1.5 and 0.1.
    assertFalse((Boolean) h.call("setSubtitlesStyle", "font-family", "No Such Font"));
    assertFalse((Boolean) h.call("setSubtitlesStyle", "background-color", "blue"));
    assertFalse((Boolean) h.call("setSubtitlesStyle", "font-size", "big%"));
    assertFalse((Boolean) h.call("setSubtitlesStyle", "line-height", "2"));
    assertSame(style, getField(factory, "style"));
    assertEquals(1.5f, (Float) getField(factory, "fontScale"), 0);
    assertEquals(0.1f, (Float) getField(factory, "letterSpacing"), 0);
  }
}
