// Stand-in for the media engine's track group (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.s2;

import com.google.android.exoplayer2.Format;

/** Tracks of one kind that a selection can switch between. Compared by identity. */
public final class y0 {
	/** Number of tracks. */
	public final int b;
	private final Format[] formats;

	/**
	 * Equality stays by identity here, whereas the library's track group equals another group that
	 * holds equal formats.
	 */
	public y0(Format... formats) {
		this.formats = formats.clone();
		b = formats.length;
	}

	public Format c(int index) {
		return formats[index];
	}
}
