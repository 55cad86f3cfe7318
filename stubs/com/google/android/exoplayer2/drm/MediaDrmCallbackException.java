// Stand-in for the media engine's DRM request failure (name kept as the callers use it).
package com.google.android.exoplayer2.drm;

import java.io.IOException;

public final class MediaDrmCallbackException extends IOException {
	/**
	 * Keeps only the cause, none of the library's request details.
	 */
	public MediaDrmCallbackException(Throwable cause) {
		super(cause);
	}
}
