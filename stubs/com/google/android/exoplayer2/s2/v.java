// Stand-in for the media engine's default media source factory (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.s2;

import android.content.Context;

import com.google.android.exoplayer2.o2.h;

public final class v {
	public final Context context;
	public final h extractorsFactory;

	public v(Context context, h extractorsFactory) {
		this.context = context;
		this.extractorsFactory = extractorsFactory;
	}
}
