// Stand-in for the media engine's ffmpeg extension loader (name kept as the callers use it). The JVM has no such native
// libraries, so the names are only recorded.
package com.google.android.exoplayer2.ext.ffmpeg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FfmpegLibrary {
	private static final List<String> libraries = new ArrayList<>();

	private FfmpegLibrary() {}

	/** Names the native libraries the extension is to load. */
	public static synchronized void e(String... libraryNames) {
		libraries.clear();
		Collections.addAll(libraries, libraryNames);
	}

	/** The names given to e(...). */
	public static synchronized List<String> getLibraries() {
		return new ArrayList<>(libraries);
	}
}
