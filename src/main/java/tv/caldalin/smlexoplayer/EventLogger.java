/*
 * Turns the engine's analytics callbacks into single log lines under one tag. Each callback picks
 * a minimum level and a short event name, then hands its details to log, which drops the line when
 * the configured level is lower. Error callbacks go through logError instead, which ignores the
 * level and attaches the throwable's stack trace. Every line carries the event time's realtime,
 * playback position and buffered duration, so lines from different callbacks can be lined up
 * against each other.
 */
package tv.caldalin.smlexoplayer;

import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.l2.g;
import com.google.android.exoplayer2.s2.z;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.x0;

import java.io.IOException;

/**
 * Writes player events to the log. Level 0 (NORMAL) logs states, formats, tracks and errors, 1
 * (DEBUG) adds loads, seeks and sizes, 2 (VERBOSE) adds transfers and volume. Errors are always
 * logged.
 */
public class EventLogger implements AnalyticsListener {

	private static final String TAG = "SmlEventLogger";

	/**
	 * Starts at 0, so until setLevel raises it only level-0 events and errors are written; a
	 * negative value silences everything but errors.
	 */
	private int level;

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Writes only when the configured level is at least minLevel, and a null detail ends the line
	 * at the bracket. For example at level 1, seekProcessed with 5000 gives "seekProcessed [rt=..
	 * pos=.. buf=..] 5000", while the level-2 bandwidth line is dropped.
	 */
	private void log(int minLevel, EventTime eventTime, String event, Object detail) {
		if (level >= minLevel) {
			Log.i(TAG, event + " [" + describe(eventTime) + "]" + (detail != null ? " " + detail : ""));
		}
	}

	/**
	 * Static and not gated by level, so errors reach the log at every level, with the throwable
	 * handed to Log.e for its stack trace.
	 */
	private static void logError(EventTime eventTime, String event, Throwable error) {
		Log.e(TAG, event + " [" + describe(eventTime) + "]", error);
	}

	/**
	 * Realtime, current playback position and total buffered duration of the event, in that order.
	 */
	private static String describe(EventTime eventTime) {
		return "rt=" + eventTime.realtimeMs + " pos=" + eventTime.currentPlaybackPositionMs +
				" buf=" + eventTime.totalBufferedDurationMs;
	}

	private static String describe(z dataSpec, MediaLoadData mediaLoadData) {
		return dataSpec.a + " type=" + mediaLoadData.dataType + " media=" + mediaLoadData.mediaStartTimeMs + "-" + mediaLoadData.mediaEndTimeMs;
	}

	@Override
	public void onPlaybackStateChanged(EventTime eventTime, int state) {
		log(0, eventTime, "state", state);
	}

	@Override
	public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
		log(0, eventTime, "playWhenReady", playWhenReady + " reason=" + reason);
	}

	@Override
	public void onIsPlayingChanged(EventTime eventTime, boolean playing) {
		log(1, eventTime, "isPlaying", playing);
	}

	@Override
	public void onPlayerError(EventTime eventTime, x0 error) {
		logError(eventTime, "playerError", error);
	}

	@Override
	public void onPositionDiscontinuity(EventTime eventTime, long oldPositionMs, long newPositionMs, int reason) {
		log(1, eventTime, "positionDiscontinuity", oldPositionMs + " -> " + newPositionMs + " reason=" + reason);
	}

	@Override
	public void onSeekStarted(EventTime eventTime) {
		log(1, eventTime, "seekStarted", null);
	}

	@Override
	public void onSeekProcessed(EventTime eventTime, long positionMs) {
		log(1, eventTime, "seekProcessed", positionMs);
	}

	@Override
	public void onRangesChanged(EventTime eventTime, Player.TimeRange[] ranges, Player.TimeRange[] absoluteRanges) {
		// Only the count of the relative ranges is logged; absoluteRanges is not read.
		log(1, eventTime, "ranges", ranges.length);
	}

	@Override
	public void onTracksChanged(EventTime eventTime, Player.TrackInfo[][] trackInfos, int[] selectedIndices,
			int[] overrideIndices, int[] playingIndices) {
		// One " [type] count selected index" group per track type, where the index shown is the
		// playing entry, not the selected one.
		StringBuilder tracks = new StringBuilder();
		for (int type = 0; type < trackInfos.length; type++) {
			tracks.append(" [").append(type).append("] ").append(trackInfos[type].length).append(" selected ").append(playingIndices[type]);
		}
		log(0, eventTime, "tracks", tracks);
	}

	@Override
	public void onLoadStarted(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData) {
		log(1, eventTime, "loadStarted", describe(dataSpec, mediaLoadData));
	}

	@Override
	public void onLoadCompleted(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData) {
		log(1, eventTime, "loadCompleted", describe(dataSpec, mediaLoadData));
	}

	@Override
	public void onLoadCanceled(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData) {
		log(1, eventTime, "loadCanceled", describe(dataSpec, mediaLoadData));
	}

	@Override
	public void onLoadError(EventTime eventTime, z dataSpec, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
		// Logged as an error with the load's description folded into the event name, whatever
		// wasCanceled says.
		logError(eventTime, "loadError " + describe(dataSpec, mediaLoadData), error);
	}

	@Override
	public void onBytesTransferred(EventTime eventTime, int totalLoadsPending, long totalBytesLoaded, long bitrateEstimate) {
		// totalLoadsPending is not written out.
		log(2, eventTime, "bandwidth", totalBytesLoaded + " bytes, estimate " + bitrateEstimate);
	}

	@Override
	public void onAudioInputFormatChanged(EventTime eventTime, Format format, g decoderReuseEvaluation) {
		log(0, eventTime, "audioInputFormat", Format.toLogString(format));
	}

	@Override
	public void onVideoInputFormatChanged(EventTime eventTime, Format format, g decoderReuseEvaluation) {
		log(0, eventTime, "videoInputFormat", Format.toLogString(format));
	}

	@Override
	public void onAudioDecoderError(EventTime eventTime, Exception error) {
		logError(eventTime, "audioDecoderError", error);
	}

	@Override
	public void onAudioSinkError(EventTime eventTime, Exception error) {
		logError(eventTime, "audioSinkError", error);
	}

	@Override
	public void onAudioSinkUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
		// Buffer size, its duration in ms and the time since the last feed, space separated in
		// that order.
		log(1, eventTime, "audioUnderrun", bufferSize + " " + bufferSizeMs + " " + elapsedSinceLastFeedMs);
	}

	@Override
	public void onVideoDecoderError(EventTime eventTime, Exception error) {
		logError(eventTime, "videoDecoderError", error);
	}

	@Override
	public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// unappliedRotationDegrees is left out of the line.
		log(1, eventTime, "videoSize", width + "x" + height + " par=" + pixelWidthHeightRatio);
	}

	@Override
	public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
		// The output object goes through string concatenation, so its toString appears in the
		// line.
		log(0, eventTime, "renderedFirstFrame", output);
	}

	@Override
	public void onVolumeChanged(EventTime eventTime, float volume) {
		log(2, eventTime, "volume", volume);
	}

	@Override
	public void onDrmSessionAcquired(EventTime eventTime) {
		log(1, eventTime, "drmSessionAcquired", null);
	}

	@Override
	public void onDrmKeysLoaded(EventTime eventTime) {
		log(0, eventTime, "drmKeysLoaded", null);
	}

	@Override
	public void onDrmSessionError(EventTime eventTime, Exception error) {
		logError(eventTime, "drmSessionError", error);
	}
}
