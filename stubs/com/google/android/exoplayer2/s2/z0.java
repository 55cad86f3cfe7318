// Stand-in for the media engine's track group array (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.s2;

import java.util.Arrays;

/** Equal when it holds the same group instances in the same order. */
public final class z0 {
	public static final z0 EMPTY = new z0();

	/** Number of groups. */
	public final int b;
	private final y0[] groups;

	public z0(y0... groups) {
		this.groups = groups.clone();
		b = groups.length;
	}

	public y0 c(int index) {
		return groups[index];
	}

	/** Index of the group instance, or -1. */
	public int e(y0 group) {
		for (int i = 0; i < b; i++) {
			if (groups[i] == group) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof z0 && Arrays.equals(groups, ((z0) o).groups);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(groups);
	}
}
