/*
 * Periodically logs streaming quality for a player. Every five minutes a Handler tick calls
 * sample, which logs the current Wi-Fi link and, when enabled, pulls counters from the PlayerProxy
 * plus the kernel's TCP retransmission total. Counters are logged as the change since the previous
 * successful sample, held in lastStats; bitrate is logged as is. The constructor starts the timer
 * and seeds the retransmission baseline. setEnabled gates player sampling, and setLabel both
 * prefixes and turns on the per-stream lines.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class QualityMonitor {

    private static final String TAG = "QMS";
    private static final String LOG_PREFIX = "QMS_NGSTB";
    /**
     * Five minutes (300000 ms) between samples; onTimer reposts itself with this delay after each
     * sample.
     */
    private static final int POLL_INTERVAL_MS = 5 * 60 * 1000;

    private final Handler handler;
    private final Context context;
    private final PlayerProxy playerProxy;
    private final Runnable pollTask = this::onTimer;
    /**
     * Baseline for the logged deltas; it is replaced only after a sample whose player statistics
     * were filled successfully.
     */
    private QualityStats lastStats;
    private String label;
    private boolean enabled;

    public QualityMonitor(Context context, Handler handler, PlayerProxy playerProxy) {
        this.context = context;
        this.handler = handler;
        this.playerProxy = playerProxy;
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
        lastStats = new QualityStats();
        // Seeds the current retransmission total so the first logged TCP figure covers only the
        // time since construction; the other counters start from zero.
        lastStats.tcpRetransmits = readTcpRetransmits();
    }

    /**
     * In /proc/net/netstat the first "TcpExt:" line lists counter names and the next one lists
     * their values in the same columns. The name line maps the three retransmission counters to
     * column indices (token 0 is the "TcpExt:" label itself), then the value line is summed over
     * whichever names were found. Returns 0 when the file can't be read or has no value line.
     */
    private int readTcpRetransmits() {
        BufferedReader br = null;
        try {
            String line;

            br = new BufferedReader(new FileReader("/proc/net/netstat"));

            boolean mapHeaders = true;
            int fieldFastRetrans = -1;
            int fieldForwardRetrans = -1;
            int fieldSlowStartRetrans = -1;

            while ((line = br.readLine()) != null) {
                if (!line.startsWith("TcpExt:")) {
                    continue;
                }
                String[] tokens = line.split(" ");

                if (mapHeaders) {
                    for (int i = 0; i < tokens.length; i++) {
                        if (fieldFastRetrans == -1 && "TCPFastRetrans".equals(tokens[i])) {
                            fieldFastRetrans = i;
                        } else if (fieldForwardRetrans == -1 && "TCPForwardRetrans".equals(tokens[i])) {
                            fieldForwardRetrans = i;
                        } else if (fieldSlowStartRetrans == -1 && "TCPSlowStartRetrans".equals(tokens[i])) {
                            fieldSlowStartRetrans = i;
                        }
                    }
                    mapHeaders = false;
                    continue;
                }

                // Example: names at columns 3, 5 and 7 with values 10, 2 and 4 there give 16. A
                // value that is not an int, including one beyond int range, throws, so the loop
                // treats the next TcpExt line as a value line and ends with 0 if none parses.
                try {
                    int sum = 0;
                    if (fieldFastRetrans != -1) {
                        sum += Integer.parseInt(tokens[fieldFastRetrans]);
                    }
                    if (fieldForwardRetrans != -1) {
                        sum += Integer.parseInt(tokens[fieldForwardRetrans]);
                    }
                    if (fieldSlowStartRetrans != -1) {
                        sum += Integer.parseInt(tokens[fieldSlowStartRetrans]);
                    }

                    return sum;
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }

        }
        return 0;
    }

    private void logLine(String str) {
        Log.i(TAG, LOG_PREFIX + " " + str);
    }

    private void sample() {
        // The Wi-Fi log needs Context.checkSelfPermission, which was added in API 23; it runs
        // whether or not sampling is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logWifiInfo();
        }

        if (!enabled) {
            return;
        }


        QualityStats stats = new QualityStats();
        boolean success = playerProxy.fillStreamStatistics(stats);
        // On failure lastStats is kept, so the next successful sample's deltas span both
        // intervals.
        if (!success) {
            return;
        }

        stats.tcpRetransmits = readTcpRetransmits();
        // Zeroes any baseline counter that the new reading is below, treating it as a counter
        // restart, so the delta equals the new value. Example: droppedFrames 40 before and 5 now
        // logs 5, not -35.
        lastStats.resetRegressions(stats);

        logLine("TCP/IP packet retransmissions number: "
                + (stats.tcpRetransmits - lastStats.tcpRetransmits));
        // Without a label only the retransmission line is logged, but the player counters still
        // become the new baseline.
        if (label != null) {
            logLine(label + " Bitrate: " + stats.bitrate);
            logLine(label + " Dropped frames: "
                    + (stats.droppedFrames - lastStats.droppedFrames));
            logLine(label + " Buffer underrun: "
                    + (stats.bufferUnderruns - lastStats.bufferUnderruns));
            logLine(label + " Buffer overrun: "
                    + (stats.bufferOverruns - lastStats.bufferOverruns));
            logLine(label + " Audio continuity counter errors: "
                    + (stats.audioCcErrors - lastStats.audioCcErrors));
            logLine(label + " Video continuity counter errors: "
                    + (stats.videoCcErrors - lastStats.videoCcErrors));
        }

        lastStats = stats;
    }

    /**
     * Reposts after sampling, so ticks are spaced by the interval plus the time the sample took.
     */
    private void onTimer() {
        sample();
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
    }

    private void logWifiInfo() {
        // Returns silently without ACCESS_WIFI_STATE, with Wi-Fi off, or with no connection info.
        if (context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE")
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }

        Log.i(TAG, "ssid='" + wifiInfo.getSSID()
                + "' level=" + wifiInfo.getRssi()
                + " freq=" + wifiInfo.getFrequency());

    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Takes a final sample under the current label and then clears it. The timer keeps running, so
     * later ticks log only retransmissions until setLabel is called again.
     */
    public void stop() {
        sample();
        label = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static final class QualityStats {

        /**
         * TCP retransmissions
         */
        public int tcpRetransmits = 0;

        /**
         * Dropped frames
         */
        public int droppedFrames = 0;

        /**
         * Number of video continuity counter errors
         */
        public int videoCcErrors = 0;

        /**
         * Number of audio continuity counter errors
         */
        public int audioCcErrors = 0;

        /**
         * Number of buffer underruns
         */
        public int bufferUnderruns = 0;

        /**
         * Number of buffer overruns
         */
        public int bufferOverruns = 0;

        /**
         * Current bitrate
         */
        public int bitrate = 0;

        /**
         * Bitrate is left alone because it is logged as an absolute value, not as a delta.
         */
        public void resetRegressions(QualityStats newStats) {
            if (newStats.tcpRetransmits < tcpRetransmits) {
                tcpRetransmits = 0;
            }
            if (newStats.droppedFrames < droppedFrames) {
                droppedFrames = 0;
            }
            if (newStats.videoCcErrors < videoCcErrors) {
                videoCcErrors = 0;
            }
            if (newStats.audioCcErrors < audioCcErrors) {
                audioCcErrors = 0;
            }
            if (newStats.bufferUnderruns < bufferUnderruns) {
                bufferUnderruns = 0;
            }
            if (newStats.bufferOverruns < bufferOverruns) {
                bufferOverruns = 0;
            }
        }
    }

}
