/*
 * Reads streams through sources made by MediaSourceProvider and CountingMediaSource, and checks
 * what those sources count or open. source writes bytes to a temporary file and asks the provider
 * for a media source for its file URI, with a given start time and URL creator. packet turns a ts
 * packet into one with an adaptation field. The first test counts continuity gaps per stream type,
 * the second sends a time-shifted request through a FixedUrlCreator, and the third overfills
 * UdpDataSource's buffer queue from a loopback sender.
 */
package tv.caldalin.smlexoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static tv.caldalin.framework.StreamSourcesTest.freePort;
import static tv.caldalin.framework.StreamSourcesTest.ts;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.caldalin.framework.Harness;
import tv.caldalin.smlexoplayer.datasource.UdpDataSource;
import tv.caldalin.smlexoplayer.datasource.stats.CountingMediaSource;
import tv.caldalin.smlexoplayer.datasource.timeshift.TimeShiftSource;
import tv.caldalin.smlexoplayer.util.PlaybackClock;

@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The URL creator: accepts when told to and answers url for every range. */
  private static final class FixedUrlCreator implements Player.UrlCreator {
    boolean accepted;
    String url;

    public int getDefaultTimeout() { return 0; }
    public void setUrl(String contentUrl) {}
    public boolean isUrlAccepted() { return accepted; }
    public void modifyUrlDate(Date absolutePastDate, Date currentDate) {}
    public String waitForUrl(int forcedChunkIndex) { return url; }
  }

  /** The source MediaSourceProvider makes for a file with these bytes. */
  private CountingMediaSource source(byte[] data, long startMs, FixedUrlCreator urlCreator) throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), data);
    Player.MediaRequest request = new Player.MediaRequest(Uri.fromFile(file).toString(), startMs);
    request.urlCreator = urlCreator;
    // The cast holds because the provider returns a CountingMediaSource for this request; the
    // continuity and overrun counters the tests read are on that class.
    return (CountingMediaSource) new MediaSourceProvider(RuntimeEnvironment.getApplication(),
        new Handler(Looper.getMainLooper()), (ms, bytes, bitrate) -> {}, "ua", new TrackSelectionAdapter())
        .createMediaSource(request, 4, new PlaybackClock.ClockConfig(null), null, new LiveWindowTracker(), null);
  }

  private static byte[] packet(int pid, int control, int cc, int flags) {
    byte[] p = ts(pid, false, cc);
    // The top bits of byte 3 become the adaptation field control and the low four bits the
    // continuity counter; the scrambling bits end up zero.
    p[3] = (byte) (control << 4 | cc);
    // Adaptation field length: with control 2 (adaptation only), 183 fills the 188-byte packet
    // after the 4-byte header and the length byte; with 3 (adaptation and payload), only the flags
    // byte follows.
    p[4] = (byte) (control == 2 ? 183 : 1);
    // Flags byte of the adaptation field; 0x80 is the discontinuity indicator.
    p[5] = (byte) flags;
    return p;
  }

  @Test
  public void continuityErrorsCountOnlyRealGapsOfTheVideoAndAudioStreams() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The reader must skip these three bytes to find the first packet.
    out.write(new byte[] {1, 2, 3}); // no sync byte yet
    out.writeBytes(ts(0, true, 0, 0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0));
    // PMT: H.264 on 0x101, private data with an AC-3 descriptor on 0x102, plain private data on 0x103.
    out.writeBytes(ts(0x100, true, 0, 0, 2, 0xB0, 31, 0, 1, 0xC1, 0, 0, 0xE1, 1, 0xF0, 0,
        0x1B, 0xE1, 1, 0xF0, 0, 0x06, 0xE1, 2, 0xF0, 3, 0x6A, 1, 0, 0x06, 0xE1, 3, 0xF0, 0));
    // Video: a repeated packet, a packet without payload and a flagged discontinuity are no error.
    for (int cc : new int[] {0, 0, 1}) {
      out.writeBytes(ts(0x101, false, cc));
    }
    // Control 2 carries no payload, so counter 1 repeating is no gap.
    out.writeBytes(packet(0x101, 2, 1, 0));
    // The counter jumps from 1 to 9 with the discontinuity flag set, so no gap is counted.
    out.writeBytes(packet(0x101, 3, 9, 0x80));
    // 10 follows 9, but 12 skips 11: this is the one video error.
    for (int cc : new int[] {10, 12}) {
      out.writeBytes(ts(0x101, false, cc));
    }
    // PID 0x102, with its AC-3 descriptor, goes from 0 to 2, the one audio error; 0x103 goes from
    // 0 to 6 but, as plain private data, is not counted.
    for (int cc : new int[] {0, 2}) {
      out.writeBytes(ts(0x102, false, cc));
      out.writeBytes(ts(0x103, false, cc * 3));
    }
    // Long.MIN_VALUE + 1 as the start time; the second test's -60000 is what makes reading go
    // through the URL creator.
    CountingMediaSource source = source(out.toByteArray(), -9223372036854775807L, new FixedUrlCreator());
    n reader = source.createDataSource();
    reader.j(source.getDataSpec());
    // 100-byte reads split the 188-byte packets, so counting must carry partial packets across
    // reads.
    while (reader.b(new byte[100], 0, 100) != -1) {
      // packets straddle the reads
    }
    reader.close();
    assertEquals(1, source.getContinuityCounters().video);
    assertEquals(1, source.getContinuityCounters().audio);
  }

  @Test
  public void timeShiftOpensTheLiveUriWhenDeclinedAndFailsWithoutAUrlForTheRange() throws Exception {
    FixedUrlCreator urlCreator = new FixedUrlCreator();
    // A start 60000 ms in the past; the creator declines, so the file's single byte is read as it
    // is.
    CountingMediaSource source = source(new byte[] {42}, -60000, urlCreator);
    n reader = source.createDataSource();
    reader.j(source.getDataSpec());
    byte[] read = new byte[1];
    assertEquals(1, reader.b(read, 0, 1));
    assertEquals(42, read[0]);
    reader.close();

    // Same source, new reader: now the creator accepts but waitForUrl gives null, and opening
    // throws.
    urlCreator.accepted = true;
    assertThrows(TimeShiftSource.RangeRejectedException.class,
        () -> source.createDataSource().j(source.getDataSpec()));
  }

  @Test
  public void udpOverrunKeepsTheLatestBufferAndTheCountingSourceExposesIt() throws Exception {
    DatagramSocket sender = new DatagramSocket();
    int port = freePort();
    // Room for two buffers of 23 datagrams.
    UdpDataSource udp = new UdpDataSource(2 * 31584, 5000);
    // The supplier returns this same udp instance, the one that the listener and the asserts are
    // on.
    CountingMediaSource source = new CountingMediaSource(new h0(() -> udp, Uri.parse("udp://127.0.0.1:" + port)));
    n reader = source.createDataSource();
    AtomicInteger buffers = new AtomicInteger();
    udp.l(new i0() {
      public void i(n s, q spec, boolean net) {}
      public void f(n s, q spec, boolean net) {}
      // Only e is counted; the test treats each call as one buffer made.
      public void e(n s, q spec, boolean net, int bytes) { buffers.incrementAndGet(); }
      public void b(n s, q spec, boolean net) {}
    });
    // Opened before the first send, because UDP datagrams that reach a port where no socket is
    // bound yet are lost.
    reader.j(source.getDataSpec());
    try {
      for (int k = 1; k <= 3 * 23; k++) {
        byte[] datagram = new byte[1316];
        // (k + 22) / 23 tags datagrams 1–23 with 1, 24–46 with 2 and 47–69 with 3, so the first
        // byte names the buffer a datagram fell into.
        datagram[0] = (byte) ((k + 22) / 23);
        sender.send(new DatagramPacket(datagram, 1316, InetAddress.getLoopbackAddress(), port));
      }
      // The third buffer is made once the first two are queued and the queue is full.
      Harness.await("third buffer", 5000, () -> buffers.get() >= 3);
      byte[] read = new byte[1316];
      assertEquals(1316, reader.b(read, 0, 1316));
      // Buffer 1 was dropped when the third arrived, so the first datagram read is tagged 2 and
      // the overrun counter shows that one drop.
      assertEquals(2, read[0]);
      assertEquals(1, source.getOverrunCounters().count);
    } finally {
      reader.close();
      sender.close();
    }
  }
}
