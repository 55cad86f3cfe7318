// Stand-in for the media engine's decoder queries over android.media.MediaCodecList (name kept as the callers use it).
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
	/** The device's decoders of the MIME type, in the platform's order; secure/tunneling ones when asked. */
	public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
			throws DecoderQueryException {
		List<MediaCodecInfo> result = new ArrayList<>();
		if (mimeType == null) {
			return result;
		}
		try {
			// Queries the platform on every call, whereas the library's MediaCodecUtil caches the
			// decoder list for each combination of MIME type, secure and tunneling.
			for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
				if (info.isEncoder()) {
					continue;
				}
				for (String type : info.getSupportedTypes()) {
					if (!type.equalsIgnoreCase(mimeType)) {
						continue;
					}
					CodecCapabilities caps = info.getCapabilitiesForType(type);
					if ((!secure || caps.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback))
							&& (!tunneling || caps.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback))) {
						result.add(new MediaCodecInfo(info.getName(), caps));
					}
				}
			}
		} catch (RuntimeException e) {
			throw new DecoderQueryException(e);
		}
		return result;
	}

	public static final class DecoderQueryException extends Exception {
		public DecoderQueryException(Throwable cause) {
			super("Failed to query underlying media codecs", cause);
		}
	}
}
