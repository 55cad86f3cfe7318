// Stand-in for the media engine's decoder reuse evaluation (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.l2;

public final class g {
}
