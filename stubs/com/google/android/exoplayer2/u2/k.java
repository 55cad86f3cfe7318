// Stand-in for the media engine's track selection interface (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.u2;

import com.google.android.exoplayer2.s2.y0;

public interface k {
	/** The group selected from. */
	y0 c();

	/** Index in the group of the index-th selected track. */
	int n(int index);
}
