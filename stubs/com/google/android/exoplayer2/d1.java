// Stand-in for the media engine's timeout error (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

public final class d1 extends RuntimeException {
	/** What timed out: 1 is the player release. */
	public final int b;

	public d1(int timeoutOperation) {
		super("Timeout of operation " + timeoutOperation);
		b = timeoutOperation;
	}
}
