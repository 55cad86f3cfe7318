// Stand-in for the media engine's renderer (readable name): a track type and which formats it can play.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

/**
 * Format support values: low 3 bits 4 handled, 3 exceeds capabilities, 1 unsupported subtype, 0
 * unsupported type; 0x10 seamless adaptive, 0x08 non-seamless adaptive.
 */
public class Renderer {
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_METADATA = 4;

	public final int trackType;

	public Renderer(int trackType) {
		this.trackType = trackType;
	}

	/**
	 * Video and audio need a platform decoder; text and metadata are handled by the engine. A format
	 * with a caption channel but no MIME type is a closed-caption (text) track.
	 */
	public int supportsFormat(Format format) {
		int formatType = format.sampleMimeType == null && format.accessibilityChannel != Format.NO_VALUE
				? TYPE_TEXT : trackTypeOf(format.sampleMimeType);
		if (formatType != trackType) {
			return 0;
		}
		if (trackType == TYPE_TEXT || trackType == TYPE_METADATA) {
			return 4;
		}
		try {
			// Any decoder for the MIME type counts as handled here. The library's renderers also
			// weigh resolution, frame rate, channels and DRM, so they can give 3 or 2, and video
			// may add tunneling bits.
			if (!MediaCodecUtil.getDecoderInfos(format.sampleMimeType, false, false).isEmpty()) {
				return 4 | (trackType == TYPE_VIDEO ? 0x10 : 0x08);
			}
		} catch (MediaCodecUtil.DecoderQueryException e) {
			// counted as no decoder
		}
		return 1;
	}

	/** Track type of a sample MIME type, -1 when unknown. */
	public static int trackTypeOf(String mimeType) {
		if (mimeType == null) {
			return -1;
		}
		if (mimeType.startsWith("video/")) {
			return TYPE_VIDEO;
		}
		if (mimeType.startsWith("audio/")) {
			return TYPE_AUDIO;
		}
		if (mimeType.startsWith("text/")) {
			return TYPE_TEXT;
		}
		switch (mimeType) {
			case "application/cea-608":
			case "application/cea-708":
			case "application/x-subrip":
			case "application/ttml+xml":
			case "application/x-mp4-vtt":
			case "application/x-rawcc":
			case "application/vobsub":
			case "application/pgs":
			case "application/dvbsubs":
				return TYPE_TEXT;
			case "application/id3":
			case "application/x-emsg":
			case "application/x-scte35":
				return TYPE_METADATA;
			default:
				return -1;
		}
	}
}
