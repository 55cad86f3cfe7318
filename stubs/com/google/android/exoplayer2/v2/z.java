// Stand-in for the media engine's HTTP data source interface and its errors (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

import java.io.IOException;

public interface z extends n {
	/** The server answered with a status outside 2xx. */
	final class e extends IOException {
		public final int responseCode;

		/**
		 * This stub keeps only the code and message, while ExoPlayer's exception also carries the
		 * headers, the data spec and the body.
		 */
		public e(int responseCode, String message) {
			super("Response code: " + responseCode + (message != null ? " " + message : ""));
			this.responseCode = responseCode;
		}
	}
}
