// Stand-in for the media engine's default track selector (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.u2;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.s2.y0;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.w2.p0;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Selects per renderer: one video selection (adaptive when a group allows), the best audio track
 * by preferred language, and a text track only when it matches a preferred text language or is a
 * default track (or forced in the audio's language). Disabled renderers get nothing; a selection
 * override replaces the renderer's choice.
 */
public class f extends j {
	private final com.google.android.exoplayer2.u2.d_2.b_2 adaptiveFactory;
	private d_2 parameters = new d_2(new e());

	public f(Context context, com.google.android.exoplayer2.u2.d_2.b_2 adaptiveTrackSelectionFactory) {
		this.adaptiveFactory = adaptiveTrackSelectionFactory;
	}

	/** The current parameters. */
	public d_2 t() {
		return parameters;
	}

	/** A builder starting from the current parameters. */
	public e m() {
		return parameters.i();
	}

	/** Sets the parameters and makes the player select again. */
	public void L(e builder) {
		parameters = builder.a();
		invalidate();
	}

	@Override
	protected final k[] selectAll(a_2 mapped, int[][][] rendererFormatSupport, int[] rendererMixedMimeTypeAdaptationSupport) {
		d_2 params = parameters;
		h.a_2[] definitions = E(mapped, rendererFormatSupport, rendererMixedMimeTypeAdaptationSupport, params);
		k[] selections = new k[mapped.c()];
		for (int r = 0; r < selections.length; r++) {
			if (params.k(r)) {
				continue;
			}
			z0 groups = mapped.f(r);
			f_2 override = params.l(r, groups);
			h.a_2 definition = override == null || override.b >= groups.b ? definitions[r]
					: new h.a_2(groups.c(override.b), override.c);
			if (definition == null || definition.b.length == 0) {
				continue;
			}
			selections[r] = definition.b.length > 1 ? adaptiveFactory.a(definition, getBandwidthMeter())
					: new h(definition.a, definition.b[0]);
		}
		return selections;
	}

	/** Video first, then audio (whose language steers text), then text. */
	protected h.a_2[] E(a_2 mapped, int[][][] rendererFormatSupport, int[] rendererMixedMimeTypeAdaptationSupport, d_2 params) {
		int count = mapped.c();
		h.a_2[] definitions = new h.a_2[count];
		for (int r = 0; r < count; r++) {
			if (mapped.e(r) == Renderer.TYPE_VIDEO) {
				definitions[r] = J(mapped.f(r), rendererFormatSupport[r], rendererMixedMimeTypeAdaptationSupport[r], params, true);
				if (definitions[r] != null) {
					break;
				}
			}
		}
		String audioLanguage = null;
		b_2 bestAudio = null;
		// Audio may adapt only when no video track was mapped (one adaptive selection at a time).
		boolean adaptiveAudio = mapped.h(Renderer.TYPE_VIDEO) == 0;
		for (int r = 0; r < count; r++) {
			if (mapped.e(r) == Renderer.TYPE_AUDIO) {
				Pair<h.a_2, b_2> audio = F(mapped.f(r), rendererFormatSupport[r], rendererMixedMimeTypeAdaptationSupport[r], params, adaptiveAudio);
				if (audio != null && (bestAudio == null || audio.second.compareTo(bestAudio) > 0)) {
					clearType(definitions, mapped, Renderer.TYPE_AUDIO);
					definitions[r] = audio.first;
					bestAudio = audio.second;
					audioLanguage = audio.first.a.c(audio.first.b[0]).language;
				}
			}
		}
		g bestText = null;
		for (int r = 0; r < count; r++) {
			if (mapped.e(r) == Renderer.TYPE_TEXT) {
				Pair<h.a_2, g> text = I(mapped.f(r), rendererFormatSupport[r], params, audioLanguage);
				if (text != null && (bestText == null || text.second.compareTo(bestText) > 0)) {
					clearType(definitions, mapped, Renderer.TYPE_TEXT);
					definitions[r] = text.first;
					bestText = text.second;
				}
			}
		}
		return definitions;
	}

	private static void clearType(h.a_2[] definitions, a_2 mapped, int type) {
		for (int r = 0; r < definitions.length; r++) {
			if (mapped.e(r) == type) {
				definitions[r] = null;
			}
		}
	}

	/** The best audio track and its score, or null. */
	protected Pair<h.a_2, b_2> F(z0 groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, d_2 params,
			boolean enableAdaptiveTrackSelection) {
		Pair<h.a_2, b_2> best = null;
		for (int gi = 0; gi < groups.b; gi++) {
			y0 group = groups.c(gi);
			for (int t = 0; t < group.b; t++) {
				if (params.isSelectable(formatSupport[gi][t])) {
					b_2 score = new b_2(group.c(t), params, formatSupport[gi][t]);
					if (best == null || score.compareTo(best.second) > 0) {
						best = Pair.create(new h.a_2(group, t), score);
					}
				}
			}
		}
		return best;
	}

	/** The best eligible text track and its score, or null. */
	protected Pair<h.a_2, g> I(z0 groups, int[][] formatSupport, d_2 params, String selectedAudioLanguage) {
		Pair<h.a_2, g> best = null;
		for (int gi = 0; gi < groups.b; gi++) {
			y0 group = groups.c(gi);
			for (int t = 0; t < group.b; t++) {
				if (params.isSelectable(formatSupport[gi][t])) {
					g score = new g(group.c(t), params, formatSupport[gi][t], selectedAudioLanguage);
					if (score.eligible && (best == null || score.compareTo(best.second) > 0)) {
						best = Pair.create(new h.a_2(group, t), score);
					}
				}
			}
		}
		return best;
	}

	/**
	 * The first group with two or more handled tracks that can adapt (all of them), else the
	 * handled track of the highest bitrate; null when no track can play.
	 */
	protected h.a_2 J(z0 groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, d_2 params,
			boolean enableAdaptiveTrackSelection) {
		for (int gi = 0; enableAdaptiveTrackSelection && gi < groups.b; gi++) {
			int[] tracks = new int[groups.c(gi).b];
			int n = 0;
			for (int t = 0; t < tracks.length; t++) {
				if ((formatSupport[gi][t] & 7) == 4 && (formatSupport[gi][t] & 0x18) != 0) {
					tracks[n++] = t;
				}
			}
			if (n > 1) {
				return new h.a_2(groups.c(gi), Arrays.copyOf(tracks, n));
			}
		}
		h.a_2 best = null;
		int bestLevel = 0, bestBitrate = 0;
		for (int gi = 0; gi < groups.b; gi++) {
			y0 group = groups.c(gi);
			for (int t = 0; t < group.b; t++) {
				int level = formatSupport[gi][t] & 7;
				int bitrate = group.c(t).bitrate;
				if (params.isSelectable(formatSupport[gi][t])
						&& (best == null || level > bestLevel || (level == bestLevel && bitrate > bestBitrate))) {
					best = new h.a_2(group, t);
					bestLevel = level;
					bestBitrate = bitrate;
				}
			}
		}
		return best;
	}

	/** Index of the first preferred language the language matches (also by main subtag), else -1. */
	static int languageIndex(String language, String[] preferred) {
		String normalized = p0.y0(language);
		if (normalized == null) {
			return -1;
		}
		String main = normalized.split("-", 2)[0];
		for (int k = 0; k < preferred.length; k++) {
			String p = p0.y0(preferred[k]);
			if (p != null && (p.equals(normalized) || p.split("-", 2)[0].equals(main))) {
				return k;
			}
		}
		return -1;
	}

	private static int rank(int index) {
		return index < 0 ? Integer.MAX_VALUE : index;
	}

	/** How good an audio track is; greater is better. */
	public static final class b_2 implements Comparable<b_2> {
		private final int[] key;

		public b_2(Format format, d_2 params, int formatSupport) {
			key = new int[] {(formatSupport & 7) == 4 ? 1 : 0, -rank(languageIndex(format.language, params.audioLanguages)),
					-rank(languageIndex(format.language, params.auxLanguages)), format.selectionFlags & 1,
					format.channelCount, format.sampleRate, format.bitrate};
		}

		@Override
		public int compareTo(b_2 o) {
			return Arrays.compare(key, o.key);
		}
	}

	/**
	 * How good a text track is; greater is better. Eligible when its language is a preferred text
	 * language, it is a default track, or it is forced and in the selected audio's language.
	 */
	public static final class g implements Comparable<g> {
		final boolean eligible;
		private final int[] key;

		public g(Format format, d_2 params, int formatSupport, String selectedAudioLanguage) {
			int languageRank = rank(languageIndex(format.language, params.textLanguages));
			int isDefault = format.selectionFlags & 1;
			int forcedForAudio = (format.selectionFlags & 2) != 0 && selectedAudioLanguage != null
					&& languageIndex(format.language, new String[] {selectedAudioLanguage}) == 0 ? 1 : 0;
			eligible = languageRank != Integer.MAX_VALUE || isDefault == 1 || forcedForAudio == 1;
			key = new int[] {eligible ? 1 : 0, (formatSupport & 7) == 4 ? 1 : 0, -languageRank, isDefault, forcedForAudio,
					-rank(languageIndex(format.language, params.auxLanguages))};
		}

		@Override
		public int compareTo(g o) {
			return Arrays.compare(key, o.key);
		}
	}

	/** A renderer's selection forced by the user: a group index and track indices in it. */
	public static final class f_2 {
		public final int b;
		public final int[] c;
		/** Track count. */
		public final int d;

		public f_2(int groupIndex, int... tracks) {
			b = groupIndex;
			c = tracks.clone();
			d = tracks.length;
		}
	}

	/** Selection parameters (immutable). */
	public static final class d_2 {
		final String[] audioLanguages;
		final String[] textLanguages;
		final String[] auxLanguages;
		final boolean exceedRendererCapabilities;
		final Set<Integer> disabledRenderers;
		final Map<Integer, Map<z0, f_2>> overrides;

		d_2(e b) {
			audioLanguages = b.audioLanguages;
			textLanguages = b.textLanguages;
			auxLanguages = b.auxLanguages;
			exceedRendererCapabilities = b.exceedRendererCapabilities;
			disabledRenderers = new HashSet<>(b.disabledRenderers);
			overrides = copy(b.overrides);
		}

		/** A builder starting from these parameters. */
		public e i() {
			return new e(this);
		}

		/** Whether a renderer is disabled. */
		public boolean k(int rendererIndex) {
			return disabledRenderers.contains(rendererIndex);
		}

		/** The override of a renderer for these groups, or null. */
		public f_2 l(int rendererIndex, z0 groups) {
			Map<z0, f_2> m = overrides.get(rendererIndex);
			return m == null ? null : m.get(groups);
		}

		boolean isSelectable(int formatSupport) {
			int level = formatSupport & 7;
			return level == 4 || (level == 3 && exceedRendererCapabilities);
		}

		static Map<Integer, Map<z0, f_2>> copy(Map<Integer, Map<z0, f_2>> from) {
			Map<Integer, Map<z0, f_2>> to = new HashMap<>();
			for (Map.Entry<Integer, Map<z0, f_2>> entry : from.entrySet()) {
				to.put(entry.getKey(), new HashMap<>(entry.getValue()));
			}
			return to;
		}
	}

	/** Builds parameters. */
	public static final class e {
		private String[] audioLanguages = new String[0];
		private String[] textLanguages = new String[0];
		private String[] auxLanguages = new String[0];
		private boolean exceedRendererCapabilities;
		private final Set<Integer> disabledRenderers = new HashSet<>();
		private Map<Integer, Map<z0, f_2>> overrides = new HashMap<>();

		e() {}

		e(d_2 p) {
			audioLanguages = p.audioLanguages;
			textLanguages = p.textLanguages;
			auxLanguages = p.auxLanguages;
			exceedRendererCapabilities = p.exceedRendererCapabilities;
			disabledRenderers.addAll(p.disabledRenderers);
			overrides = d_2.copy(p.overrides);
		}

		/** Preferred audio languages, most preferred first. */
		public e k(String... languages) {
			audioLanguages = languages.clone();
			return this;
		}

		/** Preferred text languages, most preferred first. */
		public e n(String... languages) {
			textLanguages = languages.clone();
			return this;
		}

		/** Further languages, ranked after the audio and text preferences. */
		public e l(String... languages) {
			auxLanguages = languages.clone();
			return this;
		}

		/** Whether a track exceeding the renderer's capabilities may be selected when needed. */
		public e i(boolean exceedRendererCapabilitiesIfNecessary) {
			exceedRendererCapabilities = exceedRendererCapabilitiesIfNecessary;
			return this;
		}

		public e o(int rendererIndex, boolean disabled) {
			if (disabled) {
				disabledRenderers.add(rendererIndex);
			} else {
				disabledRenderers.remove(rendererIndex);
			}
			return this;
		}

		/** Clears the renderer's overrides. */
		public e g(int rendererIndex) {
			overrides.remove(rendererIndex);
			return this;
		}

		public e p(int rendererIndex, z0 groups, f_2 override) {
			overrides.computeIfAbsent(rendererIndex, key -> new HashMap<>()).put(groups, override);
			return this;
		}

		public d_2 a() {
			return new d_2(this);
		}
	}
}
