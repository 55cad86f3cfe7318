// Stand-in for the media engine's base data source (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the transfer listeners and tells them of the subclass's transfer. */
public abstract class i implements n {
	private final boolean isNetwork;
	private final CopyOnWriteArrayList<i0> listeners = new CopyOnWriteArrayList<>();
	private q dataSpec;

	protected i(boolean isNetwork) {
		this.isNetwork = isNetwork;
	}

	@Override
	public final void l(i0 transferListener) {
		// A null listener is ignored here, while ExoPlayer's base data source rejects it with a
		// NullPointerException.
		if (transferListener != null) {
			listeners.addIfAbsent(transferListener);
		}
	}

	/** Call at the start of open. */
	protected final void y(q dataSpec) {
		for (i0 listener : listeners) {
			listener.i(this, dataSpec, isNetwork);
		}
	}

	/** Call once open succeeded. */
	protected final void z(q dataSpec) {
		this.dataSpec = dataSpec;
		for (i0 listener : listeners) {
			listener.f(this, dataSpec, isNetwork);
		}
	}

	/** Call for the bytes each read gave. */
	protected final void w(int bytesTransferred) {
		q spec = dataSpec;
		if (spec == null) {
			return;
		}
		for (i0 listener : listeners) {
			listener.e(this, spec, isNetwork, bytesTransferred);
		}
	}

	/** Call when an open source closes. */
	protected final void x() {
		q spec = dataSpec;
		dataSpec = null;
		if (spec == null) {
			return;
		}
		for (i0 listener : listeners) {
			listener.b(this, spec, isNetwork);
		}
	}
}
