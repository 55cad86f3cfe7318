// Stand-in for the media engine's DRM session requests (name kept as the callers use it).
package com.google.android.exoplayer2.drm;

public interface ExoMediaDrm {
	/** A licence (key) request. */
	final class KeyRequest {
		private final byte[] data;
		private final String licenseServerUrl;

		public KeyRequest(byte[] data, String licenseServerUrl) {
			this.data = data;
			this.licenseServerUrl = licenseServerUrl;
		}

		public byte[] getData() {
			return data;
		}

		/** Empty when the callback's own URL is to be used. */
		public String getLicenseServerUrl() {
			return licenseServerUrl;
		}
	}

	/** A device provisioning request. */
	final class ProvisionRequest {
		private final byte[] data;
		private final String defaultUrl;

		public ProvisionRequest(byte[] data, String defaultUrl) {
			this.data = data;
			this.defaultUrl = defaultUrl;
		}

		public byte[] getData() {
			return data;
		}

		public String getDefaultUrl() {
			return defaultUrl;
		}
	}
}
