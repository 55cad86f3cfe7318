// Stand-in for the media engine's default extractors factory (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.o2;

public final class h {
}
