/*
 * Feeds the player sources over loopback: UDP datagrams of transport-stream packets built by ts()
 * and buffer() and sent by send(), and HTTP bodies from the harness server. Each test starts the
 * app through the PlayerHarness rule, loads a request URL and waits for a state or event in the
 * NativeEngine log. It then reads StreamStatistics through getStreamStatistics. Clock-dependent
 * checks move Robolectric's system clock and idle the player handler's looper, while throughput is
 * timed on the real clock.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import nativeengine.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import tv.caldalin.smlexoplayer.StreamStatistics;

@RunWith(RobolectricTestRunner.class)
public class StreamSourcesTest {
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
  @Rule public final PlayerHarness h = new PlayerHarness();

  /** A transport packet with payload only: pid, payload-unit start, continuity counter, payload. */
  public static byte[] ts(int pid, boolean start, int cc, int... payload) {
    byte[] p = new byte[188];
    // Bytes past the payload stay 0xFF as stuffing.
    java.util.Arrays.fill(p, (byte) 0xFF);
    p[0] = 0x47;
    // Byte 1 holds the payload-unit-start flag 0x40 and the pid's top bits, and byte 2 its low
    // eight bits; ts(0x101, false, 5) gives 0x01, 0x01 and, in byte 3, 0x15.
    p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
    p[2] = (byte) pid;
    // 0x10 marks payload only; the counter keeps its low four bits, so 17 is sent as 1.
    p[3] = (byte) (0x10 | cc & 15);
    // More than 184 payload values run past the 188-byte array and throw.
    for (int i = 0; i < payload.length; i++) {
      p[4 + i] = (byte) payload[i];
    }
    return p;
  }

  /**
   * One receive buffer of the UDP source (23 datagrams of 7 packets), optionally starting with the
   * PAT and a PMT (video pid 0x101, audio 0x102), then the given video and audio counters.
   */
  private static byte[] buffer(boolean tables, int[] video, int[] audio) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (tables) {
      out.writeBytes(ts(0, true, 0, 0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0));
      out.writeBytes(ts(0x100, true, 0, 0, 2, 0xB0, 23, 0, 1, 0xC1, 0, 0, 0xE1, 1, 0xF0, 0,
          0x1B, 0xE1, 1, 0xF0, 0, 0x0F, 0xE1, 2, 0xF0, 0));
    }
    // A counter that does not follow the previous one on its pid counts as one error. Video 0, 1,
    // 2, 5 holds one jump and audio 0, 1, 3, 7 holds two, the counts the multicast test asserts.
    for (int cc : video) {
      out.writeBytes(ts(0x101, false, cc));
    }
    for (int cc : audio) {
      out.writeBytes(ts(0x102, false, cc));
    }
    // Pads with pid 0x1FFF packets to exactly 23 × 7 × 188 = 30,268 bytes; with more packets than
    // that, nothing is added and the buffer is longer.
    while (out.size() < 23 * 7 * 188) {
      out.writeBytes(ts(0x1FFF, false, 0));
    }
    return out.toByteArray();
  }

  public static int freePort() throws SocketException {
    // Port 0 lets the system choose; the probe closes on return, so the player can bind that port.
    try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
      return probe.getLocalPort();
    }
  }

  private static boolean bound(int port) {
    // A failed bind on the same loopback port means another socket, here the player's, holds it;
    // on success the probe binds briefly and closes.
    try (DatagramSocket free = new DatagramSocket(port, LOOPBACK)) {
      return false;
    } catch (SocketException bound) {
      return true;
    }
  }

  /** Waits until the player's UDP source holds the port, then sends the data in datagrams. */
  private static void send(int port, byte[] data) throws Exception {
    Harness.await("port " + port + " never bound", 5000, () -> bound(port));
    try (DatagramSocket sender = new DatagramSocket()) {
      // Each datagram is 7 × 188 = 1,316 bytes, so data must be a whole number of datagrams, or
      // the DatagramPacket constructor throws on the short tail.
      for (int off = 0; off < data.length; off += 7 * 188) {
        sender.send(new DatagramPacket(data, off, 7 * 188, LOOPBACK, port));
      }
    }
  }

  /** Plays udp://127.0.0.1:port fed with one buffer (1 video and 2 audio counter errors). */
  private void playMulticast(int port) throws Exception {
    // Taken before load so awaitState skips state calls from earlier sources.
    int from = NativeEngine.calls.size();
    h.load(PlayerHarness.request("udp://127.0.0.1:" + port));
    send(port, buffer(true, new int[] {0, 1, 2, 5}, new int[] {0, 1, 3, 7}));
    PlayerHarness.awaitState(3, from, 5000);
  }

  private StreamStatistics stats() {
    return (StreamStatistics) h.call("getStreamStatistics");
  }

  @Test
  public void multicastPlaysThroughUdpAndReportsContinuityErrorsPerStream() throws Exception {
    h.start();
    int port = freePort();
    playMulticast(port);
    StreamStatistics stats = stats();
    assertEquals(1, stats.sourceVideoContinuityCounterCount);
    assertEquals(2, stats.sourceAudioContinuityCounterCount);
    assertEquals(0, stats.sourceOverrunCount);
    // The UDP reads reach the bandwidth meter: two buffers in one second.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    send(port, buffer(false, new int[0], new int[0]));
    // Waits until the reported rate is no longer 1,000,000 before checking the exact value.
    Harness.await("bitrate", 5000, () -> stats().inputBitrate != 1_000_000);
    // Two buffers of 23 datagrams of 1,316 bytes in one second: 2 × 23 × 1316 × 8 = 484,288 bits
    // per second.
    assertEquals(2 * 23 * 1316 * 8, stats().inputBitrate);
  }

  @Test
  public void networkBitrateLimitThrottlesHttpReads() throws Exception {
    HttpServer server = h.server();
    byte[] body = new byte[128 * 1024];
    AtomicLong started = new AtomicLong();
    server.createContext("/t.ts", exchange -> {
      if (exchange.getRequestMethod().equals("GET")) {
        // Timing starts when the GET arrives, so a HEAD request is not part of the measured time.
        started.set(Instant.now().toEpochMilli());
      }
      exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("GET") ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    h.start();
    // 1 Mbit/s: 128 KiB take 1.05 s.
    h.load(PlayerHarness.request(Harness.url(server, "/t.ts"),
        "networkBitrateLimit=1000000", "networkBitrateLimitContentCoeff=1.5"));
    PlayerHarness.awaitCall("PlayerProxy.nativeOnMediaEvent", 0, 10000, c -> "COMPLETED".equals(c.args[2]));
    // 131,072 bytes × 8000 / elapsed ms; at 1,050 ms this is about 998,643 bits per second.
    double bitsPerSecond = body.length * 8000.0 / (Instant.now().toEpochMilli() - started.get());
    assertTrue("rate " + bitsPerSecond, bitsPerSecond > 600_000 && bitsPerSecond < 1_100_000);
    assertEquals(1, stats().sourceType);
  }

  @Test
  public void timeShiftReadsTheUrlTheUrlCreatorGivesForThePastRange() throws Exception {
    HttpServer server = h.server();
    List<String> gets = new CopyOnWriteArrayList<>();
    server.createContext("/", exchange -> {
      if (exchange.getRequestMethod().equals("GET")) {
        gets.add(exchange.getRequestURI().toString());
      }
      exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("GET") ? 4096 : -1);
      exchange.getResponseBody().write(new byte[4096]);
      exchange.close();
    });
    h.start();
    NativeEngine.answer("PlayerProxy.nativeUrlCreatorIsUrlAccepted", true);
    // A relative URL is taken against the live one.
    NativeEngine.answer("PlayerProxy.nativeUrlCreatorWaitForUrl", "past.ts?from=1");
    String live = Harness.url(server, "/live.ts");
    h.load(PlayerHarness.request(live, "offset=-60000"));
    PlayerHarness.awaitState(3, 0, 5000);
    // The creator is given the SML context 9 and the live URL.
    assertEquals(List.of(9L, live), List.of(NativeEngine.calls("PlayerProxy.nativeUrlCreatorSetUrl").get(0).args));
    Object[] range = NativeEngine.calls("PlayerProxy.nativeUrlCreatorModifyUrlDate").get(0).args;
    // The date range spans the 60,000 ms of the negative offset, within 2 s for the time the test
    // takes.
    long span = ((Date) range[2]).getTime() - ((Date) range[1]).getTime();
    assertTrue("span " + span, Math.abs(span - 60000) < 2000);
    // The relative answer was resolved against the live URL, and only that past URL was fetched;
    // the live URL never got a GET.
    assertEquals(List.of("/past.ts?from=1"), gets);

    // An empty answer is no time-shift URL, as a null one: a source error, nothing fetched.
    NativeEngine.answer("PlayerProxy.nativeUrlCreatorWaitForUrl", "");
    h.load(PlayerHarness.request(live, "offset=-60000"));
    PlayerHarness.awaitCall("PlayerProxy.nativeOnProxyError", 0, 5000,
        c -> c.args[2].toString().contains("no time-shift URI"));
    assertEquals(List.of("/past.ts?from=1"), gets);
  }

  @Test
  public void qualityMonitorLogsCounterGrowthEveryFiveMinutes() throws Exception {
    // Granted so Wi-Fi state can be read; each sample is expected to log one line starting with
    // "ssid=".
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE");
    h.start();
    Handler player = getField(h.proxy, "playerHandler");
    int port = freePort();
    playMulticast(port);
    // The first sample logs the first buffer's counts: audio 2, video 1.
    advanceFiveMinutes(player);
    // One more audio error, then stop: its last sample logs the growth.
    send(port, buffer(false, new int[0], new int[] {8, 10}));
    Harness.await("audio errors", 5000, () -> stats().sourceAudioContinuityCounterCount == 3);
    h.call("stop");
    // A new source counts from zero: audio went from 3 down to 2, video stayed at 1.
    int second = freePort();
    playMulticast(second);
    advanceFiveMinutes(player);
    // One more audio error, then a channel change without stop: its last sample logs it too.
    send(second, buffer(false, new int[0], new int[] {8, 10}));
    Harness.await("audio errors", 5000, () -> stats().sourceAudioContinuityCounterCount == 3);
    playMulticast(freePort());
    advanceFiveMinutes(player);
    h.proxy.disableMonitor();
    advanceFiveMinutes(player);
    // Each logged value is the growth since the previous sample. When a new source's counter is
    // below the last sample (audio 3, then 2), its own value is logged; an unchanged one (video 1,
    // then 1) logs 0.
    List<String> counters = new ArrayList<>();
    int wifi = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QMS")) {
      if (item.msg.contains("continuity counter errors")) {
        // Keeps the word before "continuity counter errors:" and what follows, so a message ending
        // "Audio continuity counter errors: 2" becomes "Audio 2".
        counters.add(item.msg.replaceAll(".* (\\w+) continuity counter errors:", "$1"));
      }
      wifi += item.msg.startsWith("ssid=") ? 1 : 0;
    }
    // Samples: 5 min, stop, 5 min, channel change, 5 min, 5 min while disabled (Wi-Fi only).
    assertEquals(List.of("Audio 2", "Video 1", "Audio 1", "Video 0", "Audio 2", "Video 0",
        "Audio 1", "Video 0", "Audio 2", "Video 0"), counters);
    assertEquals(6, wifi);
  }

  private static void advanceFiveMinutes(Handler handler) {
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    // Only the player handler's looper is idled, so the sampling posted there falls due after the
    // five-minute clock step.
    shadowOf(handler.getLooper()).idle();
  }
}
