// Stand-in for the media engine's default load control (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

/** Buffer thresholds: the stand-in reads without a media buffer, so they set nothing. */
public final class u0 {
	public static final class a_2 {
		/**
		 * Checks nothing here, whereas the library's builder rejects inconsistent durations, such
		 * as a maximum buffer below the minimum.
		 */
		public a_2 b(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
			return this;
		}

		/** Target buffer size in bytes, -1 when derived from the tracks. */
		public a_2 c(int targetBufferBytes) {
			return this;
		}

		public u0 a() {
			return new u0();
		}
	}
}
