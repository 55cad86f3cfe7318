/*
 * Public facade that forwards nearly every call to one SmlPlayerImpl created in the constructor.
 * It adds only a repeat mode, the renderer settings of a request, and a few index and position
 * translations. Repeat lives here: a listener registered in the constructor, before any caller's
 * listener, seeks back to the window start when playback ends. Track indices are entry positions
 * in the lists getTrackInfo returns, and negative answers are clamped to -1 for callers.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.x0;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.caldalin.smlexoplayer.util.PlaybackClock;

/**
 * The player PlayerProxy drives. It hands each call on to SmlPlayerImpl, which owns the media
 * engine. Track types are 0 audio, 1 video, 2 text. "Raw" positions are absolute (epoch ms for
 * clocked live windows), the others are relative to the clock (live) or to the window start.
 */
public final class Player {

	/** An unset time or position: Long.MIN_VALUE + 1. */
	public static final long TIME_UNSET = -9223372036854775807L;

	/** Receives state, track and error events of the player. */
	public interface PlayerEventListener {
		/**
		 * Every callback defaults to doing nothing, so a listener overrides only the events it
		 * needs.
		 */
		default void onPlaybackStateChanged(int playbackState) {}
		default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
		default void onSeekProcessed() {}
		default void onLoadingChanged(boolean isLoading) {}
		default void onRepeatModeChanged(int repeatMode) {}
		default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
		default void onTracksChanged(TrackInfo[][] availableTracks, int[] selectedTrackIndices) {}
		default void onPlayerError(x0 error) {}
		default void onRenderedFirstFrame() {}
		default void onTimelineChanged(int reason) {}
		default void onPositionDiscontinuity(int reason) {}
		default void onSegmentsChanged() {}
	}

	/** Receives the subtitle cues of the selected text track. */
	public interface CueListener {
		void onCues(List<Cue> cues);
	}

	/** Receives the timed metadata of the stream. */
	public interface MetadataListener {
		void onMetadata(com.google.android.exoplayer2.q2.a_2 metadata);
	}

	/** Answers the DRM licence and provisioning requests of a media request. */
	public interface DrmCallback extends MediaDrmCallback {
	}

	/** The URL creator of the native SML player, which builds time-shifted content URLs. */
	public interface UrlCreator {
		int getDefaultTimeout();
		void setUrl(String contentUrl);
		boolean isUrlAccepted();
		void modifyUrlDate(Date absolutePastDate, Date currentDate);
		String waitForUrl(int forcedChunkIndex);
	}

	/** What the time-shift source asks of the player to turn a time range into a content URL. */
	public interface TimeShiftHandler {
		void onUriChanged(String uri);
		boolean isAccepted();
		void setTimeRange(Date start, Date end);
		String buildUri(String baseUri);
		String getBaseUri();
	}

	/** One entry of a track list: a single track (format) or an adaptive entry over several. */
	public static final class TrackInfo {
		public final Format format;
		/** Entry positions of the single tracks an adaptive entry covers; null for a single track. */
		public final int[] adaptiveTrackIndices;

		/**
		 * A single track leaves adaptiveTrackIndices null, which is how the two kinds are told
		 * apart.
		 */
		public TrackInfo(Format format) {
			this.format = format;
			this.adaptiveTrackIndices = null;
		}

		public TrackInfo(int[] adaptiveTrackIndices) {
			// An adaptive entry has no format of its own.
			this.format = null;
			this.adaptiveTrackIndices = adaptiveTrackIndices;
		}
	}

	/** A span of the timeline; durationMs may be unset. */
	public static final class TimeRange {
		public final long startMs;
		public final long durationMs;

		public TimeRange(long startMs, long durationMs) {
			this.startMs = startMs;
			this.durationMs = durationMs;
		}

		@Override
		public boolean equals(Object o) {
			// Equal when both start and duration match, unset durations included; hashCode
			// combines the same two fields, so ranges work as map keys.
			return o instanceof TimeRange && ((TimeRange) o).startMs == startMs && ((TimeRange) o).durationMs == durationMs;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(new long[] {startMs, durationMs});
		}
	}

	/** What to play and how. Fields left alone keep the defaults below. */
	public static final class MediaRequest {

		public static final class SubtitleSource {
			public final String url;
			public final String mimeType;
			public final String language;

			public SubtitleSource(String url, String mimeType, String language) {
				this.url = url;
				this.mimeType = mimeType;
				this.language = language;
			}
		}

		public static final class DashOptions {
			public boolean accumulateDynamicManifest;
			public long accumulateDynamicManifestDurationMs = TIME_UNSET;
			public long accumulateDynamicManifestThresholdUs = TIME_UNSET;
		}

		public static final class SourceOptions {
			public final DashOptions dash = new DashOptions();
		}

		public final String uri;
		/**
		 * Negative values count back from now, and with positionOffsetMs set a value is moved by
		 * it when the time-shift start is computed; TIME_UNSET means no start was given.
		 */
		public long startPositionMs;
		/** Added to a start position to give the absolute masking position. */
		public long positionOffsetMs = TIME_UNSET;
		public String mediaType;
		public String userAgent;
		/** 0 DASH, 1 SmoothStreaming, 2 HLS, 3 multicast, 4 other; -1 resolves it from the URI. */
		public int contentType = -1;
		public boolean liveStream;
		public boolean tunneling;
		public boolean digitalAudioEnabled = true;
		public boolean allowLivePlaybackSpeedControl;
		public float bandwidthFraction;
		/** Bits per second; 0 or less means no limit. */
		public long networkBitrateLimit;
		/** Raises the limit to this multiple of the content's highest bitrate; 0 or less: unused. */
		public float networkBitrateLimitContentCoeff;
		/** Entry positions: -1 automatic, -2 disabled. */
		public int audioTrackIndex = -1;
		public int videoTrackIndex = -1;
		public int textTrackIndex = -1;
		public List<String> preferredLanguages;
		public List<String> preferredAudioLanguages;
		public List<String> preferredTextLanguages;
		public List<String> preferredAudioMimeTypes;
		public List<SubtitleSource> subtitleSources;
		public List<Format> closedCaptionFormats;
		public Map<String, String> httpHeaders;
		/**
		 * Its "type" key chooses the DRM scheme ("playready" or another) and "multi-session" set
		 * to "true" enables multiple sessions; both are read only when drmCallback is set too.
		 */
		public HashMap<String, String> drmProperties;
		public DrmCallback drmCallback;
		public UrlCreator urlCreator;
		public PlaybackClock.ClockConfig clockConfig;
		/**
		 * Overwritten by prepare from digitalAudioEnabled and preferredAudioMimeTypes, so setting
		 * it directly has no effect.
		 */
		public SmlRenderersFactory.Config renderersConfig;
		public final SourceOptions sourceOptions = new SourceOptions();

		public MediaRequest(String uri, long startPositionMs) {
			this.uri = uri;
			this.startPositionMs = startPositionMs;
		}
	}

	private final SmlPlayerImpl impl;
	/**
	 * Kept only here; the engine is not told, and the constructor's listener reads it when
	 * playback ends.
	 */
	private boolean repeatMode;

	/** Must run on a thread with a Looper; every later call must come from that thread. */
	public Player(Context context) {
		impl = new SmlPlayerImpl(context);
		// Registered first and never removed, so repeat works for the whole life of impl.
		impl.addPlayerListener(new PlayerEventListener() {
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				// 4: ended. Repeating starts the window again; playWhenReady is kept.
				if (repeatMode && playbackState == 4) {
					impl.seekTo(impl.getWindowStart());
				}
			}
		});
	}

	public void addPlayerEventListener(PlayerEventListener listener) {
		impl.addPlayerListener(listener);
	}

	public void addAnalyticsListener(AnalyticsListener listener) {
		impl.addEventListener(listener);
	}

	public void addCueListener(CueListener listener) {
		impl.addCueListener(listener);
	}

	public void setDebugLogsEnabled(boolean enabled) {
		impl.setDebugEnabled(enabled);
	}

	/** The target buffer size in bytes; -1 keeps the engine's default. */
	public void setMemoryBudget(int bytes) {
		impl.setBufferSize(bytes);
	}

	public void prepare(MediaRequest request) {
		// Rebuilt from the request's current fields on every prepare, replacing any config the
		// caller put there, before the request reaches impl.
		request.renderersConfig = new SmlRenderersFactory.Config(request.digitalAudioEnabled, request.preferredAudioMimeTypes);
		impl.play(request);
	}

	public void stopPlayback() {
		impl.stop();
	}

	public void release() {
		impl.release();
	}

	public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
		impl.setVideoSurfaceHolder(surfaceHolder);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		impl.setPlayWhenReady(playWhenReady);
	}

	public boolean isPlaying() {
		return impl.isPlaying();
	}

	public int getPlaybackState() {
		return impl.getPlaybackState();
	}

	public void setMuted(boolean muted) {
		impl.setMuted(muted);
	}

	public boolean isMuted() {
		return impl.isMuted();
	}

	public void setRepeatMode(boolean repeatMode) {
		this.repeatMode = repeatMode;
	}

	public boolean getRepeatMode() {
		return repeatMode;
	}

	public long getCurrentPosition() {
		return impl.getPlaybackPosition();
	}

	public long getRawCurrentPosition() {
		return impl.getAbsolutePosition();
	}

	public long getStartPosition() {
		return impl.getWindowStart();
	}

	/** The window start as an absolute position: the relative start moved by the same offset. */
	public long getRawStartPosition() {
		long start = impl.getWindowStart(), position = impl.getPlaybackPosition(), absolute = impl.getAbsolutePosition();
		// Example: a relative start of 0, a position of 30,000 and an absolute position of
		// 5,030,000 give a raw start of 5,000,000. If any of the three is unset, the relative
		// start is returned unchanged.
		return start == TIME_UNSET || position == TIME_UNSET || absolute == TIME_UNSET ? start : start + absolute - position;
	}

	public long getDuration() {
		return impl.getDuration();
	}

	public void seekToRelative(long positionMs) {
		impl.seekTo(positionMs);
	}

	public void seekToAbsolute(long positionMs) {
		impl.seekToAbsolutePosition(positionMs);
	}

	public int getTrackCount(int type) {
		return impl.getTrackGroupCount(type);
	}

	public TrackInfo getTrackInfo(int type, int index) {
		return impl.getTrackInfo(type, index);
	}

	/**
	 * index is an entry position, or -1 to deselect the type, which the adapter does for -2 (it
	 * disables the type's renderers; its -1 only drops the choice).
	 */
	public void selectTrack(int type, int index) {
		// -1 is turned into -2 so the adapter disables the type; every other value, -2 included,
		// passes through as it is.
		impl.setSelectedTrack(type, index == -1 ? -2 : index);
	}

	/** The entry the caller selected, or -1 when none is. */
	public int getSelectedTrack(int type) {
		// Negative markers from the adapter, such as -2 for a disabled type, all come back as -1.
		return Math.max(-1, impl.getRendererSelectedIndex(type, false));
	}

	/** The single entry being played, or -1. */
	public int getPlayingTrack(int type) {
		// Any negative answer from the adapter comes back as -1.
		return Math.max(-1, impl.getRendererTrackIndex(type));
	}

	public StreamStatistics getStreamStatistics() {
		return impl.getStreamStatistics();
	}

	/** 0 DASH, 1 SmoothStreaming, 2 HLS, 3 multicast, 4 other, -1 not known yet. */
	public int getStreamType() {
		return impl.getContentType();
	}

	public Format getVideoFormat() {
		return impl.getVideoFormat();
	}

	public com.google.android.exoplayer2.l2.d_2 getDecoderCounters() {
		return impl.getVideoDecoderCounters();
	}
}
