/*
 * Wraps an upstream data source and rewrites only the URI passed to open; reads, headers and close
 * go straight through. The choice is made again on every open, with the clock's current time as
 * the end of the range, so an open later on asks the resolver for a longer range from the same
 * start.
 */
package tv.caldalin.smlexoplayer.datasource.timeshift;

import android.net.Uri;

import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import tv.caldalin.smlexoplayer.util.PlaybackClock;

/**
 * Plays a stream from a point in the past. When a start time is given and the resolver accepts
 * the URI, the upstream source opens the URI the resolver builds for the range from the start time
 * to now instead of the original one. Without a start time, or for a URI the resolver does not
 * accept, the original URI is opened.
 */
public final class TimeShiftSource implements n {

	/**
	 * Long.MIN_VALUE + 1, the same value SegmentList documents as unset.
	 */
	private static final long TIME_UNSET = -9223372036854775807L;

	/** Builds time-shifted URIs for the content URIs it accepts. Times are epoch milliseconds. */
	public interface UriResolver {
		boolean isUriAccepted(Uri uri);

		/** The URI of the content between the two times, or null when the range is not served. */
		Uri getTimeShiftUri(long startTime, long endTime);
	}

	/** No URI could be built for the requested range. */
	public static final class RangeRejectedException extends IOException {
		public RangeRejectedException(String message) {
			super(message);
		}
	}

	/** Told on each open whether the time-shifted URI was taken. */
	public interface Listener {
		void onTimeShiftUsed(boolean shifted);
	}

	private final n upstream;
	private final UriResolver resolver;
	private final PlaybackClock clock;
	private final long startTimeMs;
	private final Listener listener;

	/** startTimeMs is an epoch time, or unset for the live stream. */
	public TimeShiftSource(n upstream, UriResolver resolver, PlaybackClock clock, long startTimeMs, Listener listener) {
		this.upstream = upstream;
		this.resolver = resolver;
		this.clock = clock;
		this.startTimeMs = startTimeMs;
		this.listener = listener;
	}

	@Override
	public long j(q dataSpec) throws IOException {
		// The resolver is asked only when a start time is set, so an unset start never reaches it.
		boolean shifted = startTimeMs != TIME_UNSET && resolver.isUriAccepted(dataSpec.a);
		if (shifted) {
			long now = clock.now();
			Uri uri = resolver.getTimeShiftUri(startTimeMs, now);
			if (uri == null) {
				// Fails the open as an IOException before the listener hears anything and before
				// upstream is opened.
				throw new RangeRejectedException("no time-shift URI for " + startTimeMs + "-" + now);
			}
			// A new q with the resolved URI that takes the original spec's b to f as they stand.
			dataSpec = new q(uri, dataSpec.b, dataSpec.c, dataSpec.d, dataSpec.e, dataSpec.f);
		}
		// Reported on both paths just before the upstream open; an upstream failure that follows
		// does not undo the report.
		listener.onTimeShiftUsed(shifted);
		return upstream.j(dataSpec);
	}

	@Override
	public int b(byte[] buffer, int offset, int readLength) throws IOException {
		return upstream.b(buffer, offset, readLength);
	}

	@Override
	public void l(i0 transferListener) {
		upstream.l(transferListener);
	}

	@Override
	public Uri m() {
		return upstream.m();
	}

	@Override
	public Map<String, List<String>> r() {
		return upstream.r();
	}

	@Override
	public void close() throws IOException {
		upstream.close();
	}
}
