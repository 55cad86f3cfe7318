// Stand-in for the media engine's analytics listener (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.j2;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.g2;
import com.google.android.exoplayer2.h1;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.l2.d_2;
import com.google.android.exoplayer2.q1;
import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.s2.c0;
import com.google.android.exoplayer2.s2.z;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.u2.l;
import com.google.android.exoplayer2.x0;

import java.io.IOException;
import java.util.List;

/** Analytics events, each with its event time; every method does nothing unless overridden. */
public interface g1 {
	default void N(a_2 t, int reason) {}
	default void M(a_2 t, boolean enabled) {}
	default void s0(a_2 t) {}
	/** Seek started. */
	default void A0(a_2 t) {}
	/** Seek processed. */
	default void N0(a_2 t, long positionMs) {}
	default void p0(a_2 t, int repeatMode) {}
	default void t0(a_2 t, int deviceVolume) {}
	default void u0(a_2 t) {}
	default void Q0(a_2 t, d_2 counters) {}
	default void p(a_2 t, Format format, com.google.android.exoplayer2.l2.g reuse) {}
	@Deprecated
	default void C0(a_2 t, boolean skipSilence) {}
	default void I(a_2 t, int audioSessionId, long elapsedRealtimeMs) {}
	default void K0(a_2 t, d_2 counters) {}
	default void l0(a_2 t, Exception e) {}
	default void y(a_2 t, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
	default void s(a_2 t, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}
	default void q0(a_2 t, Exception e) {}
	/** isPlaying changed. */
	default void h0(a_2 t, boolean playing) {}
	default void x(a_2 t, Exception e) {}
	@Deprecated
	default void G0(a_2 t, Format format) {}
	default void Z(a_2 t, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
	default void v(a_2 t, d_2 counters) {}
	default void F0(a_2 t, d_2 counters) {}
	default void O(a_2 t, String decoderName) {}
	default void t(a_2 t, int width, int height) {}
	default void v0(a_2 t, int reason) {}
	default void A(a_2 t, c0 mediaLoadData) {}
	/** DRM session error. */
	default void L(a_2 t, Exception e) {}
	default void Y(a_2 t, boolean playWhenReady, int reason) {}
	/** DRM session acquired. */
	default void b0(a_2 t) {}
	/** DRM keys loaded. */
	default void V0(a_2 t) {}
	default void D0(a_2 t, int totalLoadsPending, long totalBytesLoaded, long bitrateEstimate) {}
	default void H(a_2 t, Object output, long renderTimeMs) {}
	default void B0(a_2 t, h1 mediaItem, int reason) {}
	/** Load started. */
	default void C(a_2 t, z loadEvent, c0 mediaLoadData) {}
	default void O0(a_2 t) {}
	default void F(a_2 t, c0 mediaLoadData) {}
	default void w(a_2 t, boolean isLoading) {}
	/** Load completed. */
	default void W(a_2 t, z loadEvent, c0 mediaLoadData) {}
	@Deprecated
	default void y0(a_2 t, String decoderName, long initializationDurationMs) {}
	@Deprecated
	default void E(a_2 t, String decoderName, long initializationDurationMs) {}
	@Deprecated
	default void k(a_2 t, int reason, d_2 counters) {}
	@Deprecated
	default void P(a_2 t, int reason, Format format) {}
	@Deprecated
	default void Q(a_2 t, int sessionId, d_2 counters) {}
	@Deprecated
	default void c0(a_2 t, int sessionId, String decoderName, long initializationDurationMs) {}
	default void G(a_2 t, com.google.android.exoplayer2.q2.a_2 metadata) {}
	default void x0(a_2 t) {}
	@Deprecated
	default void j0(a_2 t, int k) {}
	default void R(a_2 t, long count, int k) {}
	@Deprecated
	default void f0(a_2 t, boolean playWhenReady, int state) {}
	@Deprecated
	default void g0(a_2 t) {}
	default void H0(a_2 t, float volume) {}
	/** Load failed. */
	default void T0(a_2 t, z loadEvent, c0 mediaLoadData, IOException error, boolean wasCanceled) {}
	default void d0(r1 player, b_2 events) {}
	default void S(a_2 t, String decoderName) {}
	/** Tracks or their selection changed. */
	default void J0(a_2 t, z0 trackGroups, l selections) {}
	default void i0(a_2 t, com.google.android.exoplayer2.x2.z videoSize) {}
	/** Load canceled. */
	default void I0(a_2 t, z loadEvent, c0 mediaLoadData) {}
	@Deprecated
	default void u(a_2 t, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
	default void E0(a_2 t, i1 mediaMetadata) {}
	default void P0(a_2 t, x0 error) {}
	default void T(a_2 t, int state) {}
	@Deprecated
	default void V(a_2 t) {}
	default void a0(a_2 t, Format format, com.google.android.exoplayer2.l2.g reuse) {}
	default void e0(a_2 t, List<com.google.android.exoplayer2.q2.a_2> metadataList) {}
	/** Position discontinuity; reason 1 is a seek. */
	default void J(a_2 t, r1.f oldPosition, r1.f newPosition, int reason) {}
	@Deprecated
	default void w0(a_2 t, Format format) {}
	default void z0(a_2 t, q1 playbackParameters) {}

	/** When an event happened. */
	final class a_2 {
		/** SystemClock.elapsedRealtime() of the event. */
		public final long a;
		public final g2 b;
		/** Window index of the event. */
		public final int c_4;
		/** Event position in that window, ms. */
		public final long e;
		/** The player's position at the event, ms. */
		public final long i;
		/** Buffered duration at the event, ms. */
		public final long j;

		/**
		 * The library's event time also holds the media period id and the current timeline, window
		 * and period apart from the event's own; this one has none of those.
		 */
		public a_2(long realtimeMs, g2 timeline, int windowIndex, long eventPositionMs, long currentPositionMs,
				long totalBufferedDurationMs) {
			a = realtimeMs;
			b = timeline;
			c_4 = windowIndex;
			e = eventPositionMs;
			i = currentPositionMs;
			j = totalBufferedDurationMs;
		}
	}

	/** The events of one looper message. */
	final class b_2 {
	}
}
