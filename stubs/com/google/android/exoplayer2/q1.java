// Stand-in for the media engine's playback parameters (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

public final class q1 {
}
