// Stand-in for the media engine's utility methods under their readable name (w2.p0 holds the rest).
package com.google.android.exoplayer2.util;

import android.content.Context;

import com.google.android.exoplayer2.w2.p0;

public final class Util extends p0 {
	public static String getUserAgent(Context context, String applicationName) {
		return i0(context, applicationName);
	}
}
