/*
 * Translates positions between engine window coordinates and the absolute and relative values
 * SmlPlayerImpl reports, using one reused window object and the current PlaybackClock. Every query
 * first loads a window into that shared object through timeline.n and then reads it, with no lock
 * around it. Whether a timeline is clocked depends on its last window alone, and relative values
 * subtract clock.now() at call time, so two calls moments apart can differ.
 */
package tv.caldalin.smlexoplayer;

import android.util.Pair;

import com.google.android.exoplayer2.g2;

import tv.caldalin.smlexoplayer.util.PlaybackClock;

import static tv.caldalin.smlexoplayer.Player.TIME_UNSET;

/**
 * Converts between the engine's window positions and the positions SmlPlayerImpl reports. A window
 * placed on the wall clock (a live window with a start time) gives absolute positions in epoch ms
 * and relative positions measured from the clock's now, so the live point is near 0 and the past
 * is negative. Any other window gives its own position as both.
 */
final class TimelineHelper {

	/**
	 * Scratch object every method overwrites; its fields hold only the most recently loaded
	 * window.
	 */
	private final g2.c_2 window = new g2.c_2();
	private PlaybackClock clock = new PlaybackClock.ClockConfig(null);

	void setClockConfig(PlaybackClock clock) {
		this.clock = clock;
	}

	/** Loads window windowIndex; false when the timeline has no such window. */
	private boolean loadWindow(g2 timeline, int windowIndex) {
		if (timeline == null || windowIndex < 0 || windowIndex >= timeline.p()) {
			return false;
		}
		timeline.n(windowIndex, window);
		return true;
	}

	private boolean isClocked(g2 timeline) {
		return loadWindow(timeline, timeline == null ? -1 : timeline.p() - 1) && window.f != TIME_UNSET;
	}

	long getAbsolutePositionMs(g2 timeline, int windowIndex, long positionMs) {
		if (positionMs == TIME_UNSET || !loadWindow(timeline, windowIndex) || window.f == TIME_UNSET) {
			return positionMs;
		}
		return window.f + positionMs;
	}

	long getPositionMs(g2 timeline, int windowIndex, long positionMs) {
		if (positionMs == TIME_UNSET || !loadWindow(timeline, windowIndex) || window.f == TIME_UNSET) {
			return positionMs;
		}
		// Example: window.f 1,000,000 and positionMs 5,000 give 1,005,000 in
		// getAbsolutePositionMs; with clock.now() at 1,010,000 this returns -5,000, five seconds
		// behind now.
		return window.f + positionMs - clock.now();
	}

	/** Absolute position to relative position. */
	long toWindowPosition(g2 timeline, long absolutePositionMs) {
		return absolutePositionMs == TIME_UNSET || !isClocked(timeline) ? absolutePositionMs : absolutePositionMs - clock.now();
	}

	/** Relative position to the window holding it and the position in that window. */
	Pair<Integer, Long> getWindowAndPosition(g2 timeline, long positionMs) {
		if (positionMs == TIME_UNSET || !isClocked(timeline)) {
			return new Pair<>(0, positionMs);
		}
		// Adds the current clock back to get an absolute value, the inverse of getPositionMs apart
		// from time that passed between the two calls.
		return getWindowAndAbsolutePosition(timeline, positionMs + clock.now());
	}

	/**
	 * Absolute position to the window holding it and the position in that window. A position that
	 * no clocked window holds gives the last window with an unset position (its default position).
	 */
	Pair<Integer, Long> getWindowAndAbsolutePosition(g2 timeline, long absolutePositionMs) {
		if (absolutePositionMs == TIME_UNSET || !isClocked(timeline)) {
			return new Pair<>(0, absolutePositionMs);
		}
		// Windows are scanned in order and the first whose range holds the position wins, so a
		// position exactly on a shared boundary goes to the earlier window, and a window with an
		// unset duration takes everything from its start on.
		for (int windowIndex = 0; windowIndex < timeline.p(); windowIndex++) {
			timeline.n(windowIndex, window);
			long durationMs = window.d();
			if (window.f != TIME_UNSET && absolutePositionMs >= window.f &&
					(durationMs == TIME_UNSET || absolutePositionMs <= window.f + durationMs)) {
				return new Pair<>(windowIndex, absolutePositionMs - window.f);
			}
		}
		return new Pair<>(timeline.p() - 1, TIME_UNSET);
	}

	/** Relative position to the position in the period that holds it. */
	long getPeriodPosition(g2 timeline, long positionMs) {
		Pair<Integer, Long> windowAndPosition = getWindowAndPosition(timeline, positionMs);
		if (windowAndPosition.second == TIME_UNSET || !loadWindow(timeline, windowAndPosition.first)) {
			return windowAndPosition.second;
		}
		// Adds positionInFirstPeriodMs to move from window to period coordinates; an unset
		// position or an unloadable window returns the value as it came.
		return windowAndPosition.second + window.positionInFirstPeriodMs;
	}

	long getDurationMs(g2 timeline) {
		long durationMs = 0;
		// Sums the windows in order; a single unset duration makes the whole total unset. Example:
		// windows of 30,000 and 60,000 give 90,000.
		for (int windowIndex = 0; loadWindow(timeline, windowIndex); windowIndex++) {
			if (window.d() == TIME_UNSET) {
				return TIME_UNSET;
			}
			durationMs += window.d();
		}
		// A null timeline skips the loop and still returns unset here, so the starting 0 never
		// escapes for it.
		return timeline == null || timeline.q() ? TIME_UNSET : durationMs;
	}

	/** Relative position of the first window's start. */
	long getWindowStartMs(g2 timeline) {
		if (!loadWindow(timeline, 0)) {
			return TIME_UNSET;
		}
		return window.f == TIME_UNSET ? 0 : window.f - clock.now();
	}

	/** Relative position of the last window's end. */
	long getWindowEndMs(g2 timeline) {
		if (timeline == null || !loadWindow(timeline, timeline.p() - 1) || window.d() == TIME_UNSET) {
			return TIME_UNSET;
		}
		// Unclocked, the end is just the last window's duration in its own coordinates; clocked,
		// it is measured against now like every other relative value.
		return window.f == TIME_UNSET ? window.d() : window.f + window.d() - clock.now();
	}
}
