/*
 * Keeps two flags, set by the player and by the time-shift source, and checks a failure's cause
 * chain against them; nothing counts as behind the window until updateWindowStatus(true) has been
 * called.
 */
package tv.caldalin.smlexoplayer;

import com.google.android.exoplayer2.v2.z;

import tv.caldalin.smlexoplayer.datasource.timeshift.TimeShiftSource;

/**
 * Tells whether a source error means that playback fell behind the live window: the window is
 * live, and the time-shift source found no URL for the requested range, or the server answered
 * that the time-shifted content is gone (404, 410).
 */
final class LiveWindowTracker implements TimeShiftSource.Listener {

	/**
	 * Volatile because the setters and isBehindLiveWindow can run on different threads, and each
	 * read must see the latest write.
	 */
	private volatile boolean windowReady;
	private volatile boolean timeShifted;

	void updateWindowStatus(boolean windowReady) {
		this.windowReady = windowReady;
	}

	@Override
	public void onTimeShiftUsed(boolean shifted) {
		timeShifted = shifted;
	}

	boolean isTimeShifted() {
		return timeShifted;
	}

	boolean isBehindLiveWindow(Throwable error) {
		if (!windowReady) {
			return false;
		}
		// Walks the whole cause chain, so a wrapped rejection still matches; 404 and 410 count
		// only while time shift is in use.
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			if (cause instanceof TimeShiftSource.RangeRejectedException || (timeShifted && cause instanceof z.e &&
					(((z.e) cause).responseCode == 404 || ((z.e) cause).responseCode == 410))) {
				return true;
			}
		}
		return false;
	}
}
