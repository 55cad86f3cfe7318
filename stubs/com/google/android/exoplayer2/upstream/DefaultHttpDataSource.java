// Stand-in for the media engine's HTTP data source over HttpURLConnection (name kept as the callers use it).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.v2.i;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;
import com.google.android.exoplayer2.v2.z;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultHttpDataSource extends i implements z {
	private static final int TIMEOUT_MS = 8000;
	private static final int MAX_REDIRECTS = 20;

	private final String userAgent;
	private final boolean allowCrossProtocolRedirects;
	private final Map<String, String> defaultRequestProperties;

	private HttpURLConnection connection;
	private InputStream inputStream;
	private Uri uri;
	private long bytesToRead;
	private long bytesRead;

	private DefaultHttpDataSource(Factory f) {
		super(true);
		userAgent = f.userAgent;
		allowCrossProtocolRedirects = f.allowCrossProtocolRedirects;
		defaultRequestProperties = new HashMap<>(f.defaultRequestProperties);
	}

	@Override
	public Uri m() {
		return uri;
	}

	@Override
	public Map<String, List<String>> r() {
		return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
	}

	@Override
	public long j(q dataSpec) throws IOException {
		uri = dataSpec.a;
		bytesRead = 0;
		y(dataSpec);
		int code;
		try {
			connection = connect(dataSpec);
			code = connection.getResponseCode();
		} catch (IOException e) {
			close();
			throw new IOException("Unable to connect to " + dataSpec.a, e);
		}
		uri = Uri.parse(connection.getURL().toString());
		if (code < 200 || code > 299) {
			String message = connection.getResponseMessage();
			close();
			throw new e(code, message);
		}
		try {
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			close();
			throw new IOException("Unable to read " + dataSpec.a, e);
		}
		long contentLength = connection.getContentLengthLong();
		// A 200 answer to a ranged request holds the whole resource: skip to the position.
		if (code == 200 && dataSpec.e > 0) {
			long skipped = inputStream.skip(dataSpec.e);
			contentLength = contentLength < 0 ? -1 : Math.max(0, contentLength - skipped);
		}
		bytesToRead = dataSpec.f != -1 ? dataSpec.f : contentLength;
		z(dataSpec);
		return bytesToRead;
	}

	private HttpURLConnection connect(q dataSpec) throws IOException {
		URL url = new URL(dataSpec.a.toString());
		byte[] body = dataSpec.c;
		boolean post = dataSpec.b == q.HTTP_METHOD_POST;
		for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Both timeouts are fixed at 8000 ms here, while ExoPlayer's factory lets callers set
			// them, with 8000 ms as its default.
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setInstanceFollowRedirects(false);
			for (Map.Entry<String, String> h : defaultRequestProperties.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
			for (Map.Entry<String, String> h : dataSpec.d.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
			if (userAgent != null) {
				c.setRequestProperty("User-Agent", userAgent);
			}
			if (dataSpec.e != 0 || dataSpec.f != -1) {
				c.setRequestProperty("Range", "bytes=" + dataSpec.e + "-" + (dataSpec.f != -1 ? dataSpec.e + dataSpec.f - 1 : ""));
			}
			c.setRequestMethod(post ? "POST" : "GET");
			if (post && body != null) {
				c.setDoOutput(true);
				c.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			int code = c.getResponseCode();
			String location = c.getHeaderField("Location");
			if (code < 300 || code > 308 || code == 304 || code == 305 || location == null) {
				return c;
			}
			c.disconnect();
			URL next = new URL(url, location);
			if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
				throw new IOException("Cross-protocol redirect from " + url + " to " + next);
			}
			if (code == 303 || (post && (code == 301 || code == 302))) {
				post = false;
				body = null;
			}
			url = next;
		}
		throw new IOException("Too many redirects");
	}

	@Override
	public int b(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (bytesToRead != -1) {
			if (bytesRead >= bytesToRead) {
				return -1;
			}
			length = (int) Math.min(length, bytesToRead - bytesRead);
		}
		int read;
		try {
			read = inputStream.read(buffer, offset, length);
		} catch (IOException e) {
			throw new IOException("Read failed for " + uri, e);
		}
		if (read == -1) {
			return -1;
		}
		bytesRead += read;
		w(read);
		return read;
	}

	@Override
	public void close() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException ignored) {
			// nothing more to read anyway
		} finally {
			inputStream = null;
			if (connection != null) {
				connection.disconnect();
				connection = null;
				x();
			}
		}
	}

	public static final class Factory implements n.a_2 {
		private String userAgent;
		private boolean allowCrossProtocolRedirects;
		private final Map<String, String> defaultRequestProperties = new HashMap<>();
		private i0 transferListener;

		public Factory setUserAgent(String userAgent) {
			this.userAgent = userAgent;
			return this;
		}

		public Factory setDefaultRequestProperties(Map<String, String> properties) {
			defaultRequestProperties.clear();
			if (properties != null) {
				defaultRequestProperties.putAll(properties);
			}
			return this;
		}

		public Factory setAllowCrossProtocolRedirects(boolean allow) {
			allowCrossProtocolRedirects = allow;
			return this;
		}

		public Factory setTransferListener(i0 listener) {
			transferListener = listener;
			return this;
		}

		@Override
		public DefaultHttpDataSource a() {
			DefaultHttpDataSource source = new DefaultHttpDataSource(this);
			if (transferListener != null) {
				source.l(transferListener);
			}
			return source;
		}
	}
}
