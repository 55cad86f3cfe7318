// Stand-in for the media engine's data spec (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

public final class q {
	public static final int HTTP_METHOD_GET = 1;
	public static final int HTTP_METHOD_POST = 2;

	public final Uri a;
	/** 1 GET, 2 POST. */
	public final int b;
	/** Request body, or null. */
	public final byte[] c;
	/** Request headers for this spec. */
	public final Map<String, String> d;
	/** Byte offset to start at. */
	public final long e;
	/** Bytes to read, or -1 for all. */
	public final long f;

	public q(Uri uri, int httpMethod, byte[] httpBody, Map<String, String> headers, long position, long length) {
		a = uri;
		b = httpMethod;
		c = httpBody;
		// The map is wrapped, not copied, so later changes to the caller's map show here, while
		// ExoPlayer's data spec keeps a copy.
		d = headers != null ? Collections.unmodifiableMap(headers) : Collections.emptyMap();
		e = position;
		f = length;
	}

	@Override
	public String toString() {
		return "DataSpec[" + a + ", " + e + ", " + f + "]";
	}
}
