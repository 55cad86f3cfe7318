// Stand-in for the media engine's track selection array (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.u2;

import java.util.Arrays;

/** One selection (or null) per renderer. */
public final class l {
	private final k[] selections;

	public l(k... selections) {
		this.selections = selections.clone();
	}

	/** The selection of a renderer, or null. */
	public k a(int rendererIndex) {
		return selections[rendererIndex];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof l && Arrays.equals(selections, ((l) o).selections);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(selections);
	}
}
