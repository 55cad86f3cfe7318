// Stand-in for the media engine's analytics collector (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.j2;

import com.google.android.exoplayer2.w2.h;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Holds the player's analytics listeners and stamps their events with its clock. */
public final class e1 {
	private final h clock;
	private final CopyOnWriteArrayList<g1> listeners = new CopyOnWriteArrayList<>();

	public e1(h clock) {
		this.clock = clock;
	}

	public h getClock() {
		return clock;
	}

	public void add(g1 listener) {
		listeners.addIfAbsent(listener);
	}

	public void remove(g1 listener) {
		listeners.remove(listener);
	}

	public void dispatch(Consumer<g1> event) {
		for (g1 listener : listeners) {
			event.accept(listener);
		}
	}
}
