/*
 * Loads artwork for a set of media images in the background and caches the last bitmap it loaded.
 * getArtwork picks the image whose first listed size is nearest the target size, then does one of
 * three things: it returns the cached bitmap if that URL is already loaded, returns null if that
 * URL is already downloading, or records the URL as pending and starts a DownloadTask. The task
 * fetches and decodes the image off the UI thread and centre-crops it to 16:9. It then hands the
 * result to onArtworkDownloaded, which keeps it only if its URL is still the pending one. The
 * three volatile fields are shared between getArtwork and that completion path, and both are
 * synchronized.
 */
package dev.cobalt.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.Size;

import dev.cobalt.util.LogBridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronously loads artwork from a list of MediaImage objects, returning the image that most
 * closely matches the target size.
 */
public class ArtworkLoader {
  private volatile String pendingUrl = "";
  private volatile String loadedUrl = "";
  private volatile Bitmap cachedBitmap = null;
  private final Size targetSize;

  private final ArtworkCallback callback;

  /**
   * The download, decode and crop run in doInBackground. Both the normal and the cancelled
   * completion send the pair of URL and bitmap to onArtworkDownloaded.
   */
  private class DownloadTask extends AsyncTask<String, Void, Pair<String, Bitmap>> {
    @Override
    protected Pair<String, Bitmap> doInBackground(String... strings) {
      Bitmap bmp = null;
      String artwork_url = strings[0];

      HttpURLConnection con = null;
      InputStream is = null;
      try {
        con = (HttpURLConnection) new URL(artwork_url).openConnection();
        is = con.getInputStream();
        bmp = BitmapFactory.decodeStream(is);
      } catch (IOException e) {
        // A failed download or decode leaves bmp null, so the pair still returns the URL with a
        // null bitmap.
        LogBridge.error("starboard_media", "Could not download artwork", e);
      } finally {
        try {
          if (con != null) {
            con.disconnect();
          }
          if (is != null) {
            is.close();
          }
        } catch (Exception e) {
          LogBridge.error("starboard_media", "Error closing connection for artwork", e);
        }
      }

      // crop to a 16:9 aspect ratio
      if (bmp != null) {
        // Integer division. For a 1920x1200 image the desired height is 1080, the height
        // difference is 120, and the crop starts 60 rows down, so equal strips come off the top
        // and bottom. An image that is already 16:9 or wider is left uncropped.
        int desiredHeight = bmp.getWidth() * 9 / 16;
        if (bmp.getHeight() > desiredHeight) {
          int heightDiff = bmp.getHeight() - desiredHeight;
          bmp = Bitmap.createBitmap(bmp, 0, heightDiff / 2, bmp.getWidth(), desiredHeight);
        }
      }

      return Pair.create(artwork_url, bmp);
    }

    @Override
    protected void onPostExecute(Pair<String, Bitmap> result) {
      onArtworkDownloaded(result);
    }

    @Override
    protected void onCancelled(Pair<String, Bitmap> result) {
      onArtworkDownloaded(result);
    }
  }

  public interface ArtworkCallback {
    void onArtworkReady(Bitmap bitmap);
  }

  public ArtworkLoader(ArtworkCallback callback, Size target_size) {
    this.callback = callback;
    this.targetSize = target_size;
  }

  /**
   * A result whose URL no longer equals pendingUrl came from a request that a later getArtwork
   * call replaced, so it is dropped. pendingUrl is cleared even when the bitmap is null, so a
   * later getArtwork call for that URL starts a new download instead of waiting.
   */
  private synchronized void onArtworkDownloaded(Pair<String, Bitmap> result) {
    String downloaded_url = result.first;
    Bitmap downloaded_bitmap = result.second;
    if (downloaded_url.equals(pendingUrl)) {
      pendingUrl = "";
      if (downloaded_bitmap != null) {
        loadedUrl = downloaded_url;
        cachedBitmap = downloaded_bitmap;
        callback.onArtworkReady(downloaded_bitmap);
      }
    }
  }

  /**
   * Only the first space-separated size is used. A null sizes string, or text that Size.parseSize
   * cannot read, gives 0x0.
   */
  private Size parseImageSize(MediaImage image) {
    try {
      // Media image contains a number of sizes (i.e. resolutions)
      // separated by a space. Only the first size is used, discard the rest.
      String first_size = image.sizes.split("\\s+", -1)[0];

      // Loaded artwork is supposed to be in WxH format
      return Size.parseSize(first_size.toLowerCase());
    } catch (NumberFormatException | NullPointerException e) {
      return new Size(0, 0);
    }
  }

  private MediaImage selectBestImage(MediaImage[] images) {
    if (images == null || images.length == 0) {
      return null;
    }

    MediaImage best_image = images[0];
    // Squared distance from the target. With a target of 1280x720, both 1920x1080 and 640x360
    // score 539200. The strict less-than keeps the earlier image on a tie, and images[0] is the
    // fallback.
    int best_sqd_diff = Integer.MAX_VALUE;

    for (MediaImage image : images) {
      Size image_size = parseImageSize(image);
      int d_width = targetSize.getWidth() - image_size.getWidth();
      int d_height = targetSize.getHeight() - image_size.getHeight();
      int sqd_diff = (d_width * d_width) + (d_height * d_height);
      if (sqd_diff < best_sqd_diff) {
        best_image = image;
        best_sqd_diff = sqd_diff;
      }
    }

    return best_image;
  }

  /**
   * Returns an artwork bitmap by starting a task to download it if necessary.
   * This method should be called on the UI thread
   */
  public synchronized Bitmap getArtwork(MediaImage[] images) {
    MediaImage best_image = selectBestImage(images);
    String target_url = best_image == null ? "" : best_image.url;

    // A URL that is already loaded returns the cached bitmap without starting a download. A URL
    // that is already pending returns null and waits for the callback.
    if (target_url.equals(loadedUrl)) {
      return cachedBitmap;
    }
    if (target_url.equals(pendingUrl)) {
      return null;
    }

    pendingUrl = target_url;

    DownloadTask downloadTask = new DownloadTask();
    downloadTask.execute(target_url);

    return null;
  }
}
