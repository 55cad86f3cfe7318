/*
 * Static helpers: an Integer list becomes an int array, an epoch time becomes a readable local
 * string, and a timeline is checked for a last window that live positions can be measured against.
 */
package tv.caldalin.smlexoplayer.util;

import com.google.android.exoplayer2.g2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static tv.caldalin.smlexoplayer.Player.TIME_UNSET;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static int[] toIntArray(List<Integer> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			// Unboxing throws on a null element.
			result[i] = values.get(i);
		}
		return result;
	}

	/** An epoch time as local date and time with milliseconds; "(unset)" for the unset value. */
	public static String formatTime(long timeMs) {
		return timeMs == TIME_UNSET ? "(unset)"
				: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMs));
	}

	/**
	 * True when the timeline's last window is a live window placed on the wall clock, so that live
	 * positions can be measured against it. window is filled with that window.
	 */
	public static boolean isWindowReady(g2 timeline, g2.c_2 window) {
		if (timeline == null || timeline.q()) {
			return false;
		}
		timeline.n(timeline.p() - 1, window);
		return window.i && window.f != TIME_UNSET;
	}
}
