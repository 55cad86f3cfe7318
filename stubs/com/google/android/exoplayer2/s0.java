// Stand-in for the media engine's constants (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2;

import java.util.UUID;

public final class s0 {
	/** Widevine's DRM system id. */
	public static final UUID d = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
	/** PlayReady's DRM system id. */
	public static final UUID e = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
}
