// Stand-in for the media engine's default media source factory (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.s2;

import android.content.Context;

import com.google.android.exoplayer2.o2.h;

/** Only handed to the player, which plays the media sources it is given. */
public final class v {
	/**
	 * Both arguments are ignored here, whereas the library's default media source factory builds
	 * its sources from them.
	 */
	public v(Context context, h extractorsFactory) {}
}
