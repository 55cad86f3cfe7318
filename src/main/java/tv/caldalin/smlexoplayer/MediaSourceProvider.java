/*
 * Builds, per request, the bandwidth meter and the media source the player prepares, and keeps the
 * state that later queries need. createMediaSource records the clock and the live-window tracker
 * and decides whether the URI is multicast, then builds the data source factory from those fields,
 * so their assignments must come first. The time-shift start is computed by one rule for both the
 * source's start time and the time-shift data source, so the two agree. release drops the source
 * and the tracker but keeps the clock.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.v2.h;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.s;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.caldalin.smlexoplayer.datasource.ThrottlingDataSource;
import tv.caldalin.smlexoplayer.datasource.UdpDataSource;
import tv.caldalin.smlexoplayer.datasource.stats.CountingMediaSource;
import tv.caldalin.smlexoplayer.datasource.timeshift.TimeShiftSource;
import tv.caldalin.smlexoplayer.util.PlaybackClock;

import static tv.caldalin.smlexoplayer.Player.TIME_UNSET;

/**
 * Builds the bandwidth meter and the media source of a request, with its data source chain:
 * udp:// is read by a UdpDataSource; local URIs by the DefaultDataSource; anything else by a
 * DefaultHttpDataSource with the request's headers (the process's Authenticator answers HTTP
 * authentication), throttled when the request sets a network bitrate limit. Both of the latter are
 * time-shifted through the request's URL creator. The media source counts MPEG-TS continuity
 * errors of whatever it loads.
 */
final class MediaSourceProvider {

	/** 64 allocations of the UDP source's 31584 bytes. */
	private static final int UDP_BUFFER_BYTES = 64 * 31584;
	/**
	 * Read timeout in milliseconds for every UdpDataSource the multicast factory creates.
	 */
	private static final int UDP_TIMEOUT_MS = 8000;

	private final Context context;
	private final Handler handler;
	private final h.a_2 bandwidthListener;
	private final String userAgent;
	private final TrackSelectionAdapter trackManager;

	private h0 mediaSource;
	private PlaybackClock clock;
	private LiveWindowTracker liveWindowTracker;
	/**
	 * Set by each createMediaSource from the URI scheme; it switches the factory to UDP and turns
	 * time shift off.
	 */
	private boolean multicast;

	/** Bandwidth events reach bandwidthListener through handler. */
	MediaSourceProvider(Context context, Handler handler, h.a_2 bandwidthListener, String userAgent,
			TrackSelectionAdapter trackManager) {
		this.context = context;
		this.handler = handler;
		this.bandwidthListener = bandwidthListener;
		this.userAgent = userAgent;
		this.trackManager = trackManager;
	}

	/** The meter starts from the request's bitrate limit when it has one. */
	s createBandwidthMeter(Player.MediaRequest request) {
		s meter = request.networkBitrateLimit > 0 ? new s(request.networkBitrateLimit) : new s();
		meter.e(handler, bandwidthListener);
		return meter;
	}

	/**
	 * dataSourceFactory replaces the chain built from the request when not null. transferListener
	 * (the bandwidth meter) is told of the network transfers.
	 */
	h0 createMediaSource(Player.MediaRequest request, int contentType, PlaybackClock clock,
			n.a_2 dataSourceFactory, LiveWindowTracker liveWindowTracker, i0 transferListener) {
		this.clock = clock;
		this.liveWindowTracker = liveWindowTracker;
		// A null URI is parsed as empty, so multicast is false and the HTTP chain is built.
		Uri uri = Uri.parse(request.uri == null ? "" : request.uri);
		multicast = "udp".equalsIgnoreCase(uri.getScheme());

		h0 source = new h0(dataSourceFactory != null ? dataSourceFactory
				: createDataSourceFactory(request, transferListener), uri);
		// Adaptive content starts with its manifest.
		source.setDataType(contentType >= 0 && contentType <= 2 ? 4 : 1);
		// Multicast never gets a start time, even with a URL creator, just as its factory is never
		// wrapped in a time-shift source.
		if (request.urlCreator != null && !multicast) {
			// A time-shifted stream begins at its start time.
			source.setStartTimeMs(getTimeShiftStart(request));
		}

		// Sideloaded subtitles come first, each with its URL as the format id, then any
		// closed-caption formats in request order.
		List<Format> tracks = new ArrayList<>();
		if (request.subtitleSources != null) {
			for (Player.MediaRequest.SubtitleSource subtitle : request.subtitleSources) {
				tracks.add(new Format.Builder().setId(subtitle.url).setSampleMimeType(subtitle.mimeType)
						.setLanguage(subtitle.language).build());
			}
		}
		if (request.closedCaptionFormats != null) {
			tracks.addAll(request.closedCaptionFormats);
		}
		source.setTracks(tracks);

		String drmType = request.drmProperties == null ? null : request.drmProperties.get("type");
		// DRM is set only when both a type and a callback are present; multi-session needs the
		// exact string "true", and anything else, absence included, turns it off.
		if (drmType != null && request.drmCallback != null) {
			source.setDrm(drmType.equals("playready") ? s0.e : s0.d,
					"true".equals(request.drmProperties.get("multi-session")), request.drmCallback);
		}

		mediaSource = new CountingMediaSource(source);
		return mediaSource;
	}

	private n.a_2 createDataSourceFactory(Player.MediaRequest request, i0 transferListener) {
		if (multicast) {
			// A new UdpDataSource on every factory call; the request's headers, user agent, limit
			// and URL creator play no part here.
			return () -> {
				UdpDataSource dataSource = new UdpDataSource(UDP_BUFFER_BYTES, UDP_TIMEOUT_MS);
				if (transferListener != null) {
					dataSource.l(transferListener);
				}
				return dataSource;
			};
		}

		DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
				.setUserAgent(request.userAgent != null ? request.userAgent : userAgent)
				.setAllowCrossProtocolRedirects(true);
		if (request.httpHeaders != null) {
			http.setDefaultRequestProperties(request.httpHeaders);
		}
		n.a_2 network = http;
		if (request.networkBitrateLimit > 0) {
			// The throttled source reports its reads; the HTTP source below it reports to it.
			network = new ThrottlingDataSource.Factory(http)
					.setBitrateEstimate(() -> getThrottleBitrate(request)).setTransferListener(transferListener);
		} else {
			http.setTransferListener(transferListener);
		}
		// The DefaultDataSource serves local URIs itself and passes only network ones to the HTTP
		// or throttled factory.
		n.a_2 upstream = new DefaultDataSource.Factory(context, network);

		if (request.urlCreator == null) {
			return upstream;
		}
		TimeShiftSource.UriResolver resolver = new TimeRangeUriResolver(new UrlCreatorHandler(request.urlCreator));
		long startTimeMs = getTimeShiftStart(request);
		// Copied to a local so each TimeShiftSource keeps this request's tracker even after
		// release clears the field.
		LiveWindowTracker tracker = liveWindowTracker;
		// Each call wraps a fresh upstream source, but startTimeMs is fixed when the factory is
		// built, so a negative start is measured from that moment and not from each open.
		return () -> new TimeShiftSource(upstream.a(), resolver, clock, startTimeMs, tracker);
	}

	/**
	 * Bytes per second: the request's limit, raised to the given multiple of the content's highest
	 * bitrate once that is known.
	 */
	private long getThrottleBitrate(Player.MediaRequest request) {
		// Example: a limit of 4,000,000 bit/s, a highest content bitrate of 5,000,000 and a
		// coefficient of 1.5 give max(4,000,000, 7,500,000) / 8 = 937,500 bytes per second. Until
		// the adapter reports a bitrate above 0, the limit alone is used; the throttle's supplier
		// calls this each time, so the value follows the adapter's current maximum.
		long bitrate = request.networkBitrateLimit;
		long contentBitrate = trackManager.getMaxBitrate();
		if (request.networkBitrateLimitContentCoeff > 0 && contentBitrate > 0) {
			bitrate = Math.max(bitrate, (long) (contentBitrate * request.networkBitrateLimitContentCoeff));
		}
		return bitrate / 8;
	}

	/**
	 * The epoch time to play from, read as SmlPlayerImpl reads the start position: a negative start
	 * counts back from now, one with a position offset is offset + start. Unset (live) otherwise, as
	 * a plain positive start is a position in the content.
	 */
	private long getTimeShiftStart(Player.MediaRequest request) {
		// Example: a start of -60,000 with now at 10,000,000 gives 9,940,000; a start of 5,000
		// with an offset of 1,000,000 gives 1,005,000; a start of 5,000 without an offset stays
		// unset. A negative start needs the clock to be set already.
		long start = request.startPositionMs;
		if (start == TIME_UNSET) {
			return TIME_UNSET;
		} else if (start < 0) {
			return clock.now() + start;
		}
		return request.positionOffsetMs != TIME_UNSET ? request.positionOffsetMs + start : TIME_UNSET;
	}

	/** Epoch time of the live point for multicast and time-shifted sources (now); else unset. */
	long getLiveOffset() {
		LiveWindowTracker tracker = liveWindowTracker;
		// After release the tracker is gone, so only a multicast source still reports now; before
		// any createMediaSource the clock is null and the answer is unset.
		return clock != null && (multicast || (tracker != null && tracker.isTimeShifted())) ? clock.now() : TIME_UNSET;
	}

	h0 getMediaSource() {
		return mediaSource;
	}

	void release() {
		mediaSource = null;
		liveWindowTracker = null;
	}

	/** The native URL creator seen as the time-shift handler TimeRangeUriResolver drives. */
	private static final class UrlCreatorHandler implements Player.TimeShiftHandler {
		private final Player.UrlCreator urlCreator;
		private String baseUri;

		UrlCreatorHandler(Player.UrlCreator urlCreator) {
			this.urlCreator = urlCreator;
		}

		@Override
		public void onUriChanged(String uri) {
			baseUri = uri;
			urlCreator.setUrl(uri);
		}

		@Override
		public boolean isAccepted() {
			return urlCreator.isUrlAccepted();
		}

		@Override
		public void setTimeRange(Date start, Date end) {
			urlCreator.modifyUrlDate(start, end);
		}

		/**
		 * The URL creator's next URL (no forced chunk), resolved against baseUri when relative; an
		 * empty one stays empty (no time-shift URL).
		 */
		@Override
		public String buildUri(String baseUri) {
			String url = urlCreator.waitForUrl(-1);
			try {
				return url == null || url.isEmpty() || baseUri == null || Uri.parse(url).isAbsolute() ? url : URI.create(baseUri).resolve(url).toString();
			} catch (IllegalArgumentException e) {
				return url;
			}
		}

		@Override
		public String getBaseUri() {
			return baseUri;
		}
	}
}
