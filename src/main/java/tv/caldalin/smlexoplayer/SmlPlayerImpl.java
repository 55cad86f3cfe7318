/*
 * Wraps one player instance behind a smaller API. play() tears down the previous stream and starts
 * content-type resolution, and onContentTypeKnown then builds the player, attaches the video
 * output, seeks to the requested start and hands it a media source. The inner ComponentListener
 * receives the player's callbacks, records formats and decoder counters, converts event times
 * through timelineHelper and fans events out to four CopyOnWriteArrayList listener sets. While
 * pendingSeekCount is positive, the position getters report maskingPositionMs instead of the
 * player's own position. Timeline changes drive the live offset, the live window tracker and the
 * segment list, from which onSegmentsUpdated rebuilds the reported time ranges.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.e2;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.g2;
import com.google.android.exoplayer2.h1;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.j2.e1;
import com.google.android.exoplayer2.j2.f1;
import com.google.android.exoplayer2.j2.g1;
import com.google.android.exoplayer2.l2.d_2;
import com.google.android.exoplayer2.q1;
import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.s1;
import com.google.android.exoplayer2.s2.c0;
import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.s2.z;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.u0;
import com.google.android.exoplayer2.v2.h;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.w0;
import com.google.android.exoplayer2.w2.g;
import com.google.android.exoplayer2.w2.p0;
import com.google.android.exoplayer2.x0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.caldalin.smlexoplayer.datasource.stats.CountingMediaSource;
import tv.caldalin.smlexoplayer.segments.SegmentList;
import tv.caldalin.smlexoplayer.segments.SegmentUpdateCallback;
import tv.caldalin.smlexoplayer.util.CollectionUtils;
import tv.caldalin.smlexoplayer.util.PlaybackClock;

class SmlPlayerImpl {

	static {
		// Runs once when the class is initialized, so it precedes every constructor call and every
		// createPlayer; it passes the four native library names to FfmpegLibrary.
		FfmpegLibrary.e("avutil_sml", "swresample_sml", "avcodec_sml", "ffmpeg_sml");
	}

	private static final String TAG = "SmlExoPlayerImpl";

	/**
	 * Equals Long.MIN_VALUE + 1, so it never collides with the Long.MIN_VALUE start markers in
	 * onSegmentsUpdated; every position, duration and window getter returns it when no player
	 * exists.
	 */
	private static final long TIME_UNSET = -9223372036854775807L;

	/**
	 * Shared empty array for the no-segment case; onSegmentsUpdated compares arrays with
	 * Arrays.equals, so reusing this instance still signals a change only when the contents
	 * differ.
	 */
	private static final Player.TimeRange[] NO_RANGES = new Player.TimeRange[0];

	/**
	 * Static, so setDebugEnabled on any instance switches verbose logging for all instances at
	 * once.
	 */
	private static boolean debugEnabled = false;

	/**
	 * Single callback sink, registered on the player twice in createPlayer and passed to
	 * MediaSourceProvider. Handlers first record what the statistics need and then forward to the
	 * matching listener list; most of them return before building an EventTime when eventListeners
	 * is empty.
	 */
	private final class ComponentListener implements r1.e, g1, h.a_2 {

		/**
		 * Inside this class this field shadows the outer window field, so L0 checks readiness and
		 * logs into this object rather than the one used by updateLiveOffset and the position
		 * getters.
		 */
		private final g2.c_2 window = new g2.c_2();

		/**
		 * Both the event position and the current position go through timelineHelper.getPositionMs
		 * against the event's own timeline, and the period position is then derived from the
		 * current position by toPeriodPosition.
		 */
		private AnalyticsListener.EventTime createEventTime(g1.a_2 eventTime) {
			int eventWindowIndex = eventTime.c_4;
			// prefer the player's current window while it still exists in the event's timeline
			int currentWindowIndex = player != null && player.i() < eventTime.b.p() ? player.i() : eventWindowIndex;
			long eventPositionMs = timelineHelper.getPositionMs(eventTime.b, eventTime.c_4, eventTime.e);
			long currentPositionMs = timelineHelper.getPositionMs(eventTime.b, currentWindowIndex, eventTime.i);
			return new AnalyticsListener.EventTime(eventTime.a, eventPositionMs, currentPositionMs,
					toPeriodPosition(currentPositionMs), eventTime.j);
		}

		@Override
		public void q(int state) {
			// 3 - ready, 1 - idle
			if (state == 3) {
				// setPlayWhenReady only tries to catch up to the timeline window once this is
				// true; onContentTypeKnown and stopPlayer clear it again.
				hasBeenReady = true;
				// Without a recorded video format, reaching state 3 ends position masking at once;
				// once a video format exists, masking lasts until j and n count the pending seeks
				// down.
				if (videoFormat == null) {
					pendingSeekCount = 0;
				}
			} else if (state == 1) {
				// Idle drops masking no matter how many seeks were counted.
				pendingSeekCount = 0;
			}

			// Passes the stored playWhenReady rather than a live playing flag;
			// notifyPlayerStateChanged forwards only when the pair differs from the last pair it
			// sent.
			notifyPlayerStateChanged(playWhenReady, state);
		}

		@Override
		public void o0(h1 mediaItem, int reason) {
		}

		@Override
		public void i(x0 error) {
			// A release timeout is dropped here with a warning; P0 makes the same check silently,
			// so each such error is logged once.
			if (isReleaseTimeout(error, false)) {
				return;
			}

			// Player listeners and analytics listeners receive the same replacement, because both
			// paths go through maybeReplaceError.
			x0 noAnrError = maybeReplaceError(error);

			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onPlayerError(noAnrError);
			}
		}

		@Override
		public void B(z0 trackGroups, com.google.android.exoplayer2.u2.l selections) {
			if (debugEnabled) {
				Log.i(TAG, "onTracksChanged (player)");
			}

			// Track infos and selected indices are built fresh for each callback, and every player
			// listener receives the same arrays.
			Player.TrackInfo[][] trackInfos = getTrackInfos();
			int[] selectedIndices = getRendererSelectedIndices(false);

			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onTracksChanged(trackInfos, selectedIndices);
			}

			// Runs after the listeners were notified, so they receive the track state from before
			// the pending selections are applied.
			trackManager.applyPendingSelections(debugEnabled);
		}

		@Override
		public void L0(g2 newTimeline, int reason) {
			// The field is assigned first because updateLiveOffset and onSegmentsUpdated read the
			// field, not this argument.
			timeline = newTimeline;

			// updateLiveOffset acts only while liveWindowOffset is still TIME_UNSET, so after the
			// first qualifying timeline later timelines leave the offset alone until
			// onContentTypeKnown resets it.
			updateLiveOffset();
			liveWindowTracker.updateWindowStatus(CollectionUtils.isWindowReady(newTimeline, window));

			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onTimelineChanged(reason);
			}

			// After releasePlayer the player is null, and segments.update then receives a null
			// manifest.
			Object manifest = player != null ? player.p() : null;
			segments.update(newTimeline, manifest);

			if (debugEnabled) {
				g2.b_2 period = new g2.b_2();
				Log.v(TAG, "timeline { periods {");
				for (int i = 0; i < newTimeline.i(); ++i) {
					newTimeline.g(i, period, true);
					Log.v(TAG, "\t[" + period.b + "] id: " + period.a + ", pos: " +
							period.k() + ", dur: " + period.g());
				}
				Log.v(TAG, "}");
				Log.v(TAG, "windows {");
				for (int i = 0; i < newTimeline.p(); ++i) {
					newTimeline.n(i, window);
					Log.v(TAG, "\t[" + i + "] pos: " + CollectionUtils.formatTime(window.f) +
							", dur: " + window.d() + ", def: " + window.b() + ", dyn: " +
							window.i + ", live: " + window.g());
				}
				Log.v(TAG, "} }");
			}
		}

		@Override
		public void J(g1.a_2 eventTime,
				final r1.f oldPosition, r1.f newPosition, int reason) {

			// Position discontinuities are converted only when an analytics listener exists;
			// player listeners get theirs through n instead.
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);

			// An index outside the event's timeline, for example index 2 in a timeline of two
			// windows, is reported as TIME_UNSET instead of being converted.
			long oldPos = oldPosition.b < eventTime.b.p() ?
					timelineHelper.getPositionMs(eventTime.b, oldPosition.b, oldPosition.e) : TIME_UNSET;

			long newPos = newPosition.b < eventTime.b.p() ?
					timelineHelper.getPositionMs(eventTime.b, newPosition.b, newPosition.e) : TIME_UNSET;

			for (AnalyticsListener listener : eventListeners) {
				listener.onPositionDiscontinuity(realTime, oldPos, newPos, reason);
			}
		}

		@Override
		public void N(g1.a_2 eventTime, int reason) {
			f1.m(this, eventTime, reason);
		}

		@Override
		public void M(g1.a_2 eventTime, boolean enabled) {
			f1.o(this, eventTime, enabled);
		}

		@Override
		public void R0(com.google.android.exoplayer2.m2.b_2 cues) {
			com.google.android.exoplayer2.m2.c_2.a(this, cues);
		}

		@Override
		public void s0(g1.a_2 eventTime) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onMediaPeriodCreated(realTime);
			}
		}

		@Override
		public void A0(g1.a_2 eventTime) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onSeekStarted(realTime);
			}
		}

		@Override
		public void N0(g1.a_2 eventTime, long position) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onSeekProcessed(realTime, position);
			}
		}

		@Override
		public void o(int repeatMode) {
		}

		@Override
		@Deprecated
		public void d(boolean loading) {
			s1.d(this, loading);
		}

		@Override
		public void p0(g1.a_2 eventTime, int repeatMode) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onRepeatModeChanged(realTime, repeatMode);
			}
		}

		@Override
		public void t0(g1.a_2 eventTime, int deviceVolume) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDeviceVolumeChanged(realTime, deviceVolume);
			}
		}

		@Override
		public void u0(g1.a_2 eventTime) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onLoadingChanged(realTime);
			}
		}

		@Override
		public void h(com.google.android.exoplayer2.q2.a_2 metadata) {
			for (Player.MetadataListener metadataListener : metadataListeners) {
				metadataListener.onMetadata(metadata);
			}
		}

		@Override
		public void m(List<com.google.android.exoplayer2.text.Cue> cues) {
			for (Player.CueListener cueListener : cueListeners) {
				cueListener.onCues(cues);
			}
		}

		@Override
		public void Q0(g1.a_2 eventTime, d_2 decoderCounters) {
			// Stored before the listener check so getStreamStatistics can read the counters even
			// when no analytics listener is registered; K0 clears them.
			audioDecoderCounters = decoderCounters;
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioEnabled(realTime, decoderCounters);
			}
		}

		@Override
		public void p(g1.a_2 eventTime, Format format, com.google.android.exoplayer2.l2.g decoderReuse) {
			// Recorded whether or not anyone listens; getStreamStatistics reads it for
			// audioBitrate, and K0 resets it to null.
			audioFormat = format;
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioInputFormatChanged(realTime, format, decoderReuse);
			}
		}

		@Override
		@Deprecated
		public void C0(g1.a_2 eventTime, boolean skipSilence) {
			f1.i(this, eventTime, skipSilence);
		}

		@Override
		public void l(int audioSessionId) {
		}

		@Override
		public void I(g1.a_2 eventTime, int audioSessionId, long elapsedRealtimeMs) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioSessionId(realTime, audioSessionId, elapsedRealtimeMs);
			}
		}

		@Override
		public void K0(g1.a_2 eventTime, d_2 decoderCounters) {
			// Disabling audio clears both values, so the next statistics sample reports an audio
			// bitrate of 0.
			audioDecoderCounters = null;
			audioFormat = null;
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioDisabled(realTime, decoderCounters);
			}
		}

		@Override
		public void l0(g1.a_2 eventTime, Exception e) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioDecoderError(realTime, e);
			}
		}

		@Override
		public void y(g1.a_2 eventTime,
				String decoderName, long initializedTimestampMs, long initializationDurationMs) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioDecoderInitialized(realTime,
						decoderName, initializedTimestampMs, initializationDurationMs);
			}
		}

		@Override
		public void s(g1.a_2 eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioSinkUnderrun(realTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
			}
		}

		@Override
		public void q0(g1.a_2 eventTime, Exception e) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onAudioSinkError(realTime, e);
			}
		}

		@Override
		public void z(int priority, long mediaStartTimeMs, long mediaEndTimeMs) {
		}

		@Override
		public void h0(g1.a_2 eventTime, boolean playing) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onIsPlayingChanged(realTime, playing);
			}
		}

		@Override
		public void x(g1.a_2 eventTime, Exception e) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onVideoDecoderError(realTime, e);
			}
		}

		@Override
		@Deprecated
		public void G0(g1.a_2 eventTime, Format format) {
			f1.q(this, eventTime, format);
		}

		@Override
		public void Z(g1.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onVideoDecoderInitialized(realTime,
						decoderName, initializedTimestampMs, initializationDurationMs);
			}
		}

		@Override
		public void k0(r1 player, r1.d_2 events) {
		}

		@Override
		public void v(g1.a_2 eventTime, d_2 decoderCounters) {
			// Kept for getVideoDecoderCounters and for the displayed and dropped frame counts in
			// getStreamStatistics.
			videoDecoderCounters = decoderCounters;
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onVideoDecoderCounters(realTime, decoderCounters);
			}
		}

		@Override
		public void F0(g1.a_2 eventTime, d_2 decoderCounters) {
			// Disabling video clears both values, so getStreamStatistics falls back to its values
			// for disabled video and q treats the next state 3 as having no video format.
			videoDecoderCounters = null;
			videoFormat = null;
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onVideoDisabled(realTime, decoderCounters);
			}
		}

		@Override
		public void O(g1.a_2 eventTime, String decoderName) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDecoderName(realTime, decoderName);
			}
		}

		@Override
		public void t(g1.a_2 eventTime, int width, int height) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onSurfaceSizeChanged(realTime, width, height);
			}
		}

		@Override
		public void v0(g1.a_2 eventTime, int reason) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onPlaybackSuppressed(realTime, reason);
			}
		}

		@Override
		@Deprecated
		public void n0() {
			s1.n(this);
		}

		@Override
		public void A(g1.a_2 eventTime, c0 mediaLoadData) {
			// track type 0 (default) or 2 (video)
			if (mediaLoadData.b == 0 ||
					mediaLoadData.b == 2) {
				// Recorded regardless of listeners; getStreamStatistics prefers it over
				// videoFormat for downloadingBitrate.
				downloadFormat = mediaLoadData.c;
			}

			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDownstreamFormatChanged(realTime, mediaLoadData);
			}
		}

		@Override
		public void L(g1.a_2 eventTime, Exception e) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDrmSessionError(realTime, e);
			}
		}

		@Override
		public void Y(g1.a_2 eventTime, boolean playWhenReady, int reason) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onPlayWhenReadyChanged(realTime, playWhenReady, reason);
			}
		}

		@Override
		public void b0(g1.a_2 eventTime) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDrmSessionAcquired(realTime);
			}
		}

		@Override
		public void D0(g1.a_2 eventTime, int totalLoadsPending, long totalBytesLoaded, long bitrateEstimate) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onBytesTransferred(realTime, totalLoadsPending, totalBytesLoaded, bitrateEstimate);
			}
		}

		@Override
		public void H(g1.a_2 eventTime, Object output, long renderTimeMs) {
			// Player listeners hear of the first frame before the early return, so they are told
			// even when no analytics listener exists.
			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onRenderedFirstFrame();
			}
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onRenderedFirstFrame(realTime, output, renderTimeMs);
			}
		}

		@Override
		public void B0(g1.a_2 eventTime, h1 mediaItem, int reason) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onMediaItemTransition(realTime, reason);
			}
		}

		@Override
		public void C(g1.a_2 eventTime, z loadEvent, c0 mediaLoadData) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onLoadStarted(realTime, loadEvent, mediaLoadData);
			}
		}

		@Override
		public void V0(g1.a_2 eventTime) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDrmKeysLoaded(realTime);
			}
		}

		@Override
		public void O0(g1.a_2 eventTime) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDrmKeysRestored(realTime);
			}
		}

		@Override
		public void g(q1 playbackParameters) {
		}

		@Override
		public void F(g1.a_2 eventTime, c0 mediaLoadData) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onUpstreamDiscarded(realTime, mediaLoadData);
			}
		}

		@Override
		public void w(g1.a_2 eventTime, boolean isLoading) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onIsLoadingChanged(realTime, isLoading);
			}
		}

		@Override
		public void W(g1.a_2 eventTime, z loadEventInfo, c0 mediaLoadData) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onLoadCompleted(realTime, loadEventInfo, mediaLoadData);
			}
		}

		@Override
		@Deprecated
		public void y0(g1.a_2 eventTime, String decoderName, long initializationDurationMs) {
			f1.p(this, eventTime, decoderName, initializationDurationMs);
		}

		@Override
		@Deprecated
		public void E(g1.a_2 eventTime, String decoderName, long initializationDurationMs) {
			f1.a(this, eventTime, decoderName, initializationDurationMs);
		}

		@Override
		@Deprecated
		public void k(g1.a_2 eventTime, int reason, d_2 decoderCounters) {
			f1.d(this, eventTime, reason, decoderCounters);
		}

		@Override
		@Deprecated
		public void P(g1.a_2 eventTime, int reason, Format format) {
			f1.f(this, eventTime, reason, format);
		}

		@Override
		@Deprecated
		public void Q(g1.a_2 eventTime, int sessionId, d_2 decoderCounters) {
			f1.c(this, eventTime, sessionId, decoderCounters);
		}

		@Override
		@Deprecated
		public void c0(g1.a_2 eventTime, int sessionId, String decoderName, long initializationDurationMs) {
			f1.e(this, eventTime, sessionId, decoderName, initializationDurationMs);
		}

		@Override
		@Deprecated
		public void U(g2 timeline, Object manifest, int reason) {
			s1.q(this, timeline, manifest, reason);
		}

		@Override
		public void G(g1.a_2 eventTime, com.google.android.exoplayer2.q2.a_2 metadata) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onMetadata(realTime, metadata);
			}
		}

		@Override
		public void m0(boolean isLoading) {
			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onLoadingChanged(isLoading);
			}
		}

		@Override
		public void j() {
			// Decrements only while positive and then reports the processed seek; n also
			// decrements, on reason 1, so a single seek can reduce the count twice.
			if (pendingSeekCount > 0) {
				pendingSeekCount--;
			}
			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onSeekProcessed();
			}
		}

		@Override
		public void x0(g1.a_2 eventTime) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDrmKeysRemoved(realTime);
			}
		}

		@Override
		@Deprecated
		public void j0(g1.a_2 eventTime, int k) {
			f1.l(this, eventTime, k);
		}

		@Override
		public void R(g1.a_2 eventTime, long count, int k) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onVideoFrameProcessingOffset(realTime, count, k);
			}
		}

		@Override
		public void r(boolean playWhenReady, int reason) {
			// Takes the new playWhenReady from the callback but reads the state through
			// getPlaybackState, so a change in either value reaches notifyPlayerStateChanged.
			notifyPlayerStateChanged(playWhenReady, getPlaybackState());
		}

		@Override
		@Deprecated
		public void f0(g1.a_2 eventTime, boolean playWhenReady, int playbackState) {
			f1.k(this, eventTime, playWhenReady, playbackState);
		}

		@Override
		@Deprecated
		public void g0(g1.a_2 eventTime) {
			f1.g(this, eventTime);
		}

		@Override
		public void M0(float volume) {
			com.google.android.exoplayer2.k2.r.b(this, volume);
		}

		@Override
		public void H0(g1.a_2 eventTime, float volume) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onVolumeChanged(realTime, volume);
			}
		}

		@Override
		public void T0(g1.a_2 eventTime, z loadEvent, c0 mediaLoadData, IOException error, boolean wasCanceled) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onLoadError(realTime, loadEvent, mediaLoadData, error, wasCanceled);
			}
		}

		@Override
		public void S0(int cueGroupArrayIndex, boolean cueGroupArrayCleared) {
			com.google.android.exoplayer2.m2.c_2.b(this, cueGroupArrayIndex, cueGroupArrayCleared);
		}

		@Override
		public void d0(r1 player, g1.b_2 playerEvents) {
			f1.h(this, player, playerEvents);
		}

		@Override
		public void X(int width, int height) {
		}

		@Override
		public void S(g1.a_2 eventTime, String decorderName) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onDecoderReleased(realTime, decorderName);
			}
		}

		@Override
		public void r0(r1.b_2 availableCommands) {
			s1.a(this, availableCommands);
		}

		@Override
		public void K(i1 mediaMetadata) {
			s1.f(this, mediaMetadata);
		}

		@Override
		public void U0(boolean isLoading) {
		}

		@Override
		public void J0(g1.a_2 eventTime, z0 trackGroups, com.google.android.exoplayer2.u2.l selections) {
			if (debugEnabled) {
				Log.i(TAG, "onTracksChanged (analytics)");
			}

			// Track data is refreshed from player.q0() before the listener check, so trackManager
			// holds current track data whether or not anyone listens, and getTrackInfos below
			// reads from it.
			trackManager.updateTracks(player.q0());

			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);

			// Three views over the same four renderer slots: the selected indices, the override
			// selections and the indices that are playing.
			Player.TrackInfo[][] trackInfos = getTrackInfos();
			int[] selectedIndices = getRendererSelectedIndices(false);
			int[] overrideIndices = getRendererSelectedIndices(true);
			int[] playingIndices = getRendererTrackIndices();

			for (AnalyticsListener listener : eventListeners) {
				listener.onTracksChanged(realTime, trackInfos, selectedIndices, overrideIndices, playingIndices);
			}
		}

		@Override
		public void i0(g1.a_2 eventTime, com.google.android.exoplayer2.x2.z videoSize) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);

			for (AnalyticsListener listener : eventListeners) {
				listener.onVideoSizeChanged(realTime, videoSize.a, videoSize.b, videoSize.c, videoSize.d);
			}
		}

		@Override
		public void c(com.google.android.exoplayer2.x2.z videoSize) {
			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onVideoSizeChanged(videoSize.a, videoSize.b, videoSize.c, videoSize.d);
			}
		}

		@Override
		public void a(boolean skipSilenceEnabled) {
			com.google.android.exoplayer2.k2.r.a(this, skipSilenceEnabled);
		}

		@Override
		public void I0(g1.a_2 eventTime, z loadEvent, c0 mediaLoadData) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onLoadCanceled(realTime, loadEvent, mediaLoadData);
			}
		}

		@Override
		public void D(List<com.google.android.exoplayer2.q2.a_2> cues) {
		}

		@Override
		@Deprecated
		public void u(g1.a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			f1.r(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
		}

		@Override
		public void E0(g1.a_2 eventTime, i1 mediaMetadata) {
			f1.j(this, eventTime, mediaMetadata);
		}

		@Override
		public void P0(g1.a_2 eventTime, x0 error) {
			if (eventListeners.isEmpty()) {
				return;
			}
			// Unlike i, this path returns before the release-timeout check when no analytics
			// listener exists, and it checks silently so only i logs the warning.
			if (isReleaseTimeout(error, true)) {
				return;
			}
			x0 noAnrError = maybeReplaceError(error);
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onPlayerError(realTime, noAnrError);
			}
		}

		@Override
		public void T(g1.a_2 eventTime, int state) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onPlaybackStateChanged(realTime, state);
			}
		}

		@Override
		@Deprecated
		public void V(g1.a_2 eventTime) {
			f1.n(this, eventTime);
		}

		@Override
		public void a0(g1.a_2 eventTime, Format format, com.google.android.exoplayer2.l2.g decoderReuse) {
			// Recorded before the listener check; q reads it to decide whether state 3 ends
			// masking, and getStreamStatistics reads it for bitrate, frame rate and size.
			videoFormat = format;
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onVideoInputFormatChanged(realTime, format, decoderReuse);
			}
		}

		@Override
		@Deprecated
		public void b(boolean playWhenReady, int state) {
			s1.j(this, playWhenReady, state);
		}

		@Override
		@Deprecated
		public void e(int reason) {
			s1.k(this, reason);
		}

		@Override
		public void e0(g1.a_2 eventTime, List<com.google.android.exoplayer2.q2.a_2> metadataList) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onStaticMetadataChanged(realTime, metadataList);
			}
		}

		@Override
		@Deprecated
		public void f(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			com.google.android.exoplayer2.x2.v.b(this, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
		}

		@Override
		public void n(r1.f oldPosition, r1.f newPosition, int reason) {
			// Only reason 1 decrements pendingSeekCount here; the decrement runs without the
			// positive check that j uses.
			if (reason == 1) {
				pendingSeekCount--;
			}
			for (Player.PlayerEventListener playerListener : playerListeners) {
				playerListener.onPositionDiscontinuity(reason);
			}
		}

		@Override
		@Deprecated
		public void w0(g1.a_2 eventTime, Format format) {
			f1.b(this, eventTime, format);
		}

		@Override
		public void z0(g1.a_2 eventTime, q1 playbackParameters) {
			if (eventListeners.isEmpty()) {
				return;
			}
			AnalyticsListener.EventTime realTime = createEventTime(eventTime);
			for (AnalyticsListener listener : eventListeners) {
				listener.onPlaybackParametersChanged(realTime);
			}
		}
	}

	private final Context context;
	/**
	 * CopyOnWriteArrayList lets listeners be added while a callback is iterating; each loop sees
	 * the snapshot taken when it started.
	 */
	private final CopyOnWriteArrayList<Player.PlayerEventListener> playerListeners;
	private final CopyOnWriteArrayList<AnalyticsListener> eventListeners;
	private final CopyOnWriteArrayList<Player.MetadataListener> metadataListeners;
	private final CopyOnWriteArrayList<Player.CueListener> cueListeners;
	/**
	 * Null until createPlayer runs inside onContentTypeKnown, and null again after releasePlayer;
	 * most package methods check it before use.
	 */
	private e2 player;
	/**
	 * Scratch window: timeline.n writes into it in updateLiveOffset and in the debug logs of the
	 * position getters, so no value read from it survives another call.
	 */
	private final g2.c_2 window;
	private final TimelineHelper timelineHelper;

	private final String userAgent;
	private final TrackSelectionAdapter trackManager;
	private final MediaSourceProvider mediaSourceProvider;
	private final StreamStatistics streamStatistics;

	/**
	 * Request of the current play(); startPlayback throws if it was never set, and createPlayer,
	 * onContentTypeKnown and getStreamStatistics read it.
	 */
	private Player.MediaRequest playArgs;
	private final ComponentListener componentListener;
	private boolean muted;
	private float volume;
	/**
	 * -1 until known; play() resets it, and onContentTypeKnown stores the resolved value before
	 * createPlayer reads it for the buffer values.
	 */
	private int contentType;
	private boolean playWhenReady;
	private boolean wakeModeEnabled;
	/**
	 * -1 unless setBufferSize was called; it is read only in createPlayer, so a new value takes
	 * effect at the next play().
	 */
	private int targetBufferBytes;

	/**
	 * Number of seek completions still expected; while above 0, the position getters report
	 * maskingPositionMs instead of the player's position.
	 */
	private int pendingSeekCount;
	private long maskingPositionMs; // absolute position
	private long liveWindowOffset; // offset between stream time and our clock
	/**
	 * Set on state 3 and cleared by onContentTypeKnown and stopPlayer; it gates the repositioning
	 * in setPlayWhenReady.
	 */
	private boolean hasBeenReady;

	private g2 timeline;
	/**
	 * ranges holds start positions from timelineHelper.getPositionMs and adjustedRanges the
	 * matching absolute starts; onSegmentsUpdated fills both to the same length and order.
	 */
	private Player.TimeRange[] ranges;
	private Player.TimeRange[] adjustedRanges;
	/**
	 * SegmentList.EMPTY after resetState; onContentTypeKnown replaces it with a
	 * SegmentUpdateCallback for each prepared stream.
	 */
	private SegmentList segments;

	private i0 transferListener;
	/**
	 * Same object as transferListener, both taken from createBandwidthMeter in createPlayer;
	 * getStreamStatistics reads it for inputBitrate.
	 */
	private h bandwidthMeter;
	private LiveWindowTracker liveWindowTracker;
	private Surface surface;
	private SurfaceHolderWrapper surfaceHolder;
	private TextureView textureView;
	/**
	 * Assigned in onContentTypeKnown; code that calls clock.now(), such as updateLiveOffset,
	 * negative start positions and the seek logging, depends on it having been set.
	 */
	private PlaybackClock clock;
	private Format videoFormat;
	private Format audioFormat;
	private Format downloadFormat;
	private d_2 videoDecoderCounters;
	private d_2 audioDecoderCounters;

	/**
	 * Last playing flag sent to player listeners; together with playbackState it suppresses
	 * repeated onPlayerStateChanged calls.
	 */
	private boolean playing;

	/**
	 * Builds listener lists and helpers only; no player exists until play() has a content type.
	 */
	SmlPlayerImpl(Context context) {
		Log.i(TAG, "Init SmlExoPlayer 2.14.5.6");
		this.context = context;
		// Starts at 0, so the first startPlayback uses generation 1.
		playGeneration = 0;
		componentListener = new ComponentListener();

		// components that notify external listeners:
		playerListeners = new CopyOnWriteArrayList<>();
		eventListeners = new CopyOnWriteArrayList<>();
		metadataListeners = new CopyOnWriteArrayList<>();
		cueListeners = new CopyOnWriteArrayList<>();

		// State 1 is also what getPlaybackState reports without a player, so the first
		// notifyPlaybackState in play() sends nothing while playWhenReady is still false.
		playbackState = 1;
		window = new g2.c_2();
		timelineHelper = new TimelineHelper();
		trackManager = new TrackSelectionAdapter();
		muted = false;
		volume = 1;
		contentType = -1;
		playWhenReady = false;

		// Gives ranges and segments non-null values before any stream is prepared.
		resetState();

		userAgent = p0.i0(context,
				context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

		// new Handler() binds to the looper of the constructing thread, so this constructor must
		// run on a thread that has one.
		mediaSourceProvider = new MediaSourceProvider(context,
				new Handler(), componentListener, userAgent, trackManager);

		streamStatistics = new StreamStatistics();
		targetBufferBytes = -1;
	}

	/**
	 * Matches a player error whose cause is a d1 with b equal to 1. silent suppresses the warning
	 * so that only one of the two callers logs it.
	 */
	private boolean isReleaseTimeout(x0 error, boolean silent) {
		if (error.getCause() instanceof d1) {
			d1 timeout = (d1) error.getCause();
			if (timeout.b == 1) {
				if (!silent) {
					Log.w(TAG, "ignore release timeout", timeout);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The generation is bumped before either path, so a result from an earlier request carries an
	 * older number and onContentTypeKnown drops it. Example: play(A) starts generation 1 and waits
	 * on MediaSourceResolver; play(B) with a known content type runs generation 2 at once; A's
	 * late callback carrying 1 is then ignored.
	 */
	private void startPlayback() {
		if (playArgs == null) {
			throw new IllegalStateException("Play start args was not set");
		}
		playGeneration = nextPlayGeneration();
		if (playArgs.contentType != -1) {
			onContentTypeKnown(playArgs.contentType, playGeneration);
		} else {
			// A per-request user agent wins; a null or empty one falls back to the one built in
			// the constructor.
			String ua = TextUtils.isEmpty(playArgs.userAgent) ? userAgent : playArgs.userAgent;
			MediaSourceResolver.resolve(playArgs.uri, playArgs.mediaType,
					ua, playArgs.drmProperties, playGeneration, this::onContentTypeKnown);
		}
	}

	/**
	 * Masking holds while the player's timeline reports q() or seeks are still pending; callers
	 * must have checked that player is not null.
	 */
	private boolean isMaskingPosition() {
		return player.f().q() || pendingSeekCount > 0;
	}

	/**
	 * Without a player the value is returned unchanged.
	 */
	private long toPeriodPosition(long positionMs) {
		return player != null ? timelineHelper.getPeriodPosition(player.f(), positionMs) : positionMs;
	}

	/**
	 * A masking position of exactly 0 counts as no explicit target, and the live absolute position
	 * is used when known; this is why onContentTypeKnown stores a start position of 0 as 1.
	 */
	private long getMaskingAbsolutePosition() {
		long livePos = getLiveAbsolutePosition();
		return livePos != TIME_UNSET && maskingPositionMs == 0 ? livePos : maskingPositionMs;
	}

	/**
	 * Same rule as the absolute variant, but an explicit target is converted with toWindowPosition
	 * against whatever timeline the player has now.
	 */
	private long getMaskingWindowPosition() {
		long livePos = getLiveWindowPosition();
		if (livePos != TIME_UNSET && maskingPositionMs == 0) {
			return livePos;
		}
		g2 timeline = player.f();
		return timelineHelper.toWindowPosition(timeline, maskingPositionMs);
	}

	/**
	 * Always four slots indexed by renderer; without a player each slot is -2.
	 */
	private int[] getRendererTrackIndices() {
		int[] trackIndices = new int[4];
		for (int i = 0; i < 4; ++i) {
			trackIndices[i] = getRendererTrackIndex(i);
		}
		return trackIndices;
	}

	/**
	 * Unlike the fixed four-slot helpers, the length here follows player.u0(), so player must
	 * exist.
	 */
	private int[] getRendererTypes() {
		int count = player.u0();
		int[] trackGroupTypes = new int[count];
		for (int i = 0; i < count; ++i) {
			trackGroupTypes[i] = player.v0(i);
		}
		return trackGroupTypes;
	}

	private int[] getRendererSelectedIndices(boolean override) {
		int[] selectedIndices = new int[4];
		for (int i = 0; i < 4; ++i) {
			selectedIndices[i] = getRendererSelectedIndex(i, override);
		}
		return selectedIndices;
	}

	/**
	 * The outer array always has four entries; inner lengths come from getTrackGroupCount, so
	 * without a player every inner array is empty.
	 */
	private Player.TrackInfo[][] getTrackInfos() {
		Player.TrackInfo[][] trackInfos = new Player.TrackInfo[4][];

		for (int rendererIndex = 0; rendererIndex < 4; rendererIndex++) {
			trackInfos[rendererIndex] = new Player.TrackInfo[getTrackGroupCount(rendererIndex)];
			for (int groupIndex = 0; groupIndex < trackInfos[rendererIndex].length; ++groupIndex) {
				trackInfos[rendererIndex][groupIndex] = getTrackInfo(rendererIndex, groupIndex);
			}
		}

		return trackInfos;
	}

	/**
	 * Builds the player from playArgs and contentType, so callers must set both first and must
	 * have released any previous instance.
	 */
	private void createPlayer() {
		g.g(player == null);

		// Defaults of 2500 and 5000 ms; content type 3 lowers both to 100. They go to the load
		// control together with the two 50000 values and targetBufferBytes.
		int minBufferMs = 2500,
				minLiveBufferMs = 5000;

		if (contentType == 3) {
			minBufferMs = minLiveBufferMs = 100;
		}

		u0.a_2 loadControlBuilder = new u0.a_2();
		loadControlBuilder.b(50000, 50000,
				minBufferMs, minLiveBufferMs);
		loadControlBuilder.c(targetBufferBytes);
		u0 loadControl = loadControlBuilder.a();

		// The meter created for this request is kept twice: as bandwidthMeter for
		// getStreamStatistics and as transferListener for createMediaSource in onContentTypeKnown.
		com.google.android.exoplayer2.v2.s meter = mediaSourceProvider.createBandwidthMeter(playArgs);
		bandwidthMeter = meter;
		transferListener = meter;

		// Track preferences come from the current request; play() has already released
		// trackManager, so selection starts over for each stream.
		trackManager.initialize(context, playArgs.bandwidthFraction,
				playArgs.preferredAudioLanguages, playArgs.preferredTextLanguages, playArgs.preferredLanguages);

		w0 renderersFactory = new SmlRenderersFactory(context, playArgs.renderersConfig);
		renderersFactory.i(playArgs.tunneling);

		if (debugEnabled) {
			Log.i(TAG, "create exoplayer instance on thread: " + Thread.currentThread().getName());
		}

		player = new e2.b_2(context,
				renderersFactory,
				trackManager.getTrackSelector(),
				new com.google.android.exoplayer2.s2.v(context, new com.google.android.exoplayer2.o2.h()),
				loadControl,
				meter,
				new e1(com.google.android.exoplayer2.w2.h.a)).x();

		// componentListener is registered through h0 and d0; releasePlayer removes it again
		// through B0 and F0.
		player.h0(componentListener);
		player.d0(componentListener);
	}

	/**
	 * Replaces an error only when its b field is 0 and the tracker, which exists after the first
	 * onContentTypeKnown, reports g() as behind the live window; otherwise the argument, even if
	 * null, comes back unchanged.
	 */
	private x0 maybeReplaceError(x0 originError) {
		if (originError != null && originError.b == 0 &&
				liveWindowTracker != null && liveWindowTracker.isBehindLiveWindow(originError.g())) {

			// source errors behind the live window are reported as a different source error
			return x0.d(new com.google.android.exoplayer2.s2.n());
		}
		return originError;
	}

	private void notifyPlaybackState() {
		notifyPlayerStateChanged(isPlaying(), getPlaybackState());
	}

	/**
	 * Sends onPlayerStateChanged only when the pair changes. Example: (true, 3) after (true, 3)
	 * sends nothing; a following (false, 3) is sent and then stored.
	 */
	private void notifyPlayerStateChanged(boolean playing, int playbackState) {
		if (this.playing != playing || this.playbackState != playbackState) {
			for (Player.PlayerEventListener listener : playerListeners) {
				listener.onPlayerStateChanged(playing, playbackState);
			}
			this.playing = playing;
			this.playbackState = playbackState;
		}
	}

	/**
	 * Computes the offset at most once per prepared stream: it needs a ready, non-empty timeline
	 * and an unset offset. A value from the provider wins; otherwise only a single-window timeline
	 * whose end trails the clock yields an offset.
	 */
	private void updateLiveOffset() {
		if (timeline != null && timeline.p() > 0 &&
				liveWindowOffset == TIME_UNSET &&
				CollectionUtils.isWindowReady(timeline, window)) {

			long durationMs = mediaSourceProvider.getLiveOffset();
			if (durationMs != TIME_UNSET) {
				// Example: a provider value of 1000000 with clock.now() at 1030000 gives an offset
				// of -30000.
				liveWindowOffset = durationMs - clock.now();
			} else if (timeline.p() == 1) {
				timeline.n(0, window);

				if (window.f != TIME_UNSET &&
						window.d() != TIME_UNSET) {

					long now = clock.now();
					// window end lags behind the clock by more than 2.5 s
					if (now - (window.f + window.d()) > 2500) {
						// Example: window.f 900000 and window.d() 60000 against a now of 1000000
						// give a lag of 40000, above 2500, so the offset becomes 900000 plus
						// window.b() minus the clock.
						liveWindowOffset = (window.f + window.b()) - clock.now();
					}
				}
			}
		}
	}

	/**
	 * Runs once per accepted generation and prepares in a fixed order: player creation, track
	 * overrides, video output, clock and segments, optional start seek, media source, then wake
	 * mode, the call to z0 and volume.
	 */
	private void onContentTypeKnown(int newContentType, int generation) {
		if (generation != playGeneration) {
			Log.w(TAG, "got stale contentTypeKnown event, ignoring");
			return;
		}
		contentType = newContentType;
		createPlayer();

		if (player == null) {
			return;
		}

		// Reset so updateLiveOffset computes a fresh offset for this stream.
		liveWindowOffset = TIME_UNSET;
		// Track arguments below -2 are normalized: video and audio become -1, text becomes -2.
		// Example: videoTrackIndex -5 goes in as -1. Values of -2 and above pass through unchanged.
		trackManager.applyOverride(getRendererTypes(),
				playArgs.videoTrackIndex < -2 ? -1 : playArgs.videoTrackIndex,
				playArgs.audioTrackIndex >= -2 ? playArgs.audioTrackIndex : -1,
				playArgs.textTrackIndex >= -2 ? playArgs.textTrackIndex : -2);
		// Applies the playWhenReady stored by setPlayWhenReady, which may have been set before any
		// player existed.
		player.N0(playWhenReady);

		// Output priority is textureView, then surfaceHolder, then surface; setVideoSurfaceHolder
		// clears the other two, and a null surface still reaches R0.
		if (textureView != null) {
			player.T0(textureView);
		} else if (surfaceHolder != null) {
			player.S0(surfaceHolder);
		} else {
			player.R0(surface);
		}

		// The clock has to be set before the start position is resolved, because a negative start
		// is added to clock.now().
		PlaybackClock.ClockConfig clockConfig = new PlaybackClock.ClockConfig(playArgs.clockConfig);
		clock = clockConfig;
		timelineHelper.setClockConfig(clockConfig);

		// A new callback per stream routes segment updates to onSegmentsUpdated.
		segments = new SegmentUpdateCallback(this::onSegmentsUpdated);

		boolean hasStartPosition = playArgs.startPositionMs != TIME_UNSET;
		if (hasStartPosition) {
			long startPositionMs = playArgs.startPositionMs;
			// 0 becomes 1 so that the masking getters don't read maskingPositionMs as having no
			// target. Negative example: -10000 with clock.now() at 500000 becomes 490000.
			if (startPositionMs == 0) {
				startPositionMs = 1;
			} else if (startPositionMs < 0) {
				// negative start position is relative to the clock
				startPositionMs += clock.now();
			}
			// Counts the start seek issued below; together with the increment after the media
			// source, a start position adds two pending seeks.
			pendingSeekCount++;
			maskingPositionMs = startPositionMs;
			// The offset shifts only the masked value: with an offset of 1000 and a start of 5000,
			// masking reports 6000 while player.e still receives 5000.
			if (playArgs.positionOffsetMs != TIME_UNSET) {
				maskingPositionMs = playArgs.positionOffsetMs + startPositionMs;
			}
			Log.d(TAG, "remember in prepare maskingAbsolutePositionMs as " +
					CollectionUtils.formatTime(maskingPositionMs));

			player.e(0, startPositionMs);
		}

		// A new tracker for each stream; maybeReplaceError and L0 use the current one.
		liveWindowTracker = new LiveWindowTracker();

		h0 mediaSource = mediaSourceProvider.createMediaSource(playArgs,
				newContentType, clock, null, liveWindowTracker, transferListener);

		// Counted for every prepare, whether or not a start position was given.
		pendingSeekCount++;

		// The second argument is true only when no start position was given.
		player.M0(mediaSource, !hasStartPosition);
		hasBeenReady = false;

		// Only the enabled case is applied here; switching wake mode at runtime goes through
		// setWakeModeEnabled.
		if (wakeModeEnabled) {
			player.O0(2);
		}

		player.z0();
		// Passing 0 while muted keeps the stored volume for when mute is lifted.
		player.U0(muted ? 0 : volume);
	}

	/**
	 * Rebuilds ranges and adjustedRanges from the segment list and notifies listeners only when
	 * adjustedRanges changed. An empty list or a missing timeline produces NO_RANGES.
	 */
	private void onSegmentsUpdated(int segmentIdx) {
		Player.TimeRange[] previous = adjustedRanges;

		if (timeline == null || segments.size() == 0) {
			adjustedRanges = ranges = NO_RANGES;
		} else {
			int count = segments.size();
			List<Player.TimeRange> resultRanges = new ArrayList<>(count),
					resultAdjustedRanges = new ArrayList<>(count);
			// The Long.MIN_VALUE markers mean that no segment has been kept yet, so the first
			// segment is never seen as overlapping or as a duplicate start.
			long endMs = Long.MIN_VALUE, prevStartMs = Long.MIN_VALUE;

			if (CollectionUtils.isWindowReady(timeline, window)) {
				SystemClock.elapsedRealtime();
			}

			// Segments are taken in list order. A segment whose start equals the start of the last
			// kept segment is dropped: after A at 0 for 10000, a second segment at 0 is skipped.
			for (int i = 0; i < count; ++i) {
				SegmentList.Segment segment = segments.get(i);

				long startMs = timelineHelper.getPositionMs(timeline, segment.windowIndex, segment.positionMs);
				long absoluteStartMs = timelineHelper.getAbsolutePositionMs(timeline, segment.windowIndex, segment.positionMs);
				long durationMs = segment.durationMs;

				// there could be two segments have equal starts:
				if (prevStartMs != startMs) {

					// overlapping segment is cut to start at the previous segment's end
					if (endMs > startMs) {
						// Example: after A at 0 for 10000, endMs is 10000; B at 8000 for 5000
						// overlaps by 2000 and becomes 10000 for 3000, in both relative and
						// absolute terms.
						long cutSize = endMs - startMs;
						startMs += cutSize;
						absoluteStartMs += cutSize;

						if (durationMs != TIME_UNSET) {
							durationMs -= cutSize;
							// A segment lying wholly inside the previous one, such as 8000 for
							// 1500 after one ending at 10000, ends at -500 and is dropped without
							// moving endMs.
							if (durationMs < 0) {
								continue;
							}
						}
					} else {
						endMs = startMs;
					}

					// At this point endMs equals startMs in both branches, so the range starts at
					// the trimmed or original start.
					resultRanges.add(new Player.TimeRange(endMs, durationMs));
					resultAdjustedRanges.add(new Player.TimeRange(absoluteStartMs, durationMs));

					// An unset duration stays unset in the published ranges but counts as 0 here,
					// so the next segment is trimmed only if it starts before this one.
					if (durationMs == TIME_UNSET) {
						durationMs = 0;
					}
					prevStartMs = startMs;
					endMs = startMs + durationMs;
				}
			}

			int rangeCount = resultRanges.size();
			// New arrays each time, so previous still holds the old ranges for the comparison below.
			ranges = resultRanges.toArray(new Player.TimeRange[rangeCount]);
			adjustedRanges = resultAdjustedRanges.toArray(new Player.TimeRange[rangeCount]);
		}

		// Only adjustedRanges is compared; listeners still receive both arrays.
		if (!Arrays.equals(previous, adjustedRanges)) {
			// The same playback position serves as event and current position, and player.d() is
			// replaced by 0 when no player exists.
			long currentTime = getPlaybackPosition();
			AnalyticsListener.EventTime eventTime = new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(),
					currentTime, currentTime, toPeriodPosition(currentTime), player != null ? player.d() : 0);

			for (AnalyticsListener listener : eventListeners) {
				listener.onRangesChanged(eventTime, ranges, adjustedRanges);
			}

			for (Player.PlayerEventListener listener : playerListeners) {
				listener.onSegmentsChanged();
			}
		}
	}

	private void releasePlayer() {
		// A second call finds player null and does nothing.
		if (player != null) {
			// Listeners are detached before the reference is dropped.
			player.A0();
			player.B0(componentListener);
			player.F0(componentListener);
			player = null;
		}
	}

	private void resetState() {
		adjustedRanges = ranges = NO_RANGES;
		segments = SegmentList.EMPTY;
	}

	/**
	 * The flag is kept even without a player; onContentTypeKnown applies it when the next stream
	 * is prepared.
	 */
	void setMuted(boolean muted) {
		this.muted = muted;
		if (player != null) {
			player.U0(muted ? 0 : volume);
		}
	}

	/**
	 * Before resuming a stream that has already been ready, checks whether the player's window and
	 * position still match the current playback position, and seeks there first with masking when
	 * they don't.
	 */
	void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		if (player != null) {
			// Repositioning is considered only when state 3 has been seen since the last prepare
			// or stop, play is being requested and player.r0() is false, the value isPlaying()
			// reports now.
			boolean behindLiveWindow = hasBeenReady && playWhenReady && !player.r0();

			if (behindLiveWindow) {
				g2 timeline = player.f();

				if (!timeline.q()) {
					// getPlaybackPosition may itself return a masked value, so during a pending
					// seek the target is that seek's position.
					Pair<Integer, Long> windowAndPos = timelineHelper.getWindowAndPosition(timeline, getPlaybackPosition());

					if (windowAndPos.first != player.i() ||
							windowAndPos.second == TIME_UNSET) {

						// Counts this seek so that the getters keep reporting maskingPositionMs
						// until the seek callbacks count it down.
						++pendingSeekCount;
						maskingPositionMs = timelineHelper.getAbsolutePositionMs(
								timeline, windowAndPos.first, windowAndPos.second);

						Log.i(TAG, "We're behind our timeline's window on resuming. Need to" +
								" reposition to window " + windowAndPos.first +
								" and position " + windowAndPos.second + " ms. Set masking absolute position to " +
								CollectionUtils.formatTime(maskingPositionMs));

						player.e(windowAndPos.first, windowAndPos.second);
					}
				}
			}

			player.N0(playWhenReady);
		}
	}

	/**
	 * Passes 2 when enabled and 0 otherwise; without a player only the flag is stored, and
	 * onContentTypeKnown applies it later.
	 */
	void setWakeModeEnabled(boolean enabled) {
		this.wakeModeEnabled = enabled;

		if (this.player != null) {
			this.player.O0(enabled ? 2 : 0);
		}
	}

	/**
	 * Handed to trackManager together with the debug flag, whether or not a player exists.
	 */
	void setSelectedTrack(int rendererIndex, int trackIndex) {
		trackManager.selectTrack(rendererIndex, trackIndex, debugEnabled);
	}

	void addEventListener(AnalyticsListener analyticsListener) {
		eventListeners.add(analyticsListener);
	}

	/**
	 * Read only by createPlayer, so it affects the next play(), not the current player.
	 */
	void setBufferSize(int bytesCount) {
		targetBufferBytes = bytesCount;
	}

	void addPlayerListener(Player.PlayerEventListener listener) {
		playerListeners.add(listener);
	}

	/**
	 * Clears surface and textureView so that onContentTypeKnown picks this holder. A null holder
	 * stores null, and the player receives the wrapper, not the raw holder.
	 */
	void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surface = null;
		this.surfaceHolder = surfaceHolder == null ? null
				: new SurfaceHolderWrapper(surfaceHolder, p0.B());
		this.textureView = null;

		if (player != null) {
			player.S0(this.surfaceHolder);
		}
	}

	void addCueListener(Player.CueListener listener) {
		cueListeners.add(listener);
	}

	/**
	 * Calls stopPlayer without the extra reset step.
	 */
	void stop() {
		stopPlayer(false);
	}

	/**
	 * Differs from getPlaybackPosition only when not masking, where it reads player.p0() instead
	 * of player.l(); getStreamStatistics divides their difference by 1000 for bufferDuration.
	 */
	long getCurrentPosition() {
		if (player == null) {
			return TIME_UNSET;
		} else {
			g2 timeline = player.f();
			if (isMaskingPosition()) {
				return getMaskingWindowPosition();
			} else {
				return timelineHelper.getPositionMs(timeline, player.i(), player.p0());
			}
		}
	}

	void stopPlayer(boolean willReset) {
		if (player == null) {
			return;
		}

		player.x();
		// Clearing it keeps setPlayWhenReady from repositioning until state 3 is reported again.
		hasBeenReady = false;

		if (willReset) {
			player.w(0);
		}
	}

	int getContentType() {
		return contentType;
	}

	/**
	 * While masking, reports the pending seek target; otherwise converts player.i() and player.l()
	 * through timelineHelper.getPositionMs. The debug branch only logs.
	 */
	long getPlaybackPosition() {
		if (player == null) {
			return TIME_UNSET;
		}

		g2 timeline = player.f();

		if (isMaskingPosition()) {
			long pos = getMaskingWindowPosition();

			if (debugEnabled) {
				Log.i(TAG, "Report masking position " + pos + " (absolute " + CollectionUtils.formatTime(maskingPositionMs) + ")");
			}

			return pos;
		}

		int windowIndex = player.i();
		long pos = player.l();

		long realPosition = timelineHelper.getPositionMs(timeline, windowIndex, pos);

		if (debugEnabled) {
			long absolutePosition = timelineHelper.getAbsolutePositionMs(timeline, windowIndex, pos);
			// timeline.n fills the shared window as a side effect of this debug read.
			long windowPosition = timeline.q() ? 0 :
					timeline.n(windowIndex, window).f, livePos = getLiveWindowPosition();
			Log.i(TAG, "Report " + realPosition + " (absolute " + CollectionUtils.formatTime(absolutePosition) +
					") for position " + pos + " in window " + windowIndex +
					" starting on " + (windowPosition == TIME_UNSET ? "(unset)" : CollectionUtils.formatTime(windowPosition)) +
					" buffered " + player.d() + " livelag " + (livePos != TIME_UNSET ? livePos : "(unset)")
			);
		}

		return realPosition;
	}

	/**
	 * Absolute counterpart of getPlaybackPosition: masking returns getMaskingAbsolutePosition,
	 * otherwise getAbsolutePositionMs of the same window and position.
	 */
	long getAbsolutePosition() {
		if (player == null) {
			return TIME_UNSET;
		}

		g2 timeline = player.f();

		if (isMaskingPosition()) {
			long pos = getMaskingAbsolutePosition();

			if (debugEnabled) {
				Log.i(TAG, "Report masking absolute position " + CollectionUtils.formatTime(pos));
			}

			return pos;
		}

		int windowIndex = player.i();
		long pos = player.l();

		long realPosition = timelineHelper.getAbsolutePositionMs(timeline, windowIndex, pos);

		if (debugEnabled) {
			long windowPosition = timeline.q() ? 0 :
					timeline.n(windowIndex, window).f, livePos = getLiveAbsolutePosition();

			Log.i(TAG, "Report absolute " + CollectionUtils.formatTime(realPosition) + " for position " + pos + " in window " + windowIndex +
					" starting on " + (windowPosition == TIME_UNSET ? "(unset)" : CollectionUtils.formatTime(windowPosition)) +
					" buffered " + player.d() + " liveposition " + (livePos != TIME_UNSET ? livePos : "(unset)")
			);
		}

		return realPosition;
	}

	long getDuration() {
		return player == null ? TIME_UNSET : timelineHelper.getDurationMs(player.f());
	}

	/**
	 * Returns TIME_UNSET until the window is ready, then the live offset, or -30000 while
	 * updateLiveOffset has not set one; seekTo uses the result as its upper bound.
	 */
	long getLiveWindowPosition() {
		if (player == null) {
			return TIME_UNSET;
		}

		g2 timeline = player.f();
		if (!CollectionUtils.isWindowReady(timeline, window)) {
			return TIME_UNSET;
		}

		return liveWindowOffset != TIME_UNSET ? liveWindowOffset : -30000; // default
	}

	/**
	 * Example: an offset of -30000 with clock.now() at 1000000 gives 970000.
	 */
	long getLiveAbsolutePosition() {
		long livePos = getLiveWindowPosition();
		if (livePos != TIME_UNSET) {
			return livePos + clock.now();
		}

		return TIME_UNSET;
	}

	long getWindowStart() {
		return player == null ? TIME_UNSET : timelineHelper.getWindowStartMs(player.f());
	}

	long getWindowEnd() {
		return player == null ? TIME_UNSET : timelineHelper.getWindowEndMs(player.f());
	}

	boolean isMuted() {
		return muted;
	}

	/**
	 * Set by startPlayback and compared in onContentTypeKnown to drop stale results.
	 */
	private int playGeneration;
	/**
	 * Wraps from Integer.MAX_VALUE to 0 instead of overflowing to a negative value; otherwise adds
	 * 1, so 7 becomes 8.
	 */
	private int nextPlayGeneration() {
		return playGeneration == Integer.MAX_VALUE ? 0 : playGeneration + 1;
	}

	/**
	 * Without a player this reports the stored playWhenReady, so play() notifies with the
	 * requested value until a player exists.
	 */
	boolean isPlaying() {
		return (player == null) ? (playWhenReady) : player.r0();
	}

	int getPlaybackState() {
		return player == null ? 1 : player.t0();
	}

	/**
	 * Last state sent to player listeners; the constructor sets it to 1.
	 */
	private int playbackState;

	/**
	 * -2 without a player, the same value getRendererSelectedIndex uses.
	 */
	int getRendererTrackIndex(int rendererIndex) {
		return player == null ? -2 : trackManager.getPlayingIndex(rendererIndex);
	}

	boolean isWakeModeEnabled() {
		return wakeModeEnabled;
	}

	int getRendererSelectedIndex(int rendererIndex, boolean override) {
		return player == null ? -2 : trackManager.getSelectedIndex(rendererIndex, override);
	}

	/**
	 * Refills and returns the same StreamStatistics object on each call, so a caller that holds on
	 * to it sees it overwritten by the next call.
	 */
	StreamStatistics getStreamStatistics() {
		if (playArgs == null) {
			streamStatistics.sourceType = 0;
		} else {
			// dvr needs a ready timeline, a request not flagged liveStream, and a start position
			// that is unset or not negative.
			boolean dvr = timeline != null && CollectionUtils.isWindowReady(timeline, window) &&
					!playArgs.liveStream &&
					(playArgs.startPositionMs == TIME_UNSET || playArgs.startPositionMs >= 0);

			// Only content types 0, 2 and 4 set sourceType; any other type leaves the value from
			// the previous call.
			if (contentType == 0) {
				streamStatistics.sourceType = dvr ? 6 : 5;
			} else if (contentType == 2) {
				streamStatistics.sourceType = dvr ? 3 : 2;
			} else if (contentType == 4) {
				streamStatistics.sourceType =
						playArgs.uri != null && playArgs.uri.startsWith("file://") ? 4 : 1;
			}
		}

		// update statistics from our format entities
		if (videoFormat != null) {
			streamStatistics.playingBitrate = streamStatistics.videoBitrate = videoFormat.bitrate;
			// Frame rate is stored in thousandths: 29.97 becomes 29970, and the -1 marker becomes
			// 0.
			streamStatistics.videoStreamFrameRate = (videoFormat.frameRate != -1.0F) ? (int) (videoFormat.frameRate * 1000) : 0;

			streamStatistics.videoWidth = videoFormat.width;
			streamStatistics.videoHeight = videoFormat.height;
		} else {
			// values for disabled video
			streamStatistics.playingBitrate = -1;
			streamStatistics.videoBitrate = 0;
			streamStatistics.videoStreamFrameRate = 0;

			streamStatistics.videoWidth = 0;
			streamStatistics.videoHeight = 0;
		}

		if (audioFormat != null) {
			streamStatistics.audioBitrate = audioFormat.bitrate;
		} else {
			streamStatistics.audioBitrate = 0;
		}

		// Prefers the last downstream format recorded by A, then the video input format, then -1.
		if (downloadFormat != null) {
			streamStatistics.downloadingBitrate = downloadFormat.bitrate;
		} else if (videoFormat != null) {
			streamStatistics.downloadingBitrate = videoFormat.bitrate;
		} else {
			streamStatistics.downloadingBitrate = -1;
		}

		// update available bitrates choices of the video renderer
		int trackIndex = 0;
		int trackCount = getTrackGroupCount(1);

		// With several video groups, the first group whose adaptive indices contain the playing
		// index supplies the list. Each listed index is looked up as a group of renderer 1, a null
		// format leaves 0, and the list is sorted: 3000000, 800000 and a null format give [0,
		// 800000, 3000000].
		if (trackCount > 1) {
			int selectedIndex = getRendererTrackIndex(1);

			for (; trackIndex < trackCount; trackIndex++) {
				Player.TrackInfo trackInfo = getTrackInfo(1, trackIndex);

				if (trackInfo.adaptiveTrackIndices != null) {
					boolean varianted = false;
					for (int i = 0; i < trackInfo.adaptiveTrackIndices.length; ++i) {
						if (trackInfo.adaptiveTrackIndices[i] == selectedIndex) {
							varianted = true;
							break;
						}
					}

					if (varianted) {
						streamStatistics.availableBitrates = new int[trackInfo.adaptiveTrackIndices.length];
						for (int i = 0; i < streamStatistics.availableBitrates.length; ++i) {
							Format element = getTrackInfo(1, trackInfo.adaptiveTrackIndices[i]).format;
							if (element != null) {
								streamStatistics.availableBitrates[i] = element.bitrate;
							}
						}

						Arrays.sort(streamStatistics.availableBitrates);
						break;
					}
				}
			}
		} else if (trackCount == 1) {
			// A single group reports its one bitrate; with no groups the list is cleared to null.
			streamStatistics.availableBitrates = new int[1];
			streamStatistics.availableBitrates[0] = getTrackInfo(1, 0).format.bitrate;
		} else {
			streamStatistics.availableBitrates = null;
		}

		// update buffer health
		streamStatistics.bufferDuration = (getCurrentPosition() - getPlaybackPosition()) / 1000.;

		// update real incoming bitrate meter
		streamStatistics.inputBitrate = (int) (bandwidthMeter != null ? bandwidthMeter.g() : 0);

		// count dropped video frames
		if (videoDecoderCounters != null) {
			streamStatistics.videoPicturesDisplayedCount = videoDecoderCounters.e;
			streamStatistics.videoPicturesDroppedCount = videoDecoderCounters.g;
		} else {
			streamStatistics.videoPicturesDisplayedCount = 0;
			streamStatistics.videoPicturesDroppedCount = 0;
		}

		// collect continuity statistics
		streamStatistics.sourceVideoContinuityCounterCount = 0;
		streamStatistics.sourceAudioContinuityCounterCount = 0;
		streamStatistics.sourceOverrunCount = 0;
		// Continuity and overrun counts are zeroed first and filled only when the current source
		// is a CountingMediaSource that has the matching counters.
		h0 mediaSource = mediaSourceProvider.getMediaSource();
		if (mediaSource instanceof CountingMediaSource) {
			CountingMediaSource countingSource = (CountingMediaSource) mediaSource;

			if (countingSource.getContinuityCounters() != null) {
				streamStatistics.sourceVideoContinuityCounterCount = countingSource.getContinuityCounters().video;
				streamStatistics.sourceAudioContinuityCounterCount = countingSource.getContinuityCounters().audio;
			}

			if (countingSource.getOverrunCounters() != null) {
				streamStatistics.sourceOverrunCount = countingSource.getOverrunCounters().count;
			}
		}

		return streamStatistics;
	}

	/**
	 * 0 without a player, so loops over groups do nothing.
	 */
	int getTrackGroupCount(int rendererIndex) {
		return player == null ? 0 : trackManager.getTrackCount(rendererIndex);
	}

	Player.TrackInfo getTrackInfo(int rendererIndex, int groupIndex) {
		return player == null ? null : trackManager.getTrackInfo(rendererIndex, groupIndex);
	}

	d_2 getVideoDecoderCounters() {
		return videoDecoderCounters;
	}

	Format getVideoFormat() {
		return videoFormat;
	}

	/**
	 * Tears down the previous stream (player, track selection, ranges and segments, video format),
	 * notifies the state, releases the media source and starts the new request. Mute,
	 * playWhenReady, wake mode and the video output carry over; volume returns to 1.
	 */
	void play(Player.MediaRequest playArgs) {
		releasePlayer();
		trackManager.release();
		resetState();

		videoFormat = null;
		notifyPlaybackState();
		// The media source provider is released, even when no player existed, only once state 1 is
		// reported: the last statistics sample still reads the old source's counters.
		mediaSourceProvider.release();
		volume = 1;
		// Stays -1 until onContentTypeKnown; a request that carries its own content type skips
		// resolution in startPlayback.
		contentType = -1;
		this.playArgs = playArgs;

		startPlayback();
	}

	/**
	 * Unlike play(), this also drops the video output references; the listener lists are kept.
	 */
	void release() {
		releasePlayer();
		mediaSourceProvider.release();
		trackManager.release();
		resetState();

		surface = null;
		surfaceHolder = null;
		textureView = null;
	}

	/**
	 * Takes a position in the same terms as getPlaybackPosition and clamps it to
	 * getLiveWindowPosition: against the default of -30000, a request of -5000 becomes -30000.
	 */
	void seekTo(long positionMs) {
		if (player == null) {
			return;
		}

		long maxPosition = getLiveWindowPosition();
		if (maxPosition != TIME_UNSET && positionMs > maxPosition) {
			positionMs = maxPosition;
		}

		g2 timeline = player.f();
		Pair<Integer, Long> windowAndPos = timelineHelper.getWindowAndPosition(timeline, positionMs);

		if (debugEnabled) {
			Log.i(TAG, "Request position " + windowAndPos.second + " in window " + windowAndPos.first +
					", rel=" + positionMs + ", abs=" +
					CollectionUtils.formatTime(positionMs + clock.now()));
		}

		// Adds 2 from a zero count and 1 when seeks are already pending: 0 becomes 2 and 2 becomes
		// 3. Both j and n with reason 1 decrement the count.
		pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
		// The target is stored as an absolute position, so getMaskingWindowPosition converts it
		// back against whatever timeline is current.
		maskingPositionMs = timelineHelper.getAbsolutePositionMs(timeline, windowAndPos.first, windowAndPos.second);
		player.e(windowAndPos.first, windowAndPos.second);
	}

	void seekToAbsolutePosition(long absolutePositionMs) {
		if (player == null) {
			return;
		}

		// Clamped to getLiveAbsolutePosition, which is the live offset plus clock.now().
		long livePosition = getLiveAbsolutePosition();
		if (livePosition != TIME_UNSET && absolutePositionMs > livePosition) {
			absolutePositionMs = livePosition;
		}

		g2 timeline = player.f();
		Pair<Integer, Long> windowAndPos = timelineHelper.getWindowAndAbsolutePosition(timeline, absolutePositionMs);

		if (debugEnabled) {
			Log.i(TAG, "Request absolute position " + windowAndPos.second + " in window " + windowAndPos.first +
					", abs=" + CollectionUtils.formatTime(absolutePositionMs));
		}

		pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
		maskingPositionMs = timelineHelper.getAbsolutePositionMs(timeline, windowAndPos.first, windowAndPos.second);
		player.e(windowAndPos.first, windowAndPos.second);
	}

	/**
	 * Sets the static flag, which all instances share.
	 */
	void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}
}
