// Stand-in for the media engine's default data source (name kept as the callers use it): local
// files, content and assets here, every other scheme through a network source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.v2.i;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements n {
	private static final String ASSET_PREFIX = "/android_asset/";

	private final n network;
	private final LocalSource local;
	private n current;

	private DefaultDataSource(Context context, n network) {
		this.network = network;
		this.local = new LocalSource(context);
	}

	@Override
	public void l(i0 transferListener) {
		network.l(transferListener);
		local.l(transferListener);
	}

	@Override
	public long j(q dataSpec) throws IOException {
		String scheme = dataSpec.a.getScheme();
		// Every other scheme, such as data, rtmp, udp or Android resource URIs, goes to the
		// network source here, while ExoPlayer's default data source reads those itself.
		boolean isLocal = scheme == null || scheme.equals("file") || scheme.equals("content") || scheme.equals("asset");
		current = isLocal ? local : network;
		return current.j(dataSpec);
	}

	@Override
	public int b(byte[] buffer, int offset, int length) throws IOException {
		return current.b(buffer, offset, length);
	}

	@Override
	public Uri m() {
		return current == null ? null : current.m();
	}

	@Override
	public Map<String, List<String>> r() {
		return current == null ? n.super.r() : current.r();
	}

	@Override
	public void close() throws IOException {
		if (current != null) {
			try {
				current.close();
			} finally {
				current = null;
			}
		}
	}

	/** Reads file://, content:// and asset:// (or file:///android_asset/) URIs. */
	private static final class LocalSource extends i {
		private final Context context;
		private InputStream in;
		private Uri uri;
		private long bytesRemaining;

		LocalSource(Context context) {
			super(false);
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		@Override
		public long j(q dataSpec) throws IOException {
			uri = dataSpec.a;
			y(dataSpec);
			String path = uri.getPath() == null ? "" : uri.getPath();
			long size = -1;
			// Content URIs report an unknown length (-1) here unless the spec gives one, while
			// ExoPlayer's content source takes the length from the file descriptor.
			if ("content".equals(uri.getScheme())) {
				in = context.getContentResolver().openInputStream(uri);
				if (in == null) {
					throw new FileNotFoundException("No content at " + uri);
				}
			} else if ("asset".equals(uri.getScheme()) || path.startsWith(ASSET_PREFIX)) {
				String asset = path.startsWith(ASSET_PREFIX) ? path.substring(ASSET_PREFIX.length())
						: path.startsWith("/") ? path.substring(1) : path;
				in = context.getAssets().open(asset);
			} else {
				File file = new File(path);
				in = new FileInputStream(file);
				size = file.length();
			}
			long skipped = in.skip(dataSpec.e);
			if (skipped < dataSpec.e) {
				throw new IOException("Position " + dataSpec.e + " beyond the end of " + uri);
			}
			bytesRemaining = dataSpec.f != -1 ? dataSpec.f : size == -1 ? -1 : size - skipped;
			z(dataSpec);
			return bytesRemaining;
		}

		@Override
		public int b(byte[] buffer, int offset, int length) throws IOException {
			if (length == 0) {
				return 0;
			}
			if (bytesRemaining == 0) {
				return -1;
			}
			int read = in.read(buffer, offset, bytesRemaining == -1 ? length : (int) Math.min(length, bytesRemaining));
			if (read == -1) {
				return -1;
			}
			if (bytesRemaining != -1) {
				bytesRemaining -= read;
			}
			w(read);
			return read;
		}

		@Override
		public Uri m() {
			return uri;
		}

		@Override
		public void close() throws IOException {
			uri = null;
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				if (in != null) {
					in = null;
					x();
				}
			}
		}
	}

	/** Makes default data sources. */
	public static final class Factory implements n.a_2 {
		private final Context context;
		private final n.a_2 networkFactory;

		public Factory(Context context, n.a_2 networkFactory) {
			this.context = context;
			this.networkFactory = networkFactory;
		}

		@Override
		public DefaultDataSource a() {
			return new DefaultDataSource(context, networkFactory.a());
		}
	}
}
