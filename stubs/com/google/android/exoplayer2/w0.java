// Stand-in for the media engine's default renderers factory (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

import android.content.Context;

/** Says which renderers the player has: video, audio, text and metadata by default. */
public class w0 {
	public w0(Context context) {}

	/** Tunneled video playback: nothing is decoded here, so it changes nothing. */
	public w0 i(boolean enableTunneling) {
		return this;
	}

	/** The renderers, in renderer index order. */
	public Renderer[] createRenderers() {
		// There is no camera-motion renderer here, unlike in ExoPlayer's default factory.
		return new Renderer[] {new Renderer(Renderer.TYPE_VIDEO), new Renderer(Renderer.TYPE_AUDIO),
				new Renderer(Renderer.TYPE_TEXT), new Renderer(Renderer.TYPE_METADATA)};
	}
}
