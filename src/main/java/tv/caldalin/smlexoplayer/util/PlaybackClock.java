package tv.caldalin.smlexoplayer.util;

import com.google.android.exoplayer2.w2.h;

/**
 * The wall clock that live positions are measured against, in epoch milliseconds.
 */
public interface PlaybackClock {

	long now();

	/** The engine's wall clock moved offsetMs ahead (for a server-synchronised time). */
	final class ClockConfig implements PlaybackClock {
		public long offsetMs;

		/** Copies the given configuration; null gives the plain system clock. */
		public ClockConfig(ClockConfig config) {
			if (config != null) {
				offsetMs = config.offsetMs;
			}
		}

		@Override
		public long now() {
			return h.a.d() + offsetMs;
		}
	}
}
