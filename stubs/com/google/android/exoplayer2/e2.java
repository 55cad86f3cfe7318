// Stand-in for the media engine's player (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.j2.e1;
import com.google.android.exoplayer2.j2.g1;
import com.google.android.exoplayer2.s2.c0;
import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.s2.z;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.u2.k;
import com.google.android.exoplayer2.u2.l;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;
import com.google.android.exoplayer2.w2.p0;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Plays a media source without decoding: preparing reads the source's stream on a loader thread;
 * the first bytes give a one-window timeline, the track selection of the source's groups and the
 * ready state; a failed load gives a source error. The position runs on the clock while ready and
 * playing. Every listener event is delivered on the looper the player was built on; analytics
 * listeners hear each event before player listeners.
 */
public final class e2 implements r1 {
	private static final String TAG = "e2";
	private static final long TIME_UNSET = g2.TIME_UNSET;
	private static final long BYTES_REPORT_MS = 1000;

	private final Handler handler;
	private final Renderer[] renderers;
	private final com.google.android.exoplayer2.u2.n trackSelector;
	private final com.google.android.exoplayer2.v2.h bandwidthMeter;
	private final e1 analytics;
	private final com.google.android.exoplayer2.w2.h clock;
	private final CopyOnWriteArrayList<r1.e> listeners = new CopyOnWriteArrayList<>();
	private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
	private boolean delivering;

	private h0 source;
	private Loader loader;
	private g2 timeline = g2.EMPTY;
	private z0 trackGroups = z0.EMPTY;
	private boolean tracksKnown;
	private l selections;
	private int state = 1;
	private boolean playWhenReady;
	private boolean loading;
	private boolean released;
	private int windowIndex;
	private long basePositionMs;
	private long baseRealtimeMs;
	private float volume = 1;

	private e2(b_2 builder, Handler handler) {
		this.handler = handler;
		renderers = builder.renderersFactory.createRenderers();
		trackSelector = builder.trackSelector;
		bandwidthMeter = builder.bandwidthMeter;
		analytics = builder.analytics;
		clock = analytics.getClock();
		selections = new l(new k[renderers.length]);
		trackSelector.init(() -> handler.post(this::reselect), bandwidthMeter);
	}

	// ---- listeners

	public void h0(r1.e listener) {
		listeners.addIfAbsent(listener);
	}

	public void B0(r1.e listener) {
		listeners.remove(listener);
	}

	public void d0(g1 listener) {
		analytics.add(listener);
	}

	public void F0(g1 listener) {
		analytics.remove(listener);
	}

	/**
	 * Sends an event: analytics listeners first (with the event time at delivery), then player
	 * listeners. On the player's looper it is delivered at once, as a call from the app thread
	 * delivers its events before it returns (after the event being delivered, if any); from other
	 * threads it is posted there.
	 */
	private void emit(Consumer<r1.e> playerEvent, BiConsumer<g1, g1.a_2> analyticsEvent) {
		Runnable event = () -> {
			if (released) {
				return;
			}
			if (analyticsEvent != null) {
				g1.a_2 time = new g1.a_2(clock.c(), timeline, windowIndex, l(), l(), d());
				analytics.dispatch(listener -> analyticsEvent.accept(listener, time));
			}
			if (playerEvent != null) {
				for (r1.e listener : listeners) {
					playerEvent.accept(listener);
				}
			}
		};
		if (Looper.myLooper() != handler.getLooper()) {
			handler.post(() -> deliver(event));
		} else {
			deliver(event);
		}
	}

	private void deliver(Runnable event) {
		pendingEvents.add(event);
		if (!delivering) {
			delivering = true;
			try {
				for (Runnable next; (next = pendingEvents.poll()) != null; ) {
					next.run();
				}
			} finally {
				delivering = false;
			}
		}
	}

	// ---- state

	/** 1 idle, 2 buffering, 3 ready, 4 ended. */
	public int t0() {
		return state;
	}

	/** Ready and asked to play. */
	public boolean r0() {
		return playWhenReady && state == 3;
	}

	public void N0(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady) {
			return;
		}
		boolean wasPlaying = r0();
		rebase();
		this.playWhenReady = playWhenReady;
		emit(listener -> listener.r(playWhenReady, 1), (listener, time) -> listener.Y(time, playWhenReady, 1));
		playingChanged(wasPlaying);
	}

	private void setState(int newState) {
		if (state == newState) {
			return;
		}
		boolean wasPlaying = r0();
		rebase();
		state = newState;
		emit(listener -> listener.q(newState), (listener, time) -> listener.T(time, newState));
		playingChanged(wasPlaying);
	}

	private void playingChanged(boolean wasPlaying) {
		boolean playing = r0();
		if (playing != wasPlaying) {
			emit(listener -> listener.U0(playing), (listener, time) -> listener.h0(time, playing));
		}
	}

	private void setLoading(boolean isLoading) {
		if (loading != isLoading) {
			loading = isLoading;
			emit(listener -> listener.m0(isLoading), (listener, time) -> listener.w(time, isLoading));
		}
	}

	// ---- position

	/** Position in the current window, ms; runs on the clock while playing. */
	public long l() {
		return r0() ? basePositionMs + clock.c() - baseRealtimeMs : basePositionMs;
	}

	/** Buffered position (nothing is buffered ahead without demuxing). */
	public long p0() {
		return l() + d();
	}

	/** Buffered duration ahead of the position, ms. */
	public long d() {
		return 0;
	}

	public int i() {
		return windowIndex;
	}

	private void rebase() {
		setPosition(l());
	}

	private void setPosition(long positionMs) {
		basePositionMs = positionMs;
		baseRealtimeMs = clock.c();
	}

	/** Seeks to a position (TIME_UNSET: the window's default position) in a window. */
	public void e(int windowIndex, long positionMs) {
		// No checks here. The library throws IllegalSeekPositionException for a window index past
		// a non-empty timeline, and its seeks outside idle move to buffering, while this stub
		// leaves the state as it is.
		long target = positionMs;
		if (target == TIME_UNSET) {
			target = timeline.q() || windowIndex >= timeline.p() ? 0 : timeline.n(windowIndex, new g2.c_2()).b();
		}
		r1.f oldPosition = new r1.f(this.windowIndex, l());
		r1.f newPosition = new r1.f(windowIndex, target);
		this.windowIndex = windowIndex;
		setPosition(target);
		long processed = target;
		emit(null, (listener, time) -> listener.A0(time));
		emit(listener -> listener.n(oldPosition, newPosition, 1), (listener, time) -> listener.J(time, oldPosition, newPosition, 1));
		emit(r1.e::j, (listener, time) -> listener.N0(time, processed));
	}

	// ---- media

	public g2 f() {
		return timeline;
	}

	/** The manifest of the current window (none without parsing). */
	public Object p() {
		return null;
	}

	public l q0() {
		return selections;
	}

	public int u0() {
		return renderers.length;
	}

	public int v0(int rendererIndex) {
		return renderers[rendererIndex].trackType;
	}

	/** Sets the source; resetPosition starts at the window's default position. */
	public void M0(h0 mediaSource, boolean resetPosition) {
		cancelLoad();
		source = mediaSource;
		if (resetPosition) {
			windowIndex = 0;
			setPosition(0);
		}
		clearMedia();
		if (state != 1) {
			startLoad();
		}
	}

	/** Prepares the source: buffering until its stream gives bytes. */
	public void z0() {
		// With no source this does nothing; the library's prepare on an empty playlist goes
		// straight to the ended state.
		if (state == 1 && source != null && !released) {
			startLoad();
		}
	}

	/** Removes the media item at index (the only one): the timeline empties. */
	public void w(int index) {
		// An index other than 0 is ignored here, while the library rejects an index past the
		// playlist with IllegalArgumentException.
		if (index != 0 || source == null) {
			return;
		}
		cancelLoad();
		source = null;
		windowIndex = 0;
		setPosition(0);
		clearMedia();
		if (state != 1) {
			setState(4);
		}
	}

	/** Stops loading and goes idle; the timeline and position stay. */
	public void x() {
		cancelLoad();
		setLoading(false);
		setState(1);
	}

	public void A0() {
		cancelLoad();
		// The state keeps its value here; the library's release sets it to idle.
		released = true;
		handler.removeCallbacksAndMessages(null);
	}

	private void clearMedia() {
		if (!timeline.q()) {
			timeline = g2.EMPTY;
			emit(listener -> listener.L0(g2.EMPTY, 0), null);
		}
		if (tracksKnown) {
			tracksKnown = false;
			trackGroups = z0.EMPTY;
			l none = selections = new l(new k[renderers.length]);
			emit(listener -> listener.B(z0.EMPTY, none), (listener, time) -> listener.J0(time, z0.EMPTY, none));
		}
	}

	// ---- tracks

	private void selectTracks(boolean always) {
		l selected = trackSelector.selectTracks(renderers, trackGroups);
		if (always || !selected.equals(selections)) {
			selections = selected;
			z0 groups = trackGroups;
			emit(listener -> listener.B(groups, selected), (listener, time) -> listener.J0(time, groups, selected));
		}
	}

	private void reselect() {
		if (tracksKnown && !released) {
			selectTracks(false);
		}
	}

	// ---- output

	public void U0(float volume) {
		// The library clamps the volume to 0 to 1 before comparing; any float is kept here.
		if (this.volume != volume) {
			this.volume = volume;
			emit(listener -> listener.M0(volume), (listener, time) -> listener.H0(time, volume));
		}
	}

	/** Wake mode and video outputs: nothing is decoded or played out, so they change nothing. */
	public void O0(int wakeMode) {}

	public void R0(Surface surface) {}

	public void S0(SurfaceHolder surfaceHolder) {}

	public void T0(TextureView textureView) {}

	// ---- loading

	private void startLoad() {
		cancelLoad();
		setState(2);
		setLoading(true);
		loader = new Loader(source);
		loader.start();
	}

	private void cancelLoad() {
		if (loader != null) {
			loader.canceled = true;
			loader.interrupt();
			loader = null;
		}
	}

	/** Runs on the app looper when the loader is still the current one. */
	private void onLoader(Loader from, Runnable action) {
		handler.post(() -> {
			if (loader == from && !released) {
				action.run();
			}
		});
	}

	private void onStreamOpen(h0 from, long length) {
		g2.c_2 window = new g2.c_2();
		boolean unknownLength = length == -1;
		window.i = unknownLength;
		long startTimeMs = from.getStartTimeMs();
		window.f = startTimeMs != TIME_UNSET ? startTimeMs - l() : unknownLength ? clock.d() - l() : TIME_UNSET;
		g2 opened = timeline = new g2(from.getUri(), window);
		emit(listener -> listener.L0(opened, 1), null);
		trackGroups = from.getTrackGroups();
		tracksKnown = true;
		selectTracks(true);
		setState(3);
	}

	private void onLoadFailed(x0 error) {
		cancelLoad();
		setLoading(false);
		setState(1);
		emit(listener -> listener.i(error), (listener, time) -> listener.P0(time, error));
	}

	/** Opens the source's data source and reads its bytes until the end, an error or a stop. */
	private final class Loader extends Thread {
		private final h0 mediaSource;
		volatile boolean canceled;

		Loader(h0 mediaSource) {
			super("e2:Loader");
			this.mediaSource = mediaSource;
		}

		@Override
		public void run() {
			q spec = mediaSource.getDataSpec();
			c0 loadData = new c0(mediaSource.getDataType(), 0, null, TIME_UNSET, TIME_UNSET);
			long startMs = clock.c();
			long bytes = 0;
			onLoader(this, () -> emit(null, (listener, time) -> listener.C(time, new z(spec.a, 0, 0), loadData)));
			if (!licence()) {
				return;
			}
			n dataSource = null;
			boolean finished = false;
			try {
				dataSource = mediaSource.createDataSource();
				long length = dataSource.j(spec);
				boolean open = false;
				long reportedMs = clock.c();
				byte[] buffer = new byte[32 * 1024];
				while (!canceled) {
					int read = dataSource.b(buffer, 0, buffer.length);
					if (read == -1) {
						break;
					}
					if (read == 0) {
						Thread.sleep(10);
						continue;
					}
					bytes += read;
					if (!open) {
						open = true;
						onLoader(this, () -> onStreamOpen(mediaSource, length));
					}
					if (clock.c() - reportedMs >= BYTES_REPORT_MS) {
						reportedMs = clock.c();
						long loaded = bytes;
						onLoader(this, () -> emit(null, (listener, time) -> listener.D0(time, 1, loaded, bandwidthMeter.g())));
					}
				}
				dataSource.close();
				finished = !canceled;
				if (finished) {
					boolean wasOpen = open;
					long total = bytes;
					z done = new z(spec.a, clock.c() - startMs, total);
					onLoader(this, () -> {
						if (!wasOpen) {
							onStreamOpen(mediaSource, length);
						}
						emit(null, (listener, time) -> listener.D0(time, 0, total, bandwidthMeter.g()));
						emit(null, (listener, time) -> listener.W(time, done, loadData));
						loader = null;
						setLoading(false);
					});
				}
			} catch (IOException e) {
				closeQuietly(dataSource);
				finished = !canceled;
				if (finished) {
					z failed = new z(spec.a, clock.c() - startMs, bytes);
					onLoader(this, () -> {
						emit(null, (listener, time) -> listener.T0(time, failed, loadData, e, false));
						onLoadFailed(x0.d(e));
					});
				}
			} catch (InterruptedException e) {
				closeQuietly(dataSource);
			} catch (RuntimeException e) {
				closeQuietly(dataSource);
				Log.e(TAG, "loader failed", e);
				finished = true;
				IOException wrapped = new IOException(e);
				onLoader(this, () -> onLoadFailed(x0.d(wrapped)));
			}
			if (!finished) {
				z canceledEvent = new z(spec.a, clock.c() - startMs, bytes);
				handler.post(() -> emit(null, (listener, time) -> listener.I0(time, canceledEvent, loadData)));
			}
		}

		/** The one key request of a source with DRM; false when it failed or the load was stopped. */
		private boolean licence() {
			MediaDrmCallback callback = mediaSource.getDrmCallback();
			if (callback == null) {
				return true;
			}
			onLoader(this, () -> emit(null, (listener, time) -> listener.b0(time)));
			try {
				callback.executeKeyRequest(mediaSource.getDrmScheme(), new ExoMediaDrm.KeyRequest(new byte[0]));
				onLoader(this, () -> emit(null, (listener, time) -> listener.V0(time)));
				return !canceled;
			} catch (Exception e) {
				onLoader(this, () -> {
					emit(null, (listener, time) -> listener.L(time, e));
					onLoadFailed(x0.c(e));
				});
				return false;
			}
		}

		private void closeQuietly(n dataSource) {
			try {
				if (dataSource != null) {
					dataSource.close();
				}
			} catch (IOException | RuntimeException ignored) {
				// the load is over either way
			}
		}
	}

	/** Builds the player on the calling thread's looper (the main looper when it has none). */
	public static final class b_2 {
		private final w0 renderersFactory;
		private final com.google.android.exoplayer2.u2.n trackSelector;
		private final com.google.android.exoplayer2.v2.h bandwidthMeter;
		private final e1 analytics;

		public b_2(Context context, w0 renderersFactory, com.google.android.exoplayer2.u2.n trackSelector,
				com.google.android.exoplayer2.s2.v mediaSourceFactory, u0 loadControl,
				com.google.android.exoplayer2.v2.h bandwidthMeter, e1 analyticsCollector) {
			// The context, media source factory and load control are ignored here; the library's
			// builder hands them to the player.
			this.renderersFactory = renderersFactory;
			this.trackSelector = trackSelector;
			this.bandwidthMeter = bandwidthMeter;
			this.analytics = analyticsCollector;
		}

		public e2 x() {
			return new e2(this, p0.B());
		}
	}
}
