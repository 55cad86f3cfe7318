/*
 * Base segment list that keeps an ordered list of segments and offers size and indexed access,
 * while update does nothing here so that subclasses fill the list. Segment is an immutable value
 * compared by all three of its fields.
 */
package tv.caldalin.smlexoplayer.segments;

import com.google.android.exoplayer2.g2;

import java.util.ArrayList;
import java.util.List;

/**
 * The segments (periods) of the current timeline, each placed in its window. EMPTY never changes.
 */
public class SegmentList {

	/**
	 * Shared instance; since update is empty in this class, its list stays empty.
	 */
	public static final SegmentList EMPTY = new SegmentList();

	public static final class Segment {
		public final int windowIndex;
		/** Start of the segment in its window. */
		public final long positionMs;
		/** May be unset (Long.MIN_VALUE + 1). */
		public final long durationMs;

		public Segment(int windowIndex, long positionMs, long durationMs) {
			this.windowIndex = windowIndex;
			this.positionMs = positionMs;
			this.durationMs = durationMs;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Segment)) {
				return false;
			}
			Segment other = (Segment) o;
			return other.windowIndex == windowIndex && other.positionMs == positionMs && other.durationMs == durationMs;
		}

		@Override
		public int hashCode() {
			// Mixes the same three fields equals compares, so equal segments hash alike; the long
			// arithmetic is cut to int only at the end.
			return (int) (31 * (31 * windowIndex + positionMs) + durationMs);
		}
	}

	protected List<Segment> segments = new ArrayList<>();

	protected SegmentList() {
	}

	public int size() {
		return segments.size();
	}

	public Segment get(int index) {
		return segments.get(index);
	}

	/** Takes the segments of a new timeline; the manifest is the source's own, may be null. */
	public void update(g2 timeline, Object manifest) {
	}
}
