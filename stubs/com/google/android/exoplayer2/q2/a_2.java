// Stand-in for the media engine's timed metadata (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.q2;

public final class a_2 {
}
