// Stand-in for the media engine's default bodies of the device-listener callbacks (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.m2;

import com.google.android.exoplayer2.r1;

public final class c_2 {
	public static void a(r1.e listener, b_2 deviceInfo) {}

	public static void b(r1.e listener, int volume, boolean muted) {}
}
