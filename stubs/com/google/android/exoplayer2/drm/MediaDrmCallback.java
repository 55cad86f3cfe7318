// Stand-in for the media engine's DRM request callback (readable name; HttpMediaDrmCallback implements it).
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public interface MediaDrmCallback {
	byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException;

	byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException;
}
