// Stand-in for the media engine's default bodies of the audio-listener callbacks (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.k2;

import com.google.android.exoplayer2.r1;

public final class r {
	public static void a(r1.e listener, boolean skipSilenceEnabled) {}

	public static void b(r1.e listener, float volume) {}
}
