// Stand-in for the media engine's default bodies of the video-listener callbacks (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.x2;

import com.google.android.exoplayer2.r1;

public final class v {
	public static void b(r1.e listener, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
}
