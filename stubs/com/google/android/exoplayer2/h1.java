// Stand-in for the media engine's media item (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

public final class h1 {
}
