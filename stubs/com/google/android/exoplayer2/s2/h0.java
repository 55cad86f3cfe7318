// Stand-in for the media engine's media source (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.s2;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.g2;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;

import java.util.List;
import java.util.UUID;

/**
 * What the player loads: a stream read through a data source (no demuxing), the tracks handed to it
 * (side-loaded subtitles, declared closed captions: one group each) and the DRM to license it.
 */
public class h0 {
	private final n.a_2 dataSourceFactory;
	private final Uri uri;
	private z0 trackGroups = z0.EMPTY;
	private int dataType = 1;
	private long startTimeMs = g2.TIME_UNSET;
	private UUID drmScheme;
	private MediaDrmCallback drmCallback;

	public h0(n.a_2 dataSourceFactory, Uri uri) {
		this.dataSourceFactory = dataSourceFactory;
		this.uri = uri;
	}

	/** A source like other (for wrappers that override createDataSource). */
	protected h0(h0 other) {
		dataSourceFactory = other.dataSourceFactory;
		uri = other.uri;
		trackGroups = other.trackGroups;
		dataType = other.dataType;
		startTimeMs = other.startTimeMs;
		drmScheme = other.drmScheme;
		drmCallback = other.drmCallback;
	}

	/** The tracks this source offers; each becomes a group of one track. */
	public h0 setTracks(List<Format> formats) {
		y0[] groups = new y0[formats == null ? 0 : formats.size()];
		for (int k = 0; k < groups.length; k++) {
			groups[k] = new y0(formats.get(k));
		}
		trackGroups = new z0(groups);
		return this;
	}

	/** MediaLoadData.dataType of the stream's load: 1 media (default), 4 manifest. */
	public h0 setDataType(int dataType) {
		this.dataType = dataType;
		return this;
	}

	/**
	 * Wall-clock time (epoch ms) of the stream's first bytes, for a time-shifted stream; unset (the
	 * default) is the moment they arrive, for a stream of unknown length.
	 */
	public h0 setStartTimeMs(long startTimeMs) {
		this.startTimeMs = startTimeMs;
		return this;
	}

	public long getStartTimeMs() {
		return startTimeMs;
	}

	/**
	 * One key request goes through the callback before the stream opens; with one request per source,
	 * multiSession changes nothing here.
	 */
	public h0 setDrm(UUID scheme, boolean multiSession, MediaDrmCallback callback) {
		drmScheme = scheme;
		drmCallback = callback;
		return this;
	}

	public Uri getUri() {
		return uri;
	}

	public int getDataType() {
		return dataType;
	}

	public UUID getDrmScheme() {
		return drmScheme;
	}

	public MediaDrmCallback getDrmCallback() {
		return drmCallback;
	}

	/** The same group instances on every call. */
	public z0 getTrackGroups() {
		return trackGroups;
	}

	/** What the loader opens. */
	public q getDataSpec() {
		return new q(uri, q.HTTP_METHOD_GET, null, null, 0, -1);
	}

	/** The data source the loader reads; override to wrap it. */
	public n createDataSource() {
		return dataSourceFactory.a();
	}
}
