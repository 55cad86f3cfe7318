// Stand-in for the media engine's assertions (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.w2;

public final class g {
	/** Throws IllegalStateException when the expression is false. */
	public static void g(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}
}
