/*
 * Builds the engine's default renderers through the superclass and swaps every audio one for a
 * local renderer whose format check can widen support. The Config given at construction stays
 * fixed, and that renderer reads it on each supportsFormat call to decide whether digital audio is
 * on and which MIME types count.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.w0;

import java.util.Arrays;
import java.util.List;

/**
 * The player's renderers. Its audio renderer also takes compressed audio it has no decoder for
 * when the digital output may carry it undecoded (passthrough): the preferred audio MIME types,
 * or the common surround formats when none are given.
 */
final class SmlRenderersFactory extends w0 {

	private static final List<String> PASSTHROUGH_MIME_TYPES = Arrays.asList(
			"audio/ac3", "audio/eac3", "audio/eac3-joc", "audio/vnd.dts", "audio/vnd.dts.hd", "audio/true-hd");

	static final class Config {
		final boolean digitalAudioEnabled;
		final List<String> passthroughMimeTypes;

		Config(boolean digitalAudioEnabled, List<String> preferredAudioMimeTypes) {
			this.digitalAudioEnabled = digitalAudioEnabled;
			// A null list means none were preferred, so the built-in surround list applies; an
			// empty list is kept as given and then matches nothing.
			this.passthroughMimeTypes = preferredAudioMimeTypes != null ? preferredAudioMimeTypes : PASSTHROUGH_MIME_TYPES;
		}
	}

	private final Config config;

	SmlRenderersFactory(Context context, Config config) {
		super(context);
		this.config = config;
	}

	@Override
	public Renderer[] createRenderers() {
		Renderer[] renderers = super.createRenderers();
		for (int i = 0; i < renderers.length; i++) {
			if (renderers[i].trackType == Renderer.TYPE_AUDIO) {
				renderers[i] = new AudioRenderer();
			}
		}
		return renderers;
	}

	private final class AudioRenderer extends Renderer {
		AudioRenderer() {
			super(TYPE_AUDIO);
		}

		@Override
		public int supportsFormat(Format format) {
			int support = super.supportsFormat(format);
			// Only a base result whose low three bits are neither 4 nor 0 can be raised, and only
			// with digital audio on and a listed MIME type; every other format keeps the base
			// result unchanged.
			if ((support & 7) != 4 && (support & 7) != 0 && config.digitalAudioEnabled &&
					config.passthroughMimeTypes.contains(format.sampleMimeType)) {
				return 4 | 0x08;
			}
			return support;
		}
	}
}
