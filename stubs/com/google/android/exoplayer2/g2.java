// Stand-in for the media engine's timeline (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

/** Empty, or one window that holds one period (all a stream without demuxing shows). */
public final class g2 {
	public static final long TIME_UNSET = -9223372036854775807L;
	public static final g2 EMPTY = new g2(null, null);

	/**
	 * Two g2 objects are equal only when they are the same object, whereas the library's timelines
	 * compare their windows and periods.
	 */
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
		entry(index);
		out.a = setIds ? uid : null;
		out.b = out.a;
		out.c = 0;
		return out;
	}

	private c_2 entry(int index) {
		if (window == null || index != 0) {
			throw new IndexOutOfBoundsException("window " + index);
		}
		return window;
	}

	/** A window: the span of the media that can be played; its duration is unknown (nothing is demuxed). */
	public static final class c_2 {
		/** Wall-clock start of the window, epoch ms, or TIME_UNSET. */
		public long f = TIME_UNSET;
		/** The window may still change (a stream of unknown length); such a window is live. */
		public boolean i;
		/** The window starts with its period. */
		public final long positionInFirstPeriodMs = 0;

		/** Duration, ms. */
		public long d() {
			return TIME_UNSET;
		}

		/** Default position, ms. */
		public long b() {
			return 0;
		}

		public boolean g() {
			return i;
		}

		c_2 copyTo(c_2 out) {
			out.f = f;
			out.i = i;
			return out;
		}
	}

	/** A period: the media of one source, as long as its window. */
	public static final class b_2 {
		public Object a;
		public Object b;
		/** Window index. */
		public int c;

		/** Duration, ms. */
		public long g() {
			return TIME_UNSET;
		}

		/** Position in the window, ms. */
		public long k() {
			return 0;
		}
	}
}
