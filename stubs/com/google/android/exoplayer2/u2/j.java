// Stand-in for the media engine's mapping track selector (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.u2;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.s2.y0;
import com.google.android.exoplayer2.s2.z0;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each track group to the renderer that supports its tracks best (the first on a tie; none when
 * no renderer supports any track), then lets the subclass select per renderer.
 */
public abstract class j extends n {
	private a_2 current;

	/** The mapping of the last selection, or null. */
	public final a_2 g() {
		return current;
	}

	@Override
	public final l selectTracks(Renderer[] renderers, z0 trackGroups) {
		int rendererCount = renderers.length;
		List<List<y0>> groups = new ArrayList<>();
		List<List<int[]>> support = new ArrayList<>();
		for (int r = 0; r < rendererCount; r++) {
			groups.add(new ArrayList<>());
			support.add(new ArrayList<>());
		}
		for (int gi = 0; gi < trackGroups.b; gi++) {
			y0 group = trackGroups.c(gi);
			int bestRenderer = -1, bestLevel = 0;
			int[][] perRenderer = new int[rendererCount][group.b];
			for (int r = 0; r < rendererCount; r++) {
				for (int t = 0; t < group.b; t++) {
					perRenderer[r][t] = renderers[r].supportsFormat(group.c(t));
					if ((perRenderer[r][t] & 7) > bestLevel) {
						bestLevel = perRenderer[r][t] & 7;
						bestRenderer = r;
					}
				}
			}
			// A group no renderer supports is dropped here, while ExoPlayer's mapping keeps such
			// groups as unmapped track groups.
			if (bestRenderer != -1) {
				groups.get(bestRenderer).add(group);
				support.get(bestRenderer).add(perRenderer[bestRenderer]);
			}
		}
		int[] types = new int[rendererCount];
		z0[] rendererGroups = new z0[rendererCount];
		int[][][] formatSupport = new int[rendererCount][][];
		int[] mixedSupport = new int[rendererCount];
		for (int r = 0; r < rendererCount; r++) {
			types[r] = renderers[r].trackType;
			rendererGroups[r] = new z0(groups.get(r).toArray(new y0[0]));
			formatSupport[r] = support.get(r).toArray(new int[0][]);
			// Mixed MIME type adaptation support is fixed by track type here, while ExoPlayer asks
			// each renderer for it.
			mixedSupport[r] = renderers[r].trackType == Renderer.TYPE_VIDEO ? 0x10 : 0x08;
		}
		a_2 mapped = new a_2(types, rendererGroups, formatSupport);
		k[] selections = selectAll(mapped, formatSupport, mixedSupport);
		current = mapped;
		return new l(selections);
	}

	/** One selection (or null) per renderer of the mapping. */
	protected abstract k[] selectAll(a_2 mapped, int[][][] rendererFormatSupport, int[] rendererMixedMimeTypeAdaptationSupport);

	/** Which groups each renderer got and how well it supports their tracks. */
	public static final class a_2 {
		private final int[] rendererTypes;
		private final z0[] rendererGroups;
		private final int[][][] formatSupport;

		a_2(int[] rendererTypes, z0[] rendererGroups, int[][][] formatSupport) {
			this.rendererTypes = rendererTypes;
			this.rendererGroups = rendererGroups;
			this.formatSupport = formatSupport;
		}

		/** Renderer count. */
		public int c() {
			return rendererTypes.length;
		}

		/** Track type of a renderer. */
		public int e(int rendererIndex) {
			return rendererTypes[rendererIndex];
		}

		/** Groups mapped to a renderer. */
		public z0 f(int rendererIndex) {
			return rendererGroups[rendererIndex];
		}

		/** Support level (4 handled, 3 exceeds capabilities, lower unsupported) of a track. */
		public int g(int rendererIndex, int groupIndex, int trackIndex) {
			return formatSupport[rendererIndex][groupIndex][trackIndex] & 7;
		}

		/**
		 * Adaptive support of a group: 0 unless two or more tracks are handled (or exceed
		 * capabilities, when included); else the weakest of their 0x10/0x08 bits.
		 */
		public int a(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
			int count = 0, adaptive = 0x18;
			for (int s : formatSupport[rendererIndex][groupIndex]) {
				int level = s & 7;
				if (level == 4 || (includeCapabilitiesExceededTracks && level == 3)) {
					count++;
					adaptive = Math.min(adaptive, s & 0x18);
				}
			}
			return count < 2 ? 0 : adaptive;
		}

		/** For a track type: 0 no tracks, 1 none supported, 2 exceeding capabilities, 3 playable. */
		public int h(int trackType) {
			int best = 0;
			for (int r = 0; r < rendererTypes.length; r++) {
				if (rendererTypes[r] != trackType) {
					continue;
				}
				for (int[] group : formatSupport[r]) {
					for (int s : group) {
						best = Math.max(best, (s & 7) == 4 ? 3 : (s & 7) == 3 ? 2 : 1);
					}
				}
			}
			return best;
		}
	}
}
