// Stand-in for the media engine's bandwidth meter (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

public interface h {
	/** Estimated bitrate in bits per second. */
	long g();
	interface a_2 {
		/** A sample: elapsed ms, bytes in that time, and the estimate after it. */
		void z(int elapsedMs, long bytesTransferred, long bitrateEstimate);
	}
}
