// Stand-in for the media engine's HTTP DRM licence callback (name kept as the callers use it).
package com.google.android.exoplayer2.drm;

import android.net.Uri;

import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** POSTs each request's data to the licence server through a data source and returns the answer. */
public final class HttpMediaDrmCallback implements MediaDrmCallback {
	private final String defaultLicenseUrl;
	private final n.a_2 dataSourceFactory;
	private final Map<String, String> keyRequestProperties = new HashMap<>();

	public HttpMediaDrmCallback(String defaultLicenseUrl, n.a_2 dataSourceFactory) {
		this.defaultLicenseUrl = defaultLicenseUrl;
		this.dataSourceFactory = dataSourceFactory;
	}

	/** A header sent with every key request. */
	public void setKeyRequestProperty(String name, String value) {
		synchronized (keyRequestProperties) {
			keyRequestProperties.put(name, value);
		}
	}

	@Override
	public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
		// The library appends the data as a signedRequest query parameter and posts no body; here
		// the data is the body.
		return post(request.getDefaultUrl(), request.getData(), null);
	}

	@Override
	public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", s0.e.equals(uuid) ? "text/xml" : "application/octet-stream");
		synchronized (keyRequestProperties) {
			headers.putAll(keyRequestProperties);
		}
		// Always the default URL here; the library first tries the request's own licence URL.
		return post(defaultLicenseUrl, request.getData(), headers);
	}

	private byte[] post(String url, byte[] body, Map<String, String> headers) throws MediaDrmCallbackException {
		n source = dataSourceFactory.a();
		try {
			source.j(new q(Uri.parse(url), q.HTTP_METHOD_POST, body, headers, 0, -1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = source.b(buffer, 0, buffer.length)) != -1; ) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			throw new MediaDrmCallbackException(e);
		} finally {
			try {
				source.close();
			} catch (IOException ignored) {
				// the answer (or the error) is already taken
			}
		}
	}
}
