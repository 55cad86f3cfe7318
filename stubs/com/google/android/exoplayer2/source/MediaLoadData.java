// Stand-in for the media engine's load data (name kept as the callers use it; s2.c0 is the same class under its short name).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public class MediaLoadData {
	/** 1 media, 2 media initialization, 3 DRM, 4 manifest, ... */
	public final int dataType;
	/** Track type: 0 default (the whole stream), 1 audio, 2 video, 3 text. */
	public final int b;
	/** Format of the loaded track, or null. */
	public final Format c;
	public final long mediaStartTimeMs;
	public final long mediaEndTimeMs;

	public MediaLoadData(int dataType, int trackType, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs) {
		this.dataType = dataType;
		b = trackType;
		c = trackFormat;
		this.mediaStartTimeMs = mediaStartTimeMs;
		this.mediaEndTimeMs = mediaEndTimeMs;
	}
}
