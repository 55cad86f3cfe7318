/*
 * Runs TrackSelectionAdapter with its selector over five fake renderers and eight track groups,
 * then reads back each slot's list and its selected and playing indices. renderer takes each
 * format's support level from its id, so whether a renderer handles a track is set by the test
 * data. select repeats selection until the selector stops invalidating. initialize must come
 * first, since it installs the invalidation callback that select depends on. The tests cover the
 * listing order, numeric overrides, and selections made before any tracks exist.
 */
package tv.caldalin.smlexoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.s2.y0;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.u2.n;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The adapter over the mapping the engine's selector builds from renderers and track groups, as
 * SmlPlayerImpl drives it: each new selection goes to updateTracks, then pending selections apply.
 * Slots: 0 audio, 1 video, 2 text, 3 other.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSelectionAdapterTest {
  /** A renderer of a type that handles one MIME type (or all of its type) at the level in Format.id. */
  private static Renderer renderer(int type, String mime) {
    return new Renderer(type) {
      @Override
      public int supportsFormat(Format f) {
        // With a MIME type, the renderer takes only that type; with null, it takes every format
        // whose MIME type maps to its own track type.
        boolean handles = mime != null ? mime.equals(f.sampleMimeType) : trackTypeOf(f.sampleMimeType) == type;
        // Format ids are the numbers given to format(), so a track's level is whatever the test
        // wrote there; a format that is not handled gives 0.
        return handles ? Integer.parseInt(f.id) : 0;
      }
    };
  }

  private static Format format(String mime, int support, int bitrate, String language) {
    return new Format.Builder().setSampleMimeType(mime).setId(support).setBitrate(bitrate)
        .setLanguage(language).build();
  }

  // video, audio, a WebVTT and a CEA-608 text renderer, metadata
  private final Renderer[] renderers = {renderer(2, null), renderer(1, null), renderer(3, "text/vtt"),
      renderer(3, "application/cea-608"), renderer(4, null)};
  /**
   * The renderers' track types in renderer order; they differ from the adapter's slot numbers
   * (video is type 2 but slot 1).
   */
  private final int[] types = {2, 1, 3, 3, 4};
  /**
   * Groups 0–1 are video, 2–3 audio, 4–6 text and 7 metadata; within group 0 the third track
   * carries level 3, unlike its two neighbours at 0x14.
   */
  private final z0 groups = new z0(
      new y0(format("video/avc", 0x14, 1000, null), format("video/avc", 0x14, 2000, null),
          format("video/avc", 3, 3000, null)),
      new y0(format("video/hevc", 3, 500, null)),
      new y0(format("audio/mp4a-latm", 0x0C, -1, "en")),
      new y0(format("audio/ac3", 0x0C, 100, "de"), format("audio/ac3", 0x0C, 200, "de")),
      new y0(format("text/vtt", 4, -1, "en")), new y0(format("text/vtt", 4, -1, "de")),
      new y0(format("application/cea-608", 4, -1, "fr")),
      new y0(format("application/id3", 4, -1, null)));
  private final TrackSelectionAdapter adapter = new TrackSelectionAdapter();
  private boolean invalidated;

  private void initialize() {
    adapter.initialize(RuntimeEnvironment.getApplication(), 0.9f, null, null, null);
    // The callback records that the selector asked for a new selection, and select reads that
    // flag.
    adapter.getTrackSelector().init(() -> invalidated = true, null);
  }

  /** What the player does when tracks arrive or the selector asks to select again. */
  private void select() {
    n selector = adapter.getTrackSelector();
    // Applying pending selections can make the selector invalidate, so selection repeats until a
    // pass ends without that.
    do {
      invalidated = false;
      adapter.updateTracks(selector.selectTracks(renderers, groups));
      adapter.applyPendingSelections(false);
    } while (invalidated);
  }

  @Test
  public void listsHandledTracksWithAdaptiveEntriesFirstInTypeSlots() {
    initialize();
    select();
    // Video: group 0 lists its two handled tracks behind their adaptive entry; its track that
    // exceeds capabilities is left out, while group 1's only track, at the same level, is listed.
    assertEquals(4, adapter.getTrackCount(1));
    // Entry 0 is the adaptive entry, entries 1 and 2 are group 0's tracks at 1000 and 2000, and
    // entry 3 is group 1's track at 500.
    assertArrayEquals(new int[] {1, 2}, adapter.getTrackInfo(1, 0).adaptiveTrackIndices);
    assertEquals(2000, adapter.getTrackInfo(1, 2).format.bitrate);
    assertEquals(500, adapter.getTrackInfo(1, 3).format.bitrate);
    // The adaptive selection plays its best track (entry 2); the caller chose nothing (-1).
    assertEquals(0, adapter.getSelectedIndex(1, true));
    assertEquals(-1, adapter.getSelectedIndex(1, false));
    assertEquals(2, adapter.getPlayingIndex(1));
    // Audio gets no adaptive entry while there is video.
    assertEquals(3, adapter.getTrackCount(0));
    assertNull(adapter.getTrackInfo(0, 1).adaptiveTrackIndices);
    // Both text renderers share slot 2, the second one's entries following; metadata is slot 3.
    assertEquals("fr", adapter.getTrackInfo(2, 2).format.language);
    assertEquals(1, adapter.getTrackCount(3));
  }

  @Test
  public void overrideNumbersMatchListEntriesAndMinusTwoDisables() {
    initialize();
    // The three numbers are list entries for video, audio and text: video entry 2 is the 2000
    // track, and audio and text each get their entry 1.
    adapter.applyOverride(types, 2, 1, 1);
    select();
    assertEquals(2, adapter.getPlayingIndex(1));
    assertEquals(2, adapter.getSelectedIndex(1, true));
    assertEquals(1, adapter.getPlayingIndex(0));
    assertEquals(1, adapter.getPlayingIndex(2));
    // A number past the end leaves the choice to the selector; -2 disables the type.
    adapter.applyOverride(types, 9, -2, -1);
    select();
    assertEquals(2, adapter.getPlayingIndex(1));
    assertEquals(-2, adapter.getPlayingIndex(0));
    assertEquals(-2, adapter.getSelectedIndex(0, false));
    // The next request's override enables the type again.
    adapter.applyOverride(types, 9, 1, -1);
    select();
    assertEquals(1, adapter.getPlayingIndex(0));
  }

  @Test
  public void selectionsBeforeTracksWaitAndMinusOneGivesTheChoiceBack() {
    initialize();
    adapter.selectTrack(2, 0, false);
    adapter.selectTrack(2, 2, false);
    adapter.selectTrack(1, -2, false);
    select();
    // The latest request per type applied: the CEA-608 renderer plays, video is off.
    assertEquals(2, adapter.getSelectedIndex(2, false));
    assertEquals(2, adapter.getPlayingIndex(2));
    assertEquals(-2, adapter.getPlayingIndex(1));
    // -1 hands video back to the selector, which returns to entry 2.
    adapter.selectTrack(1, -1, false);
    adapter.selectTrack(2, 0, false);
    // Text has entries 0 to 2, so 3 selects nothing, and the request for entry 0 is what both
    // indices show.
    adapter.selectTrack(2, 3, false);
    select();
    assertEquals(-1, adapter.getSelectedIndex(1, false));
    assertEquals(2, adapter.getPlayingIndex(1));
    assertEquals(0, adapter.getSelectedIndex(2, false));
    assertEquals(0, adapter.getPlayingIndex(2));
  }
}
