// Stand-in for the media engine's allocation (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

/** A slice of a byte array handed out by the allocator. */
public final class d_2 {
	public final byte[] a;
	public final int b;

	public d_2(byte[] data, int offset) {
		a = data;
		b = offset;
	}
}
