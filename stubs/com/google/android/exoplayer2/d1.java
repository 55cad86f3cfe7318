// Stand-in for the media engine's timeout error (obfuscated name kept as the callers use it). The stand-in player
// never times out, so none is made.
package com.google.android.exoplayer2;

public final class d1 extends RuntimeException {
	/** What timed out: 1 is the player release. */
	public int b;
}
