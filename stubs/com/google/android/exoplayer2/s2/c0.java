// Stand-in for the media engine's load data under the short name the engine's listeners use (source.MediaLoadData).
package com.google.android.exoplayer2.s2;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaLoadData;

public final class c0 extends MediaLoadData {
	public c0(int dataType, int trackType, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs) {
		super(dataType, trackType, trackFormat, mediaStartTimeMs, mediaEndTimeMs);
	}
}
