// Stand-in for the media engine's default bodies of the deprecated analytics callbacks (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.j2;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.l2.d_2;
import com.google.android.exoplayer2.r1;

/**
 * Holds static methods that each take a g1 listener and event arguments and do nothing with them.
 */
public final class f1 {
	public static void a(g1 l, g1.a_2 t, String decoderName, long initializationDurationMs) {}

	public static void b(g1 l, g1.a_2 t, Format format) {}

	public static void c(g1 l, g1.a_2 t, int sessionId, d_2 counters) {}

	public static void d(g1 l, g1.a_2 t, int reason, d_2 counters) {}

	public static void e(g1 l, g1.a_2 t, int sessionId, String decoderName, long initializationDurationMs) {}

	public static void f(g1 l, g1.a_2 t, int reason, Format format) {}

	public static void g(g1 l, g1.a_2 t) {}

	public static void h(g1 l, r1 player, g1.b_2 events) {}

	public static void i(g1 l, g1.a_2 t, boolean skipSilence) {}

	public static void j(g1 l, g1.a_2 t, i1 mediaMetadata) {}

	public static void k(g1 l, g1.a_2 t, boolean playWhenReady, int state) {}

	public static void l(g1 l, g1.a_2 t, int k) {}

	public static void m(g1 l, g1.a_2 t, int reason) {}

	public static void n(g1 l, g1.a_2 t) {}

	public static void o(g1 l, g1.a_2 t, boolean enabled) {}

	public static void p(g1 l, g1.a_2 t, String decoderName, long initializationDurationMs) {}

	public static void q(g1 l, g1.a_2 t, Format format) {}

	public static void r(g1 l, g1.a_2 t, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
}
