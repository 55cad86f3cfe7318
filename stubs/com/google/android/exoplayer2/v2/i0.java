// Stand-in for the media engine's transfer listener (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

public interface i0 {
	/** A transfer is being set up. */
	void i(n source, q dataSpec, boolean isNetwork);

	/** The transfer started (the source is open). */
	void f(n source, q dataSpec, boolean isNetwork);

	/** Bytes arrived. */
	void e(n source, q dataSpec, boolean isNetwork, int bytesTransferred);

	/** The transfer ended (the source closed). */
	void b(n source, q dataSpec, boolean isNetwork);
}
