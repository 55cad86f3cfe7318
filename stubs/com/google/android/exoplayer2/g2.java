// Stand-in for the media engine's timeline (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

/** Empty, or one window that holds one period (all a stream without demuxing shows). */
public final class g2 {
	public static final long TIME_UNSET = -9223372036854775807L;
	public static final g2 EMPTY = new g2(null, null);

	private final Object uid;
	private final c_2 window;

	/** One window; its fields are copied. uid identifies the period. */
	public g2(Object uid, c_2 window) {
		this.uid = uid;
		this.window = window == null ? null : window.copyTo(new c_2());
	}

	/** Window count. */
	public int p() {
		return window == null ? 0 : 1;
	}

	/** Period count. */
	public int i() {
		return p();
	}

	public boolean q() {
		return window == null;
	}

	/** Fills out with window index's data. */
	public c_2 n(int index, c_2 out) {
		return entry(index).copyTo(out);
	}

	/** Fills out with period index's data; ids only when setIds. */
	public b_2 g(int index, b_2 out, boolean setIds) {
		c_2 w = entry(index);
		out.a = setIds ? uid : null;
		out.b = setIds ? uid : null;
		out.c = 0;
		out.positionInWindowMs = -w.positionInFirstPeriodMs;
		out.durationMs = w.durationMs == TIME_UNSET ? TIME_UNSET : w.durationMs + w.positionInFirstPeriodMs;
		return out;
	}

	private c_2 entry(int index) {
		if (window == null || index != 0) {
			throw new IndexOutOfBoundsException("window " + index);
		}
		return window;
	}

	/** A window: the span of the media that can be played. */
	public static final class c_2 {
		/** Wall-clock start of the window, epoch ms, or TIME_UNSET. */
		public long f = TIME_UNSET;
		public boolean h;
		/** The window may still change (a stream of unknown length). */
		public boolean i;
		public boolean live;
		public long durationMs = TIME_UNSET;
		public long defaultPositionMs;
		public long positionInFirstPeriodMs;
		public int firstPeriodIndex;
		public int lastPeriodIndex;

		public long d() {
			return durationMs;
		}

		public long b() {
			return defaultPositionMs;
		}

		public boolean g() {
			return live;
		}

		public long getPositionInFirstPeriodMs() {
			return positionInFirstPeriodMs;
		}

		c_2 copyTo(c_2 out) {
			out.f = f;
			out.h = h;
			out.i = i;
			out.live = live;
			out.durationMs = durationMs;
			out.defaultPositionMs = defaultPositionMs;
			out.positionInFirstPeriodMs = positionInFirstPeriodMs;
			out.firstPeriodIndex = firstPeriodIndex;
			out.lastPeriodIndex = lastPeriodIndex;
			return out;
		}
	}

	/** A period: the media of one source. */
	public static final class b_2 {
		public Object a;
		public Object b;
		/** Window index. */
		public int c;
		public long durationMs = TIME_UNSET;
		public long positionInWindowMs;

		public long g() {
			return durationMs;
		}

		public long k() {
			return positionInWindowMs;
		}
	}
}
