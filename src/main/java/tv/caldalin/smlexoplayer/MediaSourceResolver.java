/*
 * Decides the content type first from the declared media type, then from the URI's scheme and
 * path, and sends a HEAD request only for http or https URIs that neither can place. The probe's
 * answer is posted back to the looper of the thread that called resolve, together with the
 * generation number it was given.
 */
package tv.caldalin.smlexoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the content type of a URI: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 multicast, 4 other. The
 * media type, scheme and path decide when they can; otherwise the server's Content-Type is asked
 * on a worker thread, and the answer comes back on the calling thread's looper.
 */
final class MediaSourceResolver {

	private static final String TAG = "MediaSourceResolver";

	interface Callback {
		void onContentTypeKnown(int contentType, int generation);
	}

	private MediaSourceResolver() {
	}

	static void resolve(String uri, String mediaType, String userAgent, Map<String, String> drmProperties,
			int generation, Callback callback) {
		int contentType = inferContentType(uri, mediaType);
		String scheme = uri == null ? null : Uri.parse(uri).getScheme();
		// Known types and non-HTTP schemes are answered synchronously, before resolve returns, and
		// a non-HTTP URI that cannot be placed becomes 4.
		if (contentType != -1 || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			callback.onContentTypeKnown(contentType == -1 ? 4 : contentType, generation);
			return;
		}
		// Taken on the calling thread, so that thread needs a Looper for the posted answer to
		// arrive there.
		Handler handler = new Handler(Looper.myLooper());
		new Thread(() -> {
			int probed = probe(uri, userAgent, drmProperties);
			handler.post(() -> callback.onContentTypeKnown(probed, generation));
		}, TAG).start();
	}

	/** -1 when neither the media type nor the URI tells. */
	static int inferContentType(String uri, String mimeType) {
		// A media type outside the listed ones gives no answer, and the URI is examined next.
		if (mimeType != null) {
			switch (mimeType.toLowerCase(Locale.US)) {
				case "application/dash+xml":
					return 0;
				case "application/vnd.ms-sstr+xml":
					return 1;
				case "application/x-mpegurl":
				case "application/vnd.apple.mpegurl":
					return 2;
			}
		}
		if (uri == null) {
			return -1;
		}
		Uri parsed = Uri.parse(uri);
		String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.US);
		// Only the lowercased path counts, so a query such as ?token=1 after .m3u8 does not hide
		// the type. For example /live.isml/manifest and /a.ism both match the SmoothStreaming
		// pattern.
		String path = parsed.getPath() == null ? "" : parsed.getPath().toLowerCase(Locale.US);
		if (scheme.equals("udp") || scheme.equals("rtp")) {
			return 3;
		} else if (path.endsWith(".mpd")) {
			return 0;
		} else if (path.matches(".*\\.isml?(/manifest)?")) {
			return 1;
		} else if (path.endsWith(".m3u8")) {
			return 2;
		} else if (scheme.equals("file") || scheme.equals("content") || scheme.equals("asset")) {
			return 4;
		}
		return -1;
	}

	/**
	 * Asks the server with a HEAD request. Without an answer, protected content is taken as
	 * adaptive: PlayReady as SmoothStreaming, other schemes as DASH; anything else as other.
	 */
	private static int probe(String uri, String userAgent, Map<String, String> drmProperties) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestMethod("HEAD");
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			connection.setInstanceFollowRedirects(true);
			// Sends the request; the status is not checked, so the Content-Type of any response is
			// used.
			connection.getResponseCode();
			String contentType = connection.getContentType();
			// The final URL after redirects is examined and parameters after ';' are dropped, so
			// "application/vnd.apple.mpegurl; charset=UTF-8" gives 2.
			int type = inferContentType(connection.getURL().toString(),
					contentType == null ? null : contentType.split(";")[0].trim());
			if (type != -1) {
				return type;
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "cannot probe " + uri + ": " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		String drmType = drmProperties == null ? null : drmProperties.get("type");
		return drmType == null ? 4 : drmType.equals("playready") ? 1 : 0;
	}
}
