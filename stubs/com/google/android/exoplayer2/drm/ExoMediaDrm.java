// Stand-in for the media engine's DRM session requests (name kept as the callers use it).
package com.google.android.exoplayer2.drm;

public interface ExoMediaDrm {
	/** A licence (key) request, sent to the callback's licence URL. */
	final class KeyRequest {
		private final byte[] data;

		/**
		 * Keeps only the data; the library's key request also has a licence server URL.
		 */
		public KeyRequest(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return data;
		}
	}

	/** A device provisioning request (the stand-in player never provisions, so it makes none). */
	interface ProvisionRequest {
		byte[] getData();

		String getDefaultUrl();
	}
}
