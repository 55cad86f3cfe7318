// Stand-in for the media engine's clock (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.w2;

import android.os.SystemClock;

public interface h {
	/** The system clock. */
	h a = new h() {
		@Override
		public long c() {
			return SystemClock.elapsedRealtime();
		}

		@Override
		public long d() {
			return System.currentTimeMillis();
		}
	};

	/** Milliseconds since boot, sleep included. */
	long c();

	/** Wall-clock milliseconds since the epoch. */
	long d();
}
