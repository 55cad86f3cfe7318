// Stand-in for the media engine's data source interface (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.v2;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface n {
	/** Adds a listener told of this source's transfers. */
	void l(i0 transferListener);

	/** Opens the spec; returns the byte count to read, or -1 when unknown. */
	long j(q dataSpec) throws IOException;

	/** Reads up to length bytes; -1 at the end of the input, 0 when nothing is there yet. */
	int b(byte[] buffer, int offset, int length) throws IOException;

	/** The URI opened, or null. */
	Uri m();

	/** Response headers of the open source. */
	default Map<String, List<String>> r() {
		return Collections.emptyMap();
	}

	void close() throws IOException;

	/** Makes data sources. */
	interface a_2 {
		n a();
	}
}
