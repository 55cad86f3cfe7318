// Stand-in for the media engine's decoder counters (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.l2;

public final class d_2 {
	/** Output buffers rendered. */
	public int e;
	/** Output buffers dropped. */
	public int g;
}
