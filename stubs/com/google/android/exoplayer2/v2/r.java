// Stand-in for the media engine's default allocator (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

import java.util.ArrayDeque;

/** Hands out fixed-size slices; the first ones come from one preallocated block. Thread-safe. */
public final class r {
	private final int individualAllocationSize;
	private final ArrayDeque<d_2> available = new ArrayDeque<>();

	public r(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
		this.individualAllocationSize = individualAllocationSize;
		byte[] block = new byte[individualAllocationSize * initialAllocationCount];
		for (int k = 0; k < initialAllocationCount; k++) {
			available.add(new d_2(block, k * individualAllocationSize));
		}
	}

	/** Takes an allocation. */
	public synchronized d_2 d() {
		d_2 allocation = available.pollFirst();
		return allocation != null ? allocation : new d_2(new byte[individualAllocationSize], 0);
	}

	/** Gives an allocation back. */
	public synchronized void a(d_2 allocation) {
		available.addFirst(allocation);
	}

	/** Size of each allocation. */
	public int e() {
		return individualAllocationSize;
	}
}
