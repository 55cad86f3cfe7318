// Stand-in for the media engine's player interface and its listener (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public interface r1 {
	/** Player events; every method does nothing unless overridden. */
	interface e {
		/** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
		default void q(int state) {}
		/** Media item transition. */
		default void o0(h1 mediaItem, int reason) {}
		/** Playback failed. */
		default void i(x0 error) {}
		/** Tracks or their selection changed. */
		default void B(com.google.android.exoplayer2.s2.z0 trackGroups, com.google.android.exoplayer2.u2.l selections) {}
		default void L0(g2 timeline, int reason) {}
		default void R0(com.google.android.exoplayer2.m2.b_2 deviceInfo) {}
		default void o(int repeatMode) {}
		/** Loading changed (old form of m0). */
		@Deprecated
		default void d(boolean isLoading) {}
		/** Timed metadata. */
		default void h(com.google.android.exoplayer2.q2.a_2 metadata) {}
		/** Subtitle cues to show now; empty clears. */
		default void m(List<Cue> cues) {}
		default void l(int audioSessionId) {}
		default void k0(r1 player, d_2 events) {}
		@Deprecated
		default void n0() {}
		default void g(q1 playbackParameters) {}
		default void m0(boolean isLoading) {}
		/** A seek was processed. */
		default void j() {}
		default void r(boolean playWhenReady, int reason) {}
		default void M0(float volume) {}
		default void S0(int volume, boolean muted) {}
		default void X(int width, int height) {}
		default void r0(b_2 availableCommands) {}
		default void K(i1 mediaMetadata) {}
		default void U0(boolean isPlaying) {}
		default void c(com.google.android.exoplayer2.x2.z videoSize) {}
		default void a(boolean skipSilenceEnabled) {}
		/** Static metadata of the selected tracks. */
		default void D(List<com.google.android.exoplayer2.q2.a_2> metadataList) {}
		@Deprecated
		default void b(boolean playWhenReady, int state) {}
		@Deprecated
		default void e(int reason) {}
		@Deprecated
		default void f(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
		/** Position discontinuity; reason 1 is a seek. */
		default void n(f oldPosition, f newPosition, int reason) {}
		@Deprecated
		default void U(g2 timeline, Object manifest, int reason) {}
	}

	/** A playback position. */
	final class f {
		/** Window index. */
		public final int b;
		/** Position in the window, ms. */
		public final long e;

		public f(int windowIndex, long positionMs) {
			b = windowIndex;
			e = positionMs;
		}
	}

	/** The events of one looper message. */
	final class d_2 {
	}

	/** Commands the player accepts. */
	final class b_2 {
	}
}
