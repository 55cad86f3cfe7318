// Stand-in for the media engine's track selector base (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.u2;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.s2.z0;

public abstract class n {
	/** Told when the selection must be made again (parameters changed). */
	public interface InvalidationListener {
		void onTrackSelectionsInvalidated();
	}

	private InvalidationListener listener;
	private com.google.android.exoplayer2.v2.h bandwidthMeter;

	/** Called by the player that uses this selector. */
	public final void init(InvalidationListener listener, com.google.android.exoplayer2.v2.h bandwidthMeter) {
		this.listener = listener;
		this.bandwidthMeter = bandwidthMeter;
	}

	protected final void invalidate() {
		if (listener != null) {
			listener.onTrackSelectionsInvalidated();
		}
	}

	protected final com.google.android.exoplayer2.v2.h getBandwidthMeter() {
		return bandwidthMeter;
	}

	/** One selection (or null) per renderer for the groups. */
	public abstract l selectTracks(Renderer[] renderers, z0 trackGroups);
}
