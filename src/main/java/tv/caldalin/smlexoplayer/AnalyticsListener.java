/*
 * Declares the detailed playback callbacks a listener can implement, each a default no-op, so an
 * implementation overrides only the events it needs and adding a callback breaks none of them.
 * Every callback first takes an EventTime, which keeps only the realtime stamp, the current
 * position and the total buffered duration of its constructor values. Load, format, decoder,
 * metadata and error events take types from the player library, while track and range events take
 * this package's Player types.
 */
package tv.caldalin.smlexoplayer;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.l2.d_2;
import com.google.android.exoplayer2.l2.g;
import com.google.android.exoplayer2.q2.a_2;
import com.google.android.exoplayer2.s2.z;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.x0;

import java.io.IOException;
import java.util.List;

/**
 * Detailed player events, each with the time it happened at. Positions in EventTime are already
 * converted the way SmlPlayerImpl reports positions. Every method does nothing unless overridden.
 */
public interface AnalyticsListener {

	/**
	 * All kept fields are final, so an instance can be held past the callback that received it.
	 */
	final class EventTime {
		/** SystemClock.elapsedRealtime() of the event. */
		public final long realtimeMs;
		public final long currentPlaybackPositionMs;
		public final long totalBufferedDurationMs;

		/** The event's own position and the period position are given too; no listener reads them. */
		public EventTime(long realtimeMs, long eventPlaybackPositionMs, long currentPlaybackPositionMs,
				long currentPeriodPositionMs, long totalBufferedDurationMs) {
			this.realtimeMs = realtimeMs;
			this.currentPlaybackPositionMs = currentPlaybackPositionMs;
			this.totalBufferedDurationMs = totalBufferedDurationMs;
		}
	}

	default void onPlaybackStateChanged(EventTime eventTime, int state) {}
	default void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {}
	default void onIsPlayingChanged(EventTime eventTime, boolean playing) {}
	default void onPlaybackSuppressed(EventTime eventTime, int reason) {}
	default void onPlaybackParametersChanged(EventTime eventTime) {}
	default void onRepeatModeChanged(EventTime eventTime, int repeatMode) {}
	default void onPlayerError(EventTime eventTime, x0 error) {}
	/**
	 * Both positions are in milliseconds, as with the other position fields here.
	 */
	default void onPositionDiscontinuity(EventTime eventTime, long oldPositionMs, long newPositionMs, int reason) {}
	default void onSeekStarted(EventTime eventTime) {}
	default void onSeekProcessed(EventTime eventTime, long positionMs) {}
	default void onMediaItemTransition(EventTime eventTime, int reason) {}
	default void onMediaPeriodCreated(EventTime eventTime) {}
	default void onRangesChanged(EventTime eventTime, Player.TimeRange[] ranges, Player.TimeRange[] absoluteRanges) {}
	default void onTracksChanged(EventTime eventTime, Player.TrackInfo[][] trackInfos, int[] selectedIndices,
			int[] overrideIndices, int[] playingIndices) {}
	/**
	 * Carries no value; a listener that needs the new loading flag overrides onIsLoadingChanged
	 * instead.
	 */
	default void onLoadingChanged(EventTime eventTime) {}
	default void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {}
	default void onLoadStarted(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData) {}
	default void onLoadCompleted(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData) {}
	default void onLoadCanceled(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData) {}
	default void onLoadError(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {}
	default void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {}
	default void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {}
	default void onBytesTransferred(EventTime eventTime, int totalLoadsPending, long totalBytesLoaded, long bitrateEstimate) {}
	default void onMetadata(EventTime eventTime, a_2 metadata) {}
	default void onStaticMetadataChanged(EventTime eventTime, List<a_2> metadataList) {}
	default void onAudioEnabled(EventTime eventTime, d_2 decoderCounters) {}
	default void onAudioDisabled(EventTime eventTime, d_2 decoderCounters) {}
	default void onAudioInputFormatChanged(EventTime eventTime, Format format, g decoderReuseEvaluation) {}
	/**
	 * elapsedRealtimeMs is a stamp of its own, apart from eventTime.realtimeMs.
	 */
	default void onAudioSessionId(EventTime eventTime, int audioSessionId, long elapsedRealtimeMs) {}
	default void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
	default void onAudioDecoderError(EventTime eventTime, Exception error) {}
	default void onAudioSinkUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}
	default void onAudioSinkError(EventTime eventTime, Exception error) {}
	default void onVolumeChanged(EventTime eventTime, float volume) {}
	default void onDeviceVolumeChanged(EventTime eventTime, int volume) {}
	default void onVideoInputFormatChanged(EventTime eventTime, Format format, g decoderReuseEvaluation) {}
	default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
	default void onVideoDecoderError(EventTime eventTime, Exception error) {}
	default void onVideoDecoderCounters(EventTime eventTime, d_2 decoderCounters) {}
	default void onVideoDisabled(EventTime eventTime, d_2 decoderCounters) {}
	/**
	 * The average per frame is totalProcessingOffsetUs / frameCount, e.g. 30000 µs over 10 frames
	 * gives 3000 µs.
	 */
	default void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {}
	/**
	 * Width and pixel aspect ratio come apart here; the width on screen is their product, e.g. 640
	 * at 1.5 gives 960, as ContentSourceController reports it to PlayerProxy.
	 */
	default void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}
	default void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {}
	/**
	 * output is typed Object, so a listener checks its class before using it.
	 */
	default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}
	default void onDecoderName(EventTime eventTime, String decoderName) {}
	default void onDecoderReleased(EventTime eventTime, String decoderName) {}
	/**
	 * The DRM callbacks other than onDrmSessionError carry only the event time.
	 */
	default void onDrmSessionAcquired(EventTime eventTime) {}
	default void onDrmKeysLoaded(EventTime eventTime) {}
	default void onDrmKeysRestored(EventTime eventTime) {}
	default void onDrmKeysRemoved(EventTime eventTime) {}
	default void onDrmSessionError(EventTime eventTime, Exception error) {}
}
