// Stand-in for the media engine's load event info (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.s2;

import android.net.Uri;

public final class z {
	/** What is loaded. */
	public final Uri a;
	/** Time the load took so far, in ms. */
	public final long b;
	/** Bytes loaded so far. */
	public final long c;

	public z(Uri uri, long loadDurationMs, long bytesLoaded) {
		a = uri;
		b = loadDurationMs;
		c = bytesLoaded;
	}
}
