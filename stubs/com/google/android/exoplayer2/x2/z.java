// Stand-in for the media engine's video size (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.x2;

public final class z {
	public final int a;
	public final int b;
	public final int c;
	public final float d;

	public z(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		a = width;
		b = height;
		c = unappliedRotationDegrees;
		d = pixelWidthHeightRatio;
	}
}
