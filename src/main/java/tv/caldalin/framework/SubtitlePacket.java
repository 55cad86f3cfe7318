/*
 * Carries one rendered subtitle image from SubtitlePacketFactory to native code: where it sits,
 * its size and its pixels, all fixed at construction.
 */
package tv.caldalin.framework;

import dev.cobalt.util.UsedByNative;

/**
 * The subtitles on screen as one image that native draws over the video (see
 * SubtitlePacketFactory). Native reads the fields by name. Each packet replaces the one before,
 * and the empty packet (no pixels) clears the subtitles.
 */
@UsedByNative
class SubtitlePacket {
  /** Top-left corner of the image, in the coordinates of the subtitle bounds. */
  public final int x;
  public final int y;
  public final int width;
  public final int height;
  /** ARGB_8888 colours, row by row, width * height of them. Empty in the empty packet. */
  public final int[] pixels;

  SubtitlePacket(int x, int y, int width, int height, int[] pixels) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.pixels = pixels;
  }

  static SubtitlePacket createEmpty() {
    // Zero size with a zero-length array rather than null, so native always finds a pixels array.
    return new SubtitlePacket(0, 0, 0, 0, new int[0]);
  }
}
