/*
 * Wraps an upstream source and, when a BitrateThrottle is present, sleeps after each read so that
 * reads keep pace with a bitrate limit shared by every source one Factory creates. The Factory
 * builds its BitrateThrottle on the first call that finds a positive bitrate and hands that same
 * instance to each later source, so reads on different threads are paced together. j opens
 * upstream and clears carried oversleep, and b reads, asks the throttle for a delay, subtracts
 * credit from earlier oversleep, sleeps, and records any new oversleep. Upstream listener
 * callbacks are routed through TransferListenerImpl into this source's own inherited methods.
 */
package tv.caldalin.smlexoplayer.datasource;

import android.net.Uri;
import android.util.SparseArray;

import com.google.android.exoplayer2.v2.i;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;
import com.google.android.exoplayer2.w2.h;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ThrottlingDataSource extends i {

    /**
     * Registered on upstream in the constructor; each upstream callback is forwarded to one of
     * this source's inherited methods, passing the callback's spec or byte count.
     */
    private class TransferListenerImpl implements i0 {
        @Override
        public void b(n dataSource, q dataSpec, boolean isNetwork) {
            x();
        }

        @Override
        public void e(n dataSource, q dataSpec, boolean isNetwork, int bytesTransferred) {
            // Byte counts from upstream are forwarded only while this source is not open; while it
            // is open, b forwards its own count after any throttling sleep.
            if (!opened) {
                w(bytesTransferred);
            }
        }

        @Override
        public void f(n dataSource, q dataSpec, boolean isNetwork) {
            z(dataSpec);
        }

        @Override
        public void i(n dataSource, q dataSpec, boolean isNetwork) {
            y(dataSpec);
        }
    }

    /**
     * Keeps the latest read of each calling thread, keyed by thread id, and turns those reads into
     * a wait time for the caller.
     */
    public static class BitrateThrottle {
        public BitrateThrottle(long bitrate) {
            this.bitrate = bitrate;
        }

        /**
         * Synchronized because sources on several threads share one instance and its SparseArray.
         * The result is this thread's own shortfall against the limit, plus, when other threads
         * have records, a share of the combined shortfall weighted by the other threads' bytes.
         */
        public synchronized long getDelay(long start, int bytes) {
            long now = h.a.c();

            // A record is created the first time a thread calls in and is reused on every later
            // call from that thread.
            int id = (int) Thread.currentThread().getId();
            ThreadRecord threadRecord = threadRecords.get(id);
            if (threadRecord == null) {
                threadRecord = new ThreadRecord();
                threadRecords.put(id, threadRecord);
            }

            // Overwriting the record means only the most recent chunk per thread counts in the
            // combined check below.
            threadRecord.timeUs = start;
            threadRecord.bytes = bytes;

            // Elapsed time taken to read last chunk on this thread
            long elapsedUs = (now - start) * 1000;

            // Time we should take to read last chunk on this thread
            // according to bitrate limit
            long limitedUs = bytes * 1000000L / bitrate;

            // Value returned from method
            long us = 0;

            // Calculate the value if limit not reached
            if (limitedUs > elapsedUs) {
                // Example: bitrate 1,000,000 and bytes 50,000 give limitedUs 50,000; a clock
                // difference of 20 gives elapsedUs 20,000, so us becomes 30,000.
                us += limitedUs - elapsedUs;
            }

            // Have other threads read any chunk?
            if (threadRecords.size() > 1) {
                // All threads read bytes count
                long totalRecordedBytes = 0;
                // Start time of thread read oldest chunk
                long lastRecordTime = now;

                for (int i = 0; i < threadRecords.size(); ++i) {
                    ThreadRecord record = threadRecords.valueAt(i);
                    totalRecordedBytes += record.bytes;
                    if (record.timeUs < lastRecordTime) {
                        lastRecordTime = record.timeUs;
                    }
                }

                // Elapsed time taken to read all chunks
                elapsedUs = (now - lastRecordTime) * 1000;
                // Time we should take to read all chunks
                // according to bitrate limit
                limitedUs = totalRecordedBytes * 1000000L / bitrate;

                // Calculate the value if limit not reached
                if (limitedUs > elapsedUs) {
                    // Example: this thread and one other each read 50,000 bytes, so
                    // totalRecordedBytes is 100,000 and limitedUs 100,000; an oldest start 40 back
                    // gives elapsedUs 40,000, and 60,000 × 50,000 / 100,000 adds 30,000.
                    us += (limitedUs - elapsedUs) * (totalRecordedBytes - bytes) / totalRecordedBytes;
                }
            }

            return us;
        }

        private final long bitrate;

        private final SparseArray<ThreadRecord> threadRecords = new SparseArray<>();

        private static final class ThreadRecord {
            public long timeUs;
            public int bytes;
        }
    }

    /**
     * fixedBitrate is set to -1 here and has no setter, so unless a BitrateEstimate returns a
     * positive value no throttle is built and sources pass reads straight through.
     */
    public static class Factory implements n.a_2 {
        public Factory(n.a_2 upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
            fixedBitrate = -1;
        }

        @Override
        public n a() {
            // The cached throttle is reused once built; until then, an estimate (which overrides
            // fixedBitrate) is queried on each call, and a non-positive result leaves the new
            // source with a null throttle.
            BitrateThrottle throttle = this.throttle;
            if (throttle == null) {
                long bitrate = fixedBitrate;

                if (bitrateEstimate != null) {
                    bitrate = bitrateEstimate.getBitrate();
                }

                if (bitrate > 0) {
                    throttle = new BitrateThrottle(bitrate);
                    this.throttle = throttle;
                }
            }
            ThrottlingDataSource dataSource = new ThrottlingDataSource(upstreamFactory.a(), throttle);
            // The factory's listener, if set, is passed to each new source's l.
            if (transferListener != null) {
                dataSource.l(transferListener);
            }
            return dataSource;
        }

        public interface BitrateEstimate {
            long getBitrate();
        }

        public Factory setBitrateEstimate(BitrateEstimate bitrateEstimate) {
            this.bitrateEstimate = bitrateEstimate;
            return this;
        }

        public Factory setTransferListener(i0 transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        private final n.a_2 upstreamFactory;
        private BitrateThrottle throttle;
        private long fixedBitrate;
        private BitrateEstimate bitrateEstimate;
        private i0 transferListener;
    }

    public ThrottlingDataSource(n upstream, BitrateThrottle throttle) {
        super(true);
        this.upstream = upstream;
        this.throttle = throttle;

        opened = false;

        upstream.l(new TransferListenerImpl());
    }

    @Override
    public Map<String, List<String>> r() {
        return upstream.r();
    }

    @Override
    public Uri m() {
        return upstream.m();
    }

    @Override
    public long j(q dataSpec) throws IOException {
        // Upstream is opened first, so if it throws the source stays marked closed; the oversleep
        // credit is reset so one open's excess does not shorten the next open's delays.
        long r = upstream.j(dataSpec);
        opened = true;
        throttleDebt = 0;
        return r;
    }

    @Override
    public void close() throws IOException {
        upstream.close();
        opened = false;
    }

    @Override
    public int b(byte[] buffer, int offset, int readLength) throws IOException {
        // Without a throttle, reads pass straight through and non-negative counts are forwarded to
        // w.
        if (throttle == null) {
            int count = upstream.b(buffer, offset, readLength);
            if (count >= 0) {
                w(count);
            }
            return count;
        }

        // The start reading is taken before the upstream read, so time spent inside the read
        // counts toward the delay.
        long start = h.a.c();
        int count = upstream.b(buffer, offset, readLength);
        if (count >= 0) {
            // Only positive counts are throttled; a zero count is still forwarded to w, and a
            // negative one is returned untouched.
            if (count > 0) {
                long delay = throttle.getDelay(start, count);

                if (delay > 0) {

                    // Time overslept on earlier reads is credited against this delay
                    if (throttleDebt > delay) {
                        throttleDebt -= delay;
                        delay = 0;
                    }
                    else {
                        delay -= throttleDebt;
                        throttleDebt = 0;
                    }

                    if (delay > 0) {
                        // Splits the delay into the millisecond and nanosecond arguments of
                        // Thread.sleep; e.g. 2,345 gives 2 ms and 345,000 ns.
                        long msec = delay / 1000;
                        int nsec = (int) ((delay % 1000) * 1000);
                        try {
                            long sleepStart = h.a.c();
                            Thread.sleep(msec, nsec);
                            // Sleep time is scaled by 1000 like elapsedUs so it matches delay; any
                            // excess becomes credit for later reads, e.g. delay 2,345 and slept
                            // 3,000 leave throttleDebt 655.
                            long slept = h.a.c() * 1000 - sleepStart * 1000;
                            throttleDebt = slept - delay;
                            if (throttleDebt < 0) {
                                throttleDebt = 0;
                            }
                        } catch (InterruptedException e) {
                            // A cancelled load keeps its interrupt status.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
            w(count);
        }
        return count;
    }

    private final BitrateThrottle throttle;
    private final n upstream;
    private boolean opened;
    /**
     * Oversleep carried between reads of one open; written only by j and b.
     */
    private long throttleDebt;
}
