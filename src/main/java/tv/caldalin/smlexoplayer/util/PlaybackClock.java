/*
 * One-method clock interface for the current time in epoch milliseconds, with a default
 * implementation that ignores its constructor argument.
 */
package tv.caldalin.smlexoplayer.util;

import com.google.android.exoplayer2.w2.h;

/**
 * The wall clock that live positions are measured against, in epoch milliseconds.
 */
public interface PlaybackClock {

	long now();

	/** The engine's wall clock; the configuration it copies holds no settings. */
	final class ClockConfig implements PlaybackClock {
		public ClockConfig(ClockConfig config) {
		}

		@Override
		public long now() {
			return h.a.d();
		}
	}
}
