/*
 * Wraps the upstream source's data sources so every byte read also passes through a small
 * transport-stream scanner before being returned unchanged. The scanner rebuilds 188-byte packets
 * from read chunks of any size, learns PMT PIDs from the PAT and elementary-stream PIDs from the
 * PMTs, then compares each video or audio packet's 4-bit continuity counter with the previous one
 * on that PID. Errors go into a single ContinuityCounters object that the getter hands out while
 * loading continues.
 */
package tv.caldalin.smlexoplayer.datasource.stats;

import android.net.Uri;
import android.util.SparseIntArray;

import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import tv.caldalin.smlexoplayer.datasource.UdpDataSource;

/**
 * A media source that watches the MPEG-TS data it loads: it counts continuity-counter errors of the
 * video and audio streams the PMT names, and exposes the overrun counter of a UDP source.
 */
public final class CountingMediaSource extends h0 {

	/** Continuity-counter errors so far, per stream kind. */
	public static final class ContinuityCounters {
		/**
		 * Incremented on the loading thread and read from others, hence volatile.
		 */
		public volatile int video;
		public volatile int audio;
	}

	private static final int PACKET_SIZE = 188;
	private static final int KIND_PMT = 1, KIND_VIDEO = 2, KIND_AUDIO = 3;

	private final ContinuityCounters continuityCounters = new ContinuityCounters();
	/**
	 * Set whenever a UDP data source is created; a later UDP source replaces the earlier counter,
	 * and it stays null if none was ever created.
	 */
	private volatile UdpDataSource.OverflowCounter overrunCounters;

	public CountingMediaSource(h0 source) {
		super(source);
	}

	public ContinuityCounters getContinuityCounters() {
		return continuityCounters;
	}

	/** The UDP source's overrun counter; null when the data does not come over UDP. */
	public UdpDataSource.OverflowCounter getOverrunCounters() {
		return overrunCounters;
	}

	@Override
	public n createDataSource() {
		n upstream = super.createDataSource();
		if (upstream instanceof UdpDataSource) {
			overrunCounters = ((UdpDataSource) upstream).getCounters();
		}
		// Each data source has its own packet and PID state, but all of them add to the same
		// shared continuity counters.
		return new CountingDataSource(upstream);
	}

	/** Passes the data through and splits it into transport packets for the parser. */
	private final class CountingDataSource implements n {
		private final n upstream;
		private final byte[] packet = new byte[PACKET_SIZE];
		private int packetLength;
		/** Stream kind per PID, learnt from the PAT and the PMTs. */
		private final SparseIntArray kinds = new SparseIntArray();
		private final SparseIntArray lastCounters = new SparseIntArray();

		CountingDataSource(n upstream) {
			this.upstream = upstream;
		}

		@Override
		public long j(q dataSpec) throws IOException {
			// A new connection starts a new run of counters: nothing to compare with yet.
			packetLength = 0;
			lastCounters.clear();
			// kinds is not cleared, so stream kinds learnt on an earlier open stay in effect until
			// a new PAT or PMT overwrites them.
			return upstream.j(dataSpec);
		}

		@Override
		public int b(byte[] buffer, int offset, int length) throws IOException {
			int count = upstream.b(buffer, offset, length);
			for (int i = offset; i < offset + count; i++) {
				// Bytes before a sync byte are skipped until a packet starts.
				if (packetLength > 0 || buffer[i] == 0x47) {
					packet[packetLength++] = buffer[i];
					// A full packet is parsed at once and the buffer restarts; a partial remainder
					// waits for the next read, so packet boundaries need not match read
					// boundaries.
					if (packetLength == PACKET_SIZE) {
						parsePacket();
						packetLength = 0;
					}
				}
			}
			return count;
		}

		private void parsePacket() {
			int pid = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
			boolean payloadStart = (packet[1] & 0x40) != 0;
			int adaptationControl = (packet[3] >> 4) & 3;
			int counter = packet[3] & 0x0F;
			int position = 4;
			boolean discontinuity = false;
			if ((adaptationControl & 2) != 0) {
				int adaptationLength = packet[4] & 0xFF;
				// The discontinuity indicator sits in the adaptation field's first flag byte,
				// which only exists when the field length is nonzero.
				discontinuity = adaptationLength > 0 && (packet[5] & 0x80) != 0;
				position += 1 + adaptationLength;
			}
			// A large adaptation length can push position to or past the packet end, in which case
			// there is no payload to read.
			boolean hasPayload = (adaptationControl & 1) != 0 && position < PACKET_SIZE;

			int kind = kinds.get(pid);
			if ((kind == KIND_VIDEO || kind == KIND_AUDIO) && (adaptationControl & 1) != 0) {
				// Example: after 15, either 15 or 0 is accepted, while 2 counts one error; a
				// flagged discontinuity or a PID seen for the first time (-1) never counts.
				int last = lastCounters.get(pid, -1);
				// A repeated counter is a duplicate packet, which the standard allows once.
				if (last >= 0 && !discontinuity && counter != last && counter != ((last + 1) & 0x0F)) {
					if (kind == KIND_VIDEO) {
						continuityCounters.video++;
					} else {
						continuityCounters.audio++;
					}
				}
				// Stored even after an error, so a single gap counts once and checking resumes
				// from the new value.
				lastCounters.put(pid, counter);
			}

			// Tables are read only from a packet that starts a section, and only as far as that
			// one packet holds.
			if (hasPayload && payloadStart) {
				if (pid == 0) {
					parsePat(position);
				} else if (kind == KIND_PMT) {
					parsePmt(position);
				}
			}
		}

		/** Skips the pointer field; returns where the section starts, or -1 for another table or no room. */
		private int sectionStart(int position, int tableId) {
			// The pointer field tells how many bytes to skip before the section; three more bytes
			// must then fit to read the table id and the section length.
			position += 1 + (packet[position] & 0xFF);
			if (position + 3 > PACKET_SIZE || (packet[position] & 0xFF) != tableId) {
				return -1;
			}
			return position;
		}

		/** The section's end before its CRC, within the packet. */
		private int sectionEnd(int section) {
			int sectionLength = ((packet[section + 1] & 0x0F) << 8) | (packet[section + 2] & 0xFF);
			// The section length counts from after its own field and includes the 4-byte CRC,
			// hence +3 and -4; the result is clipped to the packet.
			return Math.min(section + 3 + sectionLength - 4, PACKET_SIZE);
		}

		private void parsePat(int position) {
			int section = sectionStart(position, 0x00);
			if (section < 0) {
				return;
			}
			int end = sectionEnd(section);
			// Program entries start 8 bytes into the section and take 4 bytes each; program number
			// 0 does not point to a PMT, so it is skipped.
			for (int entry = section + 8; entry + 4 <= end; entry += 4) {
				int program = ((packet[entry] & 0xFF) << 8) | (packet[entry + 1] & 0xFF);
				if (program != 0) {
					kinds.put(((packet[entry + 2] & 0x1F) << 8) | (packet[entry + 3] & 0xFF), KIND_PMT);
				}
			}
		}

		private void parsePmt(int position) {
			int section = sectionStart(position, 0x02);
			if (section < 0 || section + 12 > PACKET_SIZE) {
				return;
			}
			int end = sectionEnd(section);
			int programInfoLength = ((packet[section + 10] & 0x0F) << 8) | (packet[section + 11] & 0xFF);
			// Stream entries follow the program descriptors; each takes 5 bytes plus its own
			// descriptor length, and the walk stops once a 5-byte header no longer fits before the
			// end.
			for (int entry = section + 12 + programInfoLength; entry + 5 <= end; ) {
				int streamType = packet[entry] & 0xFF;
				int pid = ((packet[entry + 1] & 0x1F) << 8) | (packet[entry + 2] & 0xFF);
				int infoLength = ((packet[entry + 3] & 0x0F) << 8) | (packet[entry + 4] & 0xFF);
				int kind = streamKind(streamType, entry + 5, Math.min(entry + 5 + infoLength, end));
				if (kind != 0) {
					kinds.put(pid, kind);
				}
				entry += 5 + infoLength;
			}
		}

		/** Video or audio by stream type; private data (0x06) by its AC-3/E-AC-3/DTS/AAC descriptor. */
		private int streamKind(int streamType, int descriptors, int end) {
			switch (streamType) {
				case 0x01: case 0x02: case 0x10: case 0x1B: case 0x24: case 0x42: case 0xD1: case 0xEA:
					return KIND_VIDEO;
				case 0x03: case 0x04: case 0x0F: case 0x11: case 0x1C: case 0x81: case 0x82: case 0x83:
				case 0x84: case 0x85: case 0x86: case 0x87: case 0x8A:
					return KIND_AUDIO;
				case 0x06:
					for (int d = descriptors; d + 2 <= end; d += 2 + (packet[d + 1] & 0xFF)) {
						int tag = packet[d] & 0xFF;
						if (tag == 0x6A || tag == 0x7A || tag == 0x7B || tag == 0x7C) {
							return KIND_AUDIO;
						}
					}
					return 0;
				default:
					return 0;
			}
		}

		@Override
		public void l(i0 transferListener) {
			upstream.l(transferListener);
		}

		@Override
		public Uri m() {
			return upstream.m();
		}

		@Override
		public Map<String, List<String>> r() {
			return upstream.r();
		}

		@Override
		public void close() throws IOException {
			upstream.close();
		}
	}
}
