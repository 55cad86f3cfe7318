// Stand-in for the media engine's decoder description (name kept as the callers use it).
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;

public final class MediaCodecInfo {
	/** The codec's name as the platform gives it, e.g. "OMX.google.h264.decoder". */
	public final String name;
	/** The platform's capabilities of the codec for the MIME type, or null. */
	public final CodecCapabilities capabilities;

	public MediaCodecInfo(String name, CodecCapabilities capabilities) {
		this.name = name;
		this.capabilities = capabilities;
	}
}
