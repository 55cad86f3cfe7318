// Stand-in for the media engine's default bodies of the player-listener callbacks (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

public final class s1 {
	public static void a(r1.e listener, r1.b_2 availableCommands) {}

	public static void d(r1.e listener, boolean isLoading) {}

	public static void f(r1.e listener, i1 mediaMetadata) {}

	public static void j(r1.e listener, boolean playWhenReady, int state) {}

	public static void k(r1.e listener, int reason) {}

	public static void n(r1.e listener) {}

	public static void q(r1.e listener, g2 timeline, Object manifest, int reason) {}
}
