/*
 * Immutable pair of an artwork URL and its sizes text, built by native code through the annotated
 * constructor.
 */
package dev.cobalt.media;

import dev.cobalt.util.UsedByNative;

/** One artwork image of the playing media, as the native side describes it. */
public class MediaImage {
  public final String url;
  /** Space-separated "WxH" sizes; ArtworkLoader reads the first one. */
  public final String sizes;

  @UsedByNative
  public MediaImage(String url, String sizes) {
    this.url = url;
    this.sizes = sizes;
  }
}
