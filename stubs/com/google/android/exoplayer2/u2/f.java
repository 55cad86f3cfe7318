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
import java.util.function.BiFunction;

/**
 * Selects per renderer: one video selection (adaptive when a group allows), the best audio track
 * by preferred language, and a text track only when it matches a preferred text language.
 * Disabled renderers get nothing; a selection override replaces the renderer's choice.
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

	/** Video first, then audio, then text. */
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
				}
			}
		}
		g bestText = null;
		for (int r = 0; r < count; r++) {
			if (mapped.e(r) == Renderer.TYPE_TEXT) {
				// Passes null for the audio language, whereas the library's selector passes the
				// language of the audio track chosen above.
				Pair<h.a_2, g> text = I(mapped.f(r), rendererFormatSupport[r], params, null);
				if (text != null && (bestText == null || text.second.compareTo(bestText) > 0)) {
					clearType(definitions, mapped, Renderer.TYPE_TEXT);
					definitions[r] = text.first;
					bestText = text.second;
				}
			}
		}
		// Renderers of any other type, such as metadata, get no definition here, whereas the
		// library's selector also picks a track for them.
		return definitions;
	}

	private static void clearType(h.a_2[] definitions, a_2 mapped, int type) {
		for (int r = 0; r < definitions.length; r++) {
			if (mapped.e(r) == type) {
				definitions[r] = null;
			}
		}
	}

	/** The selectable track of the greatest score (null: not eligible) and its score; the first on a tie; or null. */
	private static <S extends Score> Pair<h.a_2, S> best(z0 groups, int[][] formatSupport, d_2 params,
			BiFunction<Format, Integer, S> score) {
		Pair<h.a_2, S> best = null;
		for (int gi = 0; gi < groups.b; gi++) {
			y0 group = groups.c(gi);
			for (int t = 0; t < group.b; t++) {
				S s = params.isSelectable(formatSupport[gi][t]) ? score.apply(group.c(t), formatSupport[gi][t]) : null;
				if (s != null && (best == null || s.compareTo(best.second) > 0)) {
					best = Pair.create(new h.a_2(group, t), s);
				}
			}
		}
		return best;
	}

	/** The best audio track and its score, or null. */
	protected Pair<h.a_2, b_2> F(z0 groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, d_2 params,
			boolean enableAdaptiveTrackSelection) {
		// Both adaptation arguments are ignored and the result is always one track, whereas the
		// library's selector can return an adaptive audio definition when adaptation is allowed.
		return best(groups, formatSupport, params, (format, support) -> new b_2(format, params, support));
	}

	/** The best eligible text track and its score, or null. */
	protected Pair<h.a_2, g> I(z0 groups, int[][] formatSupport, d_2 params, String selectedAudioLanguage) {
		return best(groups, formatSupport, params, (format, support) -> {
			g score = new g(format, params, support, selectedAudioLanguage);
			return score.eligible ? score : null;
		});
	}

	/**
	 * The first group with two or more handled tracks that can adapt (all of them), else the
	 * handled track of the highest bitrate; null when no track can play.
	 */
	protected h.a_2 J(z0 groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, d_2 params,
			boolean enableAdaptiveTrackSelection) {
		// The mixed-MIME argument is ignored and no video size, frame-rate or bitrate limits from
		// the parameters apply here, whereas the library's selector checks such limits before
		// adapting or picking a fixed track.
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
		Pair<h.a_2, Score> best = best(groups, formatSupport, params, (format, support) -> new Score(support & 7, format.bitrate));
		return best == null ? null : best.first;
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

	/** Rank of a language: its index in the preferences, after all of them when absent. */
	private static int rank(String language, String[] preferred) {
		int index = languageIndex(language, preferred);
		return index < 0 ? Integer.MAX_VALUE : index;
	}

	/** How good a track is: greater (element by element) is better. */
	static class Score implements Comparable<Score> {
		private final int[] key;

		Score(int... key) {
			this.key = key;
		}

		@Override
		public int compareTo(Score o) {
			return Arrays.compare(key, o.key);
		}
	}

	/** How good an audio track is. */
	public static final class b_2 extends Score {
		public b_2(Format format, d_2 params, int formatSupport) {
			super((formatSupport & 7) == 4 ? 1 : 0, -rank(format.language, params.values.audioLanguages),
					-rank(format.language, params.values.auxLanguages), format.channelCount, format.sampleRate, format.bitrate);
		}
	}

	/**
	 * How good a text track is. Eligible when its language is a preferred text language; formats carry
	 * no default or forced flag, so the selected audio language plays no part.
	 */
	public static final class g extends Score {
		final boolean eligible;

		public g(Format format, d_2 params, int formatSupport, String selectedAudioLanguage) {
			super((formatSupport & 7) == 4 ? 1 : 0, -rank(format.language, params.values.textLanguages),
					-rank(format.language, params.values.auxLanguages));
			eligible = languageIndex(format.language, params.values.textLanguages) >= 0;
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
		private final e values;

		d_2(e builder) {
			values = new e(builder);
		}

		/** A builder starting from these parameters. */
		public e i() {
			return new e(values);
		}

		/** Whether a renderer is disabled. */
		public boolean k(int rendererIndex) {
			return values.disabledRenderers.contains(rendererIndex);
		}

		/** The override of a renderer for these groups, or null. */
		public f_2 l(int rendererIndex, z0 groups) {
			Map<z0, f_2> m = values.overrides.get(rendererIndex);
			return m == null ? null : m.get(groups);
		}

		boolean isSelectable(int formatSupport) {
			int level = formatSupport & 7;
			return level == 4 || (level == 3 && values.exceedRendererCapabilities);
		}
	}

	/** Builds parameters. */
	public static final class e {
		private String[] audioLanguages = new String[0];
		private String[] textLanguages = new String[0];
		private String[] auxLanguages = new String[0];
		/**
		 * Starts false here, whereas the library's parameters allow exceeding renderer
		 * capabilities by default.
		 */
		private boolean exceedRendererCapabilities;
		private final Set<Integer> disabledRenderers = new HashSet<>();
		private final Map<Integer, Map<z0, f_2>> overrides = new HashMap<>();

		e() {}

		/** A copy of other. */
		private e(e other) {
			audioLanguages = other.audioLanguages;
			textLanguages = other.textLanguages;
			auxLanguages = other.auxLanguages;
			exceedRendererCapabilities = other.exceedRendererCapabilities;
			disabledRenderers.addAll(other.disabledRenderers);
			other.overrides.forEach((renderer, groups) -> overrides.put(renderer, new HashMap<>(groups)));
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
