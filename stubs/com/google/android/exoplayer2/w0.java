// Stand-in for the media engine's default renderers factory (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

import android.content.Context;

/** Says which renderers the player has: video, audio, text and metadata by default. */
public class w0 {
	protected final Context context;
	private boolean tunneling;

	public w0(Context context) {
		this.context = context;
	}

	/** Enables tunneled video playback. */
	public w0 i(boolean enableTunneling) {
		tunneling = enableTunneling;
		return this;
	}

	public boolean isTunneling() {
		return tunneling;
	}

	/** The renderers, in renderer index order. */
	public Renderer[] createRenderers() {
		return new Renderer[] {new Renderer(Renderer.TYPE_VIDEO), new Renderer(Renderer.TYPE_AUDIO),
				new Renderer(Renderer.TYPE_TEXT), new Renderer(Renderer.TYPE_METADATA)};
	}
}
