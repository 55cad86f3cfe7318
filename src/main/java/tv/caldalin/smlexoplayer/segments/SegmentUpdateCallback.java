/*
 * Rebuilds the list from the timeline's periods on every update and tells the listener where it
 * first changed, doing nothing when nothing differs.
 */
package tv.caldalin.smlexoplayer.segments;

import com.google.android.exoplayer2.g2;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment list that rebuilds itself from each timeline and reports the first segment that
 * changed.
 */
public final class SegmentUpdateCallback extends SegmentList {

	public interface Listener {
		void onSegmentsUpdated(int firstChangedIndex);
	}

	private final Listener listener;
	private final g2.b_2 period = new g2.b_2();

	public SegmentUpdateCallback(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void update(g2 timeline, Object manifest) {
		List<Segment> updated = new ArrayList<>();
		for (int periodIndex = 0; periodIndex < timeline.i(); periodIndex++) {
			timeline.g(periodIndex, period, false);
			updated.add(new Segment(period.c, period.k(), period.g()));
		}

		int first = 0;
		// Finds the first index where the lists differ. Example: old [A,B,C] and new [A,B,D,E]
		// give 2; new [A] gives 1 because the list shrank.
		while (first < updated.size() && first < segments.size() && updated.get(first).equals(segments.get(first))) {
			first++;
		}
		// No callback when both lists match in length and content.
		if (first < updated.size() || first < segments.size()) {
			segments = updated;
			listener.onSegmentsUpdated(first);
		}
	}
}
