// Stand-in for the media engine's device info (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.m2;

public final class b_2 {
}
