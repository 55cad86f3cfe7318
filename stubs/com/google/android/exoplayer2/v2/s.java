// Stand-in for the media engine's default bandwidth meter (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

import android.os.Handler;
import android.util.Pair;

import com.google.android.exoplayer2.w2.h;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures network transfers it listens to. A sample is taken when a transfer ends and every second
 * while one goes on; the estimate is a weighted mean of the samples (weight = bytes).
 */
public final class s implements com.google.android.exoplayer2.v2.h, i0 {
	private static final long DEFAULT_INITIAL_BITRATE = 1_000_000;
	private static final long SAMPLE_MS = 1000;
	/** Past samples lose half their weight with every 2 MB that arrive after them. */
	private static final double HALF_WEIGHT_BYTES = 2_000_000;

	private final CopyOnWriteArrayList<Pair<Handler, a_2>> listeners = new CopyOnWriteArrayList<>();
	private final h clock;
	private long bitrateEstimate;
	private double weightedBitrate;
	private double totalWeight;
	private int streamCount;
	private long sampleStartMs;
	private long sampleBytes;

	public s() {
		this(DEFAULT_INITIAL_BITRATE);
	}

	public s(long initialBitrateEstimate) {
		this.bitrateEstimate = initialBitrateEstimate;
		this.clock = h.a;
	}

	@Override
	public synchronized long g() {
		return bitrateEstimate;
	}

	/** Adds a listener told of each bandwidth sample on the handler's thread. */
	public void e(Handler handler, a_2 listener) {
		listeners.add(Pair.create(handler, listener));
	}

	@Override
	public void i(n source, q dataSpec, boolean isNetwork) {}

	@Override
	public synchronized void f(n source, q dataSpec, boolean isNetwork) {
		if (isNetwork && streamCount++ == 0) {
			sampleStartMs = clock.c();
		}
	}

	@Override
	public synchronized void e(n source, q dataSpec, boolean isNetwork, int bytesTransferred) {
		if (!isNetwork) {
			return;
		}
		sampleBytes += bytesTransferred;
		if (clock.c() - sampleStartMs >= SAMPLE_MS) {
			sample();
		}
	}

	@Override
	public synchronized void b(n source, q dataSpec, boolean isNetwork) {
		if (isNetwork && streamCount > 0) {
			sample();
			streamCount--;
		}
	}

	private void sample() {
		long now = clock.c();
		int elapsedMs = (int) (now - sampleStartMs);
		long bytes = sampleBytes;
		if (elapsedMs > 0 && bytes > 0) {
			// This stub keeps a decayed weighted mean, while ExoPlayer's meter takes a weighted
			// median of samples and keeps its initial estimate until enough time or bytes have
			// passed.
			double decay = Math.pow(0.5, bytes / HALF_WEIGHT_BYTES);
			weightedBitrate = weightedBitrate * decay + bytes * (bytes * 8000.0 / elapsedMs);
			totalWeight = totalWeight * decay + bytes;
			bitrateEstimate = (long) (weightedBitrate / totalWeight);
		}
		if (elapsedMs > 0 || bytes > 0) {
			long estimate = bitrateEstimate;
			for (Pair<Handler, a_2> p : listeners) {
				p.first.post(() -> p.second.z(elapsedMs, bytes, estimate));
			}
		}
		sampleStartMs = now;
		sampleBytes = 0;
	}
}
