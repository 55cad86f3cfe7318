// Stand-in for the media engine's adaptive track selection (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.u2;

import com.google.android.exoplayer2.s2.y0;

/** Plays the highest-bitrate track that fits the bandwidth share; the lowest when none fits. */
public class d_2 extends h {
	private final com.google.android.exoplayer2.v2.h bandwidthMeter;
	private final float bandwidthFraction;

	d_2(y0 group, int[] tracks, com.google.android.exoplayer2.v2.h bandwidthMeter, float bandwidthFraction) {
		super(group, tracks);
		this.bandwidthMeter = bandwidthMeter;
		this.bandwidthFraction = bandwidthFraction;
	}

	@Override
	public int b() {
		// Every track stays a candidate here, whereas the library's adaptive selection skips
		// tracks that were excluded for a time after load errors.
		long allowed = bandwidthMeter == null ? Long.MAX_VALUE : (long) (bandwidthMeter.g() * bandwidthFraction);
		int best = -1, lowest = tracks[0];
		for (int track : tracks) {
			int bitrate = group.c(track).bitrate;
			if (bitrate <= allowed && (best == -1 || bitrate > group.c(best).bitrate)) {
				best = track;
			}
			if (bitrate < group.c(lowest).bitrate) {
				lowest = track;
			}
		}
		return best != -1 ? best : lowest;
	}

	/**
	 * Makes adaptive selections. The three durations steer when a player with a media buffer switches;
	 * the stand-in has no media buffer, so only the bandwidth fraction is used.
	 */
	public static final class b_2 {
		private final float bandwidthFraction;

		public b_2(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
				int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
			this.bandwidthFraction = bandwidthFraction;
		}

		public d_2 a(h.a_2 definition, com.google.android.exoplayer2.v2.h bandwidthMeter) {
			return new d_2(definition.a, definition.b, bandwidthMeter, bandwidthFraction);
		}
	}
}
