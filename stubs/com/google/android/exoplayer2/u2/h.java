// Stand-in for the media engine's fixed track selection (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.u2;

import com.google.android.exoplayer2.s2.y0;

import java.util.Arrays;

/** Tracks of one group; a fixed selection plays the first. */
public class h implements k {
	protected final y0 group;
	protected final int[] tracks;

	public h(y0 group, int... tracks) {
		this.group = group;
		// Keeps the given order of the tracks, whereas the library's base selection sorts them by
		// decreasing bitrate, so n(index) and b() can differ from it.
		this.tracks = tracks.clone();
	}

	@Override
	public y0 c() {
		return group;
	}

	@Override
	public int n(int index) {
		return tracks[index];
	}

	/** Index in the group of the track playing now. */
	public int b() {
		return tracks[0];
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((h) o).group == group && Arrays.equals(((h) o).tracks, tracks);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(group) * 31 + Arrays.hashCode(tracks);
	}

	/** What to select: a group and track indices in it. */
	public static final class a_2 {
		public final y0 a;
		public final int[] b;

		public a_2(y0 group, int... tracks) {
			a = group;
			b = tracks.clone();
		}
	}
}
