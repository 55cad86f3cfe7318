// Stand-in for the media engine's ffmpeg extension loader (name kept as the callers use it). The JVM has no such native
// libraries, so there is nothing to load.
package com.google.android.exoplayer2.ext.ffmpeg;

public final class FfmpegLibrary {
	/** Names the native libraries the extension is to load. */
	public static void e(String... libraryNames) {}
}
