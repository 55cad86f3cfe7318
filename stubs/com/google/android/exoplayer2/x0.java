// Stand-in for the media engine's playback error (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class x0 extends Exception {
	public static final int TYPE_SOURCE = 0;
	public static final int TYPE_RENDERER = 1;

	/** Error type: 0 source, 1 renderer (DRM included). */
	public final int b;

	private x0(int type, Throwable cause, String what) {
		super(what + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
		b = type;
	}

	/** A source error carrying the IOException that failed the load. */
	public static x0 d(IOException cause) {
		return new x0(TYPE_SOURCE, cause, "Source error");
	}

	/** A renderer error (the DRM session counts as a renderer part). */
	public static x0 c(Exception cause) {
		return new x0(TYPE_RENDERER, cause, "Renderer error");
	}

	/** The source exception; only valid for type 0. */
	public IOException g() {
		if (b != TYPE_SOURCE) {
			throw new IllegalStateException("not a source error");
		}
		return (IOException) getCause();
	}
}
