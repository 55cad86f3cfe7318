// Stand-in for the media engine's behind-live-window error (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.s2;

import java.io.IOException;

public final class n extends IOException {
	public n() {
		super("Behind the live window");
	}
}
