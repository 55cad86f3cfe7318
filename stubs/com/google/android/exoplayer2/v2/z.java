// Stand-in for the media engine's HTTP data source interface and its errors (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface z extends n {
	/** An HTTP transfer failed. */
	class c_2 extends IOException {
		public final q dataSpec;

		public c_2(String message, IOException cause, q dataSpec) {
			super(message, cause);
			this.dataSpec = dataSpec;
		}
	}

	/** The server answered with a status outside 2xx. */
	final class e extends c_2 {
		public final int responseCode;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		public e(int responseCode, String message, Map<String, List<String>> headers, q dataSpec, byte[] body) {
			super("Response code: " + responseCode + (message != null ? " " + message : ""), null, dataSpec);
			this.responseCode = responseCode;
			this.headers = headers != null ? headers : Collections.emptyMap();
			this.body = body;
		}
	}
}
