// Stand-in for the media engine's default load control (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

/** Buffer thresholds the player keeps (the stand-in reads without a buffer, so they are only held). */
public final class u0 {
	public final int minBufferMs;
	public final int maxBufferMs;
	public final int bufferForPlaybackMs;
	public final int bufferForPlaybackAfterRebufferMs;
	/** -1 when derived from the tracks. */
	public final int targetBufferBytes;

	private u0(a_2 b) {
		minBufferMs = b.minBufferMs;
		maxBufferMs = b.maxBufferMs;
		bufferForPlaybackMs = b.bufferForPlaybackMs;
		bufferForPlaybackAfterRebufferMs = b.bufferForPlaybackAfterRebufferMs;
		targetBufferBytes = b.targetBufferBytes;
	}

	public static final class a_2 {
		private int minBufferMs = 50000, maxBufferMs = 50000, bufferForPlaybackMs = 2500,
				bufferForPlaybackAfterRebufferMs = 5000, targetBufferBytes = -1;

		public a_2 b(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
			this.minBufferMs = minBufferMs;
			this.maxBufferMs = maxBufferMs;
			this.bufferForPlaybackMs = bufferForPlaybackMs;
			this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
			return this;
		}

		public a_2 c(int targetBufferBytes) {
			this.targetBufferBytes = targetBufferBytes;
			return this;
		}

		public u0 a() {
			return new u0(this);
		}
	}
}
