package tv.caldalin.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.s2.n;
import com.google.android.exoplayer2.s2.z;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.x0;

import platform.settings.api.PlatformService;

import dev.cobalt.util.UsedByNative;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.caldalin.smlexoplayer.AnalyticsListener;
import tv.caldalin.smlexoplayer.EventLogger;
import tv.caldalin.smlexoplayer.Player;
import tv.caldalin.smlexoplayer.StreamStatistics;

import static tv.caldalin.smlexoplayer.Player.TIME_UNSET;

/**
 * Runs Player calls on its own thread for the native SML player layer. proxyState picks the
 * backend that answers: 2 means the Player, 3 means ContentSourceController.
 */
class PlayerProxy {

    private static final String TAG = "PlayerProxy";

    // Constructor parameters
    private final Context context;
    /**
     * 0 until setNativeContext is called. Native callbacks pass whatever value is set at that
     * moment.
     */
    private long nativeContext;
    private long smlPlayerNativeContext;
    private final ExtendedStarboardBridge starboardBridge;

    private PlatformService digitalAudioOutput = null;

    // Executor
    private final HandlerThread playerThread;
    private final Handler playerHandler;
    private final SyncRunner.RunnableExecutor executor;
    private final Runnable mediaInfoUpdater;
    private final Runnable sourceTimeoutChecker;

    // Event listeners
    private final PlayerEventListener playerEventListener;

    // Subtitle data
    private boolean subtitlesEnabled;
    private final SubtitleCueListener subtitleListener;
    private final SubtitlePacketFactory subtitlePacketFactory;
    private final SubtitleStyle subtitleStyle;

    // Other runtime parameters
    private Rect videoBounds;
    private Rect subtitleBounds;
    private int videoAspectRatioType; // 2: the video covers the bounds, 3: the video fits into the bounds
    private float videoPixelAspectRatio;
    private boolean debugLogsEnabled;

    // Data for deferred sources
    private int proxyState; // 0: no player, 1: waiting for a source, 2: stream source loaded, 3: content source loaded
    /**
     * Set by init and reloadSource, and consumed and cleared by loadPendingSource.
     */
    private String pendingUrl;
    /**
     * The "src" or "uri" value of the loaded request, used as the profiler file and as the monitor
     * label.
     */
    private String currentUrl;

    // Properties that are set before the player is initialized
    private final AnalyticsEventLogger eventLogger;
    private boolean keepScreenOnEternally;
    private boolean keepScreenOnWhilePlaying;
    private boolean muted;
    private boolean repeatMode;

    private final RestoreState restoreState;
    private int rebufferCount; // -1 means that we do a first buffering
    /**
     * Updated only by onPlayerStateChanged. The screen-on policy, the display rectangle and the
     * profiler read it.
     */
    private int playbackState; // last playback state reported by the player

    // Profiler data
    private final boolean profilingEnabled; // performance logs
    private boolean profilerActive; // shows if profiler is started

    // Content source support
    private Player player;
    private final QualityMonitor playbackMonitor;
    private final UrlCreatorBridge urlCreator;
    private final ContentSourceController contentSourceController;

    private native void nativeOnFirstFrameDisplayed(long nativeContext);
    private native PasswordAuthentication nativeOnGetAuthentication(long nativeContext, String url);
    private native void nativeOnMediaEvent(long nativeContext, String event, String status,
                                           long timestampMs, String type, String mediaType,
                                           String path, long size, long bitrate, long latency);
    private native void nativeOnProxyError(long nativeContext, int errorType, String errorMessage);
    private native void nativeOnProxyMediaInfoUpdated(long nativeContext, long relativePositionMsec, int droppedFrames, boolean isBuffering);
    private native void nativeOnProxyStateChanged(long nativeContext, int playbackState, boolean playWhenReady);
    private native void nativeOnProxyVideoSizeChanged(long nativeContext, int width, int height, String mimeType);
    private native void nativeOnSubtitlePacket(long smlPlayerNativeContext, SubtitlePacket subtitlePacket);
    private native void nativeOnTracksChanged(long smlPlayerNativeContext);
    private native void nativeOnVideoSizeChanged(long smlPlayerNativeContext);
    private native void nativeProfilerFinish();
    private native void nativeProfilerStart(String sourceFile);
    private native void nativeProfilerTaskStart(String name);
    private native void nativeProfilerTaskStop(String name);
    private native int nativeUrlCreatorDefaultTimeout(long smlPlayerNativeContext);
    private native boolean nativeUrlCreatorIsUrlAccepted(long smlPlayerNativeContext);
    private native void nativeUrlCreatorModifyUrlDate(long smlPlayerNativeContext, Date absolutePastDate, Date currentDate);
    private native void nativeUrlCreatorSetUrl(long smlPlayerNativeContext, String contentUrl);
    private native String nativeUrlCreatorWaitForUrl(long smlPlayerNativeContext, int forcedChunkIndex);

    public PlayerProxy(Context context, ExtendedStarboardBridge starboardBridge) {
        this.context = context;
        this.nativeContext = 0;
        this.smlPlayerNativeContext = 0;
        this.starboardBridge = starboardBridge;

        // Create the player thread and its executor
        this.playerThread = new HandlerThread("PlayerProxyThread");
        // The thread must be running before getLooper, which returns null for a thread that has
        // not started. The Handler below needs that looper.
        this.playerThread.start();
        this.playerHandler = new Handler(playerThread.getLooper());
        // Every SyncRunner in this class runs its lambda through this executor, that is, as a
        // message on PlayerProxyThread. That is the same thread that runs mediaInfoUpdater and
        // sourceTimeoutChecker.
        this.executor = playerHandler::post;
        this.mediaInfoUpdater = this::updateMediaInfo;
        this.sourceTimeoutChecker = this::onSourceTimeout;

        // Create the event listeners
        this.playerEventListener = new PlayerEventListener();

        // Subtitle data
        this.subtitlesEnabled = false;
        this.subtitleListener = new SubtitleCueListener();
        this.subtitlePacketFactory = new SubtitlePacketFactory(context, null);
        this.subtitleStyle = new SubtitleStyle();

        // Create some runtime parameters
        this.videoBounds = new Rect();
        this.subtitleBounds = new Rect();
        this.videoAspectRatioType = 3;
        this.videoPixelAspectRatio = 1.0f;
        this.debugLogsEnabled = false;

        // Properties that are set before the player is initialized
        this.eventLogger = new AnalyticsEventLogger();
        this.keepScreenOnEternally = false;
        this.keepScreenOnWhilePlaying = true;
        this.muted = false;
        this.repeatMode = false;

        this.restoreState = new RestoreState();

        this.profilingEnabled = true;
        this.profilerActive = false;

        // Create monitor, URL creator and controller objects
        this.playbackMonitor = new QualityMonitor(context, playerHandler, this);
        this.contentSourceController = new ContentSourceController(this, starboardBridge);
        this.urlCreator = new UrlCreatorBridge();

        // Setup the HTTP authenticator
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                URL url = getRequestingURL();
                // Authenticator.setDefault is process-wide and replaces the previous default, so
                // the last PlayerProxy built answers every HTTP authentication request in the
                // process. smlPlayerNativeContext is read when a request arrives, not at
                // construction, so a later setSmlPlayerNativeContext takes effect. A request
                // without a URL gets null, which means no credentials.
                return url == null ? null : nativeOnGetAuthentication(smlPlayerNativeContext, url.toString());
            }
        });
    }

    @UsedByNative
    private static class ProxyArgs {
    }

    /**
     * Stops the source timeout checker callback
     */
    private void cancelSourceTimeout() {
        playerHandler.removeCallbacks(sourceTimeoutChecker);
    }

    /**
     * Stops the MediaInfo updater callback
     */
    private void cancelMediaInfoUpdates() {
        playerHandler.removeCallbacks(mediaInfoUpdater);
    }

    /**
     * Creates a media request from a video URL. In addition to the content source, a few other
     * parameters can be added.
     *
     * Supported parameters include (list separator is comma):
     *
     *   offset=<milliseconds>                  - initial seek position
     *   preferredAudioLanguages=<language>     - preferred audio languages and order
     *   preferredSubtitlesLanguages=<language> - preferred text languages and order
     *   preferredAudioMimeTypes=<mimeType>     - preferred audio MIME types and order
     *
     * @param content The URL including parameters as described above.
     * @return A media request.
     */
    private Player.MediaRequest createMediaRequest(String content) {
        Uri contentUri = Uri.parse(content);
        String mediaSource = contentUri.getQueryParameter("src");
        if (mediaSource == null) {
            mediaSource = contentUri.getQueryParameter("uri");
        }

        // The second argument is the same unset value, Long.MIN_VALUE + 1, so a request without
        // "offset" keeps it. If neither "src" nor "uri" is present, the source is null.
        Player.MediaRequest mediaRequest = new Player.MediaRequest(mediaSource, TIME_UNSET);

        // offset
        mediaRequest.startPositionMs = parseLongOrDefault(contentUri.getQueryParameter("offset"),
                mediaRequest.startPositionMs);

        // preferredAudioLanguages
        String preferredAudioLanguages = contentUri.getQueryParameter("preferredAudioLanguages");
        if (preferredAudioLanguages != null) {
            mediaRequest.preferredAudioLanguages = splitCommaList(preferredAudioLanguages);
        }

        // preferredSubtitlesLanguages
        String preferredSubtitlesLanguages = contentUri.getQueryParameter("preferredSubtitlesLanguages");
        if (preferredSubtitlesLanguages != null) {
            mediaRequest.preferredTextLanguages = splitCommaList(preferredSubtitlesLanguages);
        }

        // preferredAudioMimeTypes
        String preferredAudioMimeTypes = contentUri.getQueryParameter("preferredAudioMimeTypes");
        if (preferredAudioMimeTypes != null) {
            mediaRequest.preferredAudioMimeTypes = splitCommaList(preferredAudioMimeTypes);
        }

        // subtitleSources
        String subtitleSources = contentUri.getQueryParameter("subtitleSources");
        if (subtitleSources != null) {
            mediaRequest.subtitleSources = new ArrayList<>();
            for (String element : parseLengthPrefixedList(subtitleSources)) {
                // Split the element into URL and parameters
                List<String> elements = splitString(element, "#");
                // An element made only of "#" characters splits into an empty array and is
                // skipped. An element without "#" is a bare URL with MIME type "text/vtt" and no
                // language. Example element: "sub.vtt#mimeType=text/vtt&language=en".
                if (elements.isEmpty()) {
                    continue;
                }

                String url = elements.get(0);
                String mimeType = null;
                String language = null;

                // Parse parameters and read the MIME type and language parameters
                if (elements.size() > 1) {
                    HashMap<String, String> paramMap = parseKeyValuePairs(splitString(elements.get(1), "&"), "=");
                    mimeType = paramMap.get("mimeType");
                    language = paramMap.get("language");
                }
                if (mimeType == null) {
                    mimeType = "text/vtt";
                }

                // Add the subtitle source
                Player.MediaRequest.SubtitleSource subtitleSource = new Player.MediaRequest.SubtitleSource(url, mimeType, language);
                mediaRequest.subtitleSources.add(subtitleSource);
            }
        }

        // declaredClosedCaptions
        String declaredClosedCaptions = contentUri.getQueryParameter("declaredClosedCaptions");
        if (declaredClosedCaptions != null) {
            mediaRequest.closedCaptionFormats = new ArrayList<>();
            int channel = 0;
            // Each element is parsed as a URI of its own, for example "?channel=2&language=en".
            // The counter advances for every element, even one that gives "channel", so an element
            // without it gets its 1-based position. Example: three elements where only the first
            // sets channel=3 get channels 3, 2 and 3.
            for (String element : parseLengthPrefixedList(declaredClosedCaptions)) {
                // Parse the element
                Uri captionUri = Uri.parse(element);
                String mimeType = captionUri.getQueryParameter("mimeType");
                String captionChannel = captionUri.getQueryParameter("channel");
                String captionLanguage = captionUri.getQueryParameter("language");
                String captionLabel = captionUri.getQueryParameter("label");
                String captionId = captionUri.getQueryParameter("id");

                // Add the closed captions source
                mediaRequest.closedCaptionFormats.add(new Format.Builder()
                        .setSampleMimeType(mimeType)
                        .setAccessibilityChannel((int) parseLongOrDefault(captionChannel, ++channel))
                        .setLanguage(captionLanguage)
                        .setLabel(captionLabel)
                        .setId(captionId)
                        .build());
            }
        }

        // customHttpHeaders
        String customHttpHeaders = contentUri.getQueryParameter("customHttpHeaders");
        if (customHttpHeaders != null) {
            // Entries are length-prefixed "Name: value" strings, for example "12:X-Token: abc".
            // Each is split at the first colon and trimmed. Empty keys are dropped, and a later
            // duplicate key wins.
            mediaRequest.httpHeaders = parseKeyValuePairs(parseLengthPrefixedList(customHttpHeaders), ":");
        }

        // drmScheme
        String drmScheme = contentUri.getQueryParameter("drmScheme");
        if (drmScheme != null) {
            mediaRequest.drmProperties = new HashMap<>();
            // The short name and the reverse-domain name map to the same type. Any other value
            // leaves drmProperties empty but non-null, so neither a license callback nor
            // "multi-session" is set.
            switch (drmScheme) {
                case "widevine":
                case "com.widevine.alpha":
                    mediaRequest.drmProperties.put("type", "widevine");
                    break;
                case "com.microsoft.playready":
                case "playready":
                    mediaRequest.drmProperties.put("type", "playready");
                    break;
            }
            if (mediaRequest.drmProperties.containsKey("type")) {
                // drmLicenseUrl
                String drmLicenseUrl = contentUri.getQueryParameter("drmLicenseUrl");
                if (drmLicenseUrl != null) {
                    DrmLicenseCallback drmLicenseCallback = new DrmLicenseCallback(drmLicenseUrl);

                    // keyRequestProperties
                    String keyRequestProperties = contentUri.getQueryParameter("keyRequestProperties");
                    if (keyRequestProperties != null) {
                        // Uses the same length-prefixed "Name: value" format as customHttpHeaders.
                        // These headers go on license requests only, not on media requests.
                        for (Map.Entry<String, String>entry : parseKeyValuePairs(parseLengthPrefixedList(keyRequestProperties), ":").entrySet()) {
                            // Add the header for the license request
                            drmLicenseCallback.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }

                    // Add the DRM callback
                    mediaRequest.drmCallback = drmLicenseCallback;
                }
                // Set for every recognized scheme, whether or not a license URL was given.
                mediaRequest.drmProperties.put("multi-session", "true");
            }
        }

        // Add the URL creator object
        mediaRequest.urlCreator = this.urlCreator;

        // Configure some parameters
        mediaRequest.digitalAudioEnabled = shouldUseDigitalAudio();
        // Boolean URL parameters are numeric. Any non-zero integer is true and "0" is false, while
        // "true" is logged and the default is kept.
        mediaRequest.allowLivePlaybackSpeedControl = parseBooleanOrDefault(contentUri.getQueryParameter("allowLivePlaybackSpeedControl"), mediaRequest.allowLivePlaybackSpeedControl);
        // Fixed here. No URL parameter changes it.
        mediaRequest.bandwidthFraction = 0.92f;
        mediaRequest.networkBitrateLimit = parseLongOrDefault(contentUri.getQueryParameter("networkBitrateLimit"), mediaRequest.networkBitrateLimit);
        mediaRequest.networkBitrateLimitContentCoeff = parseFloatOrDefault(contentUri.getQueryParameter("networkBitrateLimitContentCoeff"), mediaRequest.networkBitrateLimitContentCoeff);
        mediaRequest.sourceOptions.dash.accumulateDynamicManifest = parseBooleanOrDefault(contentUri.getQueryParameter("dashAccumulateDynamicManifest"), mediaRequest.sourceOptions.dash.accumulateDynamicManifest);
        mediaRequest.sourceOptions.dash.accumulateDynamicManifestDurationMs = parseLongOrDefault(contentUri.getQueryParameter("dashAccumulateDynamicManifestDurationMs"), mediaRequest.sourceOptions.dash.accumulateDynamicManifestDurationMs);
        mediaRequest.sourceOptions.dash.accumulateDynamicManifestThresholdUs = parseLongOrDefault(contentUri.getQueryParameter("dashAccumulateDynamicManifestThresholdUs"), mediaRequest.sourceOptions.dash.accumulateDynamicManifestThresholdUs);

        // Return the request
        return mediaRequest;
    }

    /**
     * This function is called after the start timeout to check if the source has become ready.
     */
    private void onSourceTimeout() {
        // Runs on the player thread once startTimeoutMsec has passed. It acts only while a stream
        // source (state 2) is loaded and the player is not in state 3. A stop or a content source
        // loaded in between turns it into a no-op. Afterwards the proxy waits for a source again
        // (state 1) and reports error type 1.
        if (proxyState == 2 && player.getPlaybackState() != 3) {
            cancelMediaInfoUpdates();
            player.stopPlayback();
            player.setVideoSurfaceHolder(null);
            proxyState = 1;
            nativeOnProxyError(nativeContext, 1, "Source timed out");
        }
    }

    /**
     * This function returns the current start time (offset into the current video).
     * getCurrentPosition() subtracts this offset and seek() adds it.
     *
     * @return The current start time in milliseconds.
     */
    private long getStartTimeOffset() {
        // Returns 0 when there is no player or the start position equals Long.MIN_VALUE + 1, which
        // this class treats as unset everywhere.
        long result = 0L;
        if (player != null) {
            long startPosition = player.getStartPosition();
            if (startPosition != TIME_UNSET) {
                result = startPosition;
            }
        }
        return result;
    }

    /**
     * Returns the maximum memory budget we can allocate for our data buffers: 70% of the memory
     * class of the application.
     *
     * @return The maximum budget in bytes, or -1 if it is not known.
     */
    private int getMemoryBudget() {
        // Stays -1 without a context or an ActivityManager, or when the package lookup fails.
        int memory = -1;
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // A null PackageManager counts as no large heap.
                boolean largeHeap = packageManager != null && (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;

                ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    // Example: a memory class of 256 MB gives 1024 * 1024 * 256 * 0.7 = 187904819
                    // bytes after truncation to int. FLAG_LARGE_HEAP selects the large memory
                    // class instead.
                    memory = (int)(1024*1024 * (largeHeap ? manager.getLargeMemoryClass() : manager.getMemoryClass()) * 0.7);
                }
            }
            catch (PackageManager.NameNotFoundException exception) {
                Log.e(TAG, "Error: ", exception);
            }
        }
        return memory;
    }

    /**
     * Accepts only integers, and any non-zero value is true. Unparsable text, including "true", is
     * logged and keeps the default. A null text, meaning the parameter is absent, keeps the
     * default without a log.
     */
    private static boolean parseBooleanOrDefault(String text, boolean defaultValue) {
        boolean result = defaultValue;
        if (text != null) {
            try {
                result = Integer.parseInt(text) != 0;
            }
            catch (NumberFormatException exception) {
                Log.e(TAG, "not numeric: " + text);
            }
        }
        return result;
    }

    /**
     * This function checks if we should stream digital audio to HDMI or downmix to PCM audio.
     *
     * @return true if we can stream digital audio
     */
    private boolean shouldUseDigitalAudio() {
        // Check if digital audio is not blocked.
        if (digitalAudioOutput == null) {
            return true;
        }

        try {
            String outputMode = digitalAudioOutput.getAudioOutputMode(); // ask for the current output mode
            // Digital output is chosen unless the platform reports null or exactly "PCM"
            // (case-sensitive). Without a PlatformService the answer is true, and an exception
            // gives false.
            return outputMode != null && !outputMode.equals("PCM");
        }
        catch (Exception e) {
            Log.e(TAG, "cannot get current digital audio output mode", e);
        }

        return false;
    }

    private List<String> splitCommaList(String text) {
        return splitString(text, ",");
    }

    private boolean isHttpError(x0 error) {
        // Returns true only when error.b is 0 and an n appears anywhere in the cause chain that
        // starts at error.g(). The whole chain is walked, not just the direct cause.
        if (error.b != 0) {
            return false; // not a source error
        }
        // Look for an n exception in the cause chain
        for (Throwable exception = error.g(); exception != null; exception = exception.getCause()) {
            if (exception instanceof n) {
                return true;
            }
        }
        return false;
    }

    /**
     * An absent parameter keeps the default silently. Malformed text is logged and keeps the
     * default. Float.parseFloat also accepts forms such as "1e3".
     */
    private static float parseFloatOrDefault(String text, float defaultValue) {
        float result = defaultValue;
        if (text != null) {
            try {
                result = Float.parseFloat(text);
            }
            catch (NumberFormatException exception) {
                Log.e(TAG, "not numeric: " + text);
            }
        }
        return result;
    }

    /**
     * Splits at the first separator only, so a value may contain it: "Authorization: a:b" gives
     * the key "Authorization" and the value "a:b". An element with no separator, or with the
     * separator at index 0, is skipped. So is a key that is empty after trimming. A later
     * duplicate key overwrites an earlier one.
     */
    private HashMap<String, String> parseKeyValuePairs(List<String> elements, String separator) {
        HashMap<String, String> result = new HashMap<>();
        for (String element : elements) {
            // Split the element into key and value. If there is no separator, ignore the element.
            int sep = element.indexOf(separator);
            if (sep > 0) {
                // If the key is not empty, add the element to the result
                String key = element.substring(0, sep).trim();
                String value = element.substring(sep + separator.length()).trim();
                if (!key.isEmpty()) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /**
     * An absent parameter keeps the default silently. Malformed text, including numbers outside
     * the long range, is logged and keeps the default.
     */
    private static long parseLongOrDefault(String text, long defaultValue) {
        long result = defaultValue;
        if (text != null) {
            try {
                result = Long.parseLong(text);
            }
            catch (NumberFormatException exception) {
                Log.e(TAG, "not numeric: " + text);
            }
        }
        return result;
    }

    private List<String> splitString(String text, String separator) {
        // String.split takes a regular expression. The separators used in this class (",", "#",
        // "&") have no special meaning there, so they split literally. Trailing empty strings are
        // dropped, so "a,b," gives [a, b]. The returned list is fixed-size.
        return Arrays.asList(text.split(separator));
    }

    /**
     * Decodes a list whose elements are each written as "<length>:<text>", so an element may
     * contain commas, colons or any other character. Example: "3:abc5:hello" gives ["abc",
     * "hello"], and "0:" gives one empty element. Parsing stops at the first bad entry and returns
     * what was read so far. A bad entry is a missing or non-numeric length, a negative length, or
     * a length that runs past the end ("5:abc" adds nothing). An empty string gives an empty list.
     */
    private ArrayList<String> parseLengthPrefixedList(String text) {
        ArrayList<String> result = new ArrayList<>();
        for (int pos = 0; pos < text.length();) {
            // Find and read a length prefix
            int lengthPos = pos;
            pos = text.indexOf(":", pos);
            if (pos < 0 || pos == lengthPos) {
                // no more elements or the length is missing
                break;
            }

            // Parse the length
            int length;
            try {
                length = Integer.parseInt(text.substring(lengthPos, pos));
                if (length < 0) {
                    break;
                }
            }
            catch (NumberFormatException exception) {
                Log.e(TAG, "not numeric: " + text.substring(lengthPos, pos));
                break;
            }

            // Read the element
            pos++;
            int endPos = pos + length;
            try {
                // substring throws IndexOutOfBoundsException when endPos is past the end of the
                // text, and that ends the parsing of a truncated element. A length so large that
                // pos + length overflows to a negative int ends it the same way.
                String element = text.substring(pos, endPos);
                result.add(element);
                pos = endPos;
            }
            catch (IndexOutOfBoundsException exception) {
                Log.e(TAG, "IndexOutOfBoundsException");
                break;
            }
        }
        return result;
    }

    /**
     * This function starts loading the media source, and it updates the proxyState accordingly.
     * The SML player emulation layer uses this state to track enqueued sources and to know when
     * to start the playback.
     */
    private void loadPendingSource() {
        // A null or empty pendingUrl makes this a no-op. A second call after pendingUrl has been
        // cleared therefore leaves proxyState unchanged.
        if (pendingUrl != null && !pendingUrl.isEmpty()) {
            // Parse the media source
            Player.MediaRequest mediaRequest = createMediaRequest(pendingUrl);

            // Check if restart parameters are present
            restoreState.autoRestore = parseBooleanOrDefault(Uri.parse(pendingUrl).getQueryParameter("restorePosOnRestart"), restoreState.autoRestore);
            long startTimeoutMsec = parseLongOrDefault(Uri.parse(pendingUrl).getQueryParameter("startTimeoutMsec"), 0);

            // Apply the playback state that is stored between restarts
            applyRestoreState(mediaRequest);

            // Read the input type
            String inputType = Uri.parse(pendingUrl).getQueryParameter("input");
            // Cleared only after applyRestoreState, which compares pendingUrl with
            // restoreState.url and stores it, so pendingUrl must still be non-null there.
            pendingUrl = null;

            // Remember the media source
            currentUrl = mediaRequest.uri;

            // Start profiler
            if (profilingEnabled) {
                startProfiler(currentUrl);
            }

            // Schedule to check later if the source does not time out
            cancelSourceTimeout();
            // A zero, negative or missing startTimeoutMsec disables the check. The cancel just
            // above ensures that a timeout scheduled for an earlier source cannot fire for this
            // one.
            if (startTimeoutMsec > 0) {
                scheduleStartTimeout(startTimeoutMsec);
            }

            // Prepare the video playback
            contentSourceController.clearPending();
            // Only a request with a non-empty "input" parameter and a source starting with
            // "content" goes to ContentSourceController (state 3). Everything else goes to the
            // player (state 2), including content sources without "input". currentUrl is the "src"
            // or "uri" parameter, not the full request string.
            if (inputType != null && !inputType.isEmpty() && currentUrl.startsWith("content")) {
                proxyState = 3;
                contentSourceController.loadContent(inputType, Uri.parse(currentUrl));
            } else {
                proxyState = 2;
                // Starts at -1 so the first change into state 2 brings it to 0, and the initial
                // buffering is not counted as an underrun. Example: load gives -1, the first
                // buffering gives 0, and one later stall gives 1.
                rebufferCount = -1;
                player.prepare(mediaRequest);
            }
        }
    }

    private void stopProfiler() {
        if (!profilerActive) {
            // We have already stopped the profiler
            return;
        }

        // Turn off the profiler
        nativeProfilerFinish();
        profilerActive = false;
    }

    private void startProfiler(String videoPath) {
        // Any earlier session is finished first, because startProfiler runs for every loaded
        // source and only one session may be open.
        stopProfiler();
        profilerActive = true;
        nativeProfilerStart(videoPath);
        nativeProfilerTaskStart("Prepare");
    }

    /**
     * Stops playing and reloads the media source.
     */
    private void reloadSource() {
        if (player != null && !TextUtils.isEmpty(restoreState.url)) {
            player.stopPlayback();
            pendingUrl = restoreState.url;
            loadPendingSource();
        }
    }

    /**
     * Applies the persistent parameters that are stored in this.restoreState.
     *
     * @param mediaRequest The media request where the parameters are applied.
     */
    private void applyRestoreState(Player.MediaRequest mediaRequest) {
        // If we are not restoring, mark the current source and return
        if (!restoreState.restorePending || !pendingUrl.equals(restoreState.url)) {
            // A restore happens only when disableMonitor has set restorePending and the same full
            // string, query parameters included, is loaded again. Any other load records its URL
            // and starts playing, so a changed parameter counts as a different source.
            restoreState.url = pendingUrl;
            player.setPlayWhenReady(true);
            restoreState.restorePending = false;
            return;
        }

        // restorePosOnRestart is numeric, for example "restorePosOnRestart=1". Without it the
        // request keeps its own offset. The paused state and the track choices below are restored
        // either way.
        if (restoreState.autoRestore) {
            // Automatic restore
            mediaRequest.startPositionMs = restoreState.position;

            // Absolute positions are not restored
            if (restoreState.absolutePosition) {
                Log.w(TAG, "restoring an absolute position is not implemented");
            }
        }

        // Set the playWhenReady flag
        player.setPlayWhenReady(!restoreState.paused);

        // Apply the selected tracks
        if (restoreState.audioTrack >= 0) {
            // -1, the reset value, leaves the request's own track choice. setSelectedTextTrack and
            // setSelectedVideoTrack store -1 when a track is deselected, so a deselection is not
            // carried into the restore.
            mediaRequest.audioTrackIndex = restoreState.audioTrack;
        }
        if (restoreState.videoTrack >= 0) {
            mediaRequest.videoTrackIndex = restoreState.videoTrack;
        }
        if (restoreState.textTrack >= 0) {
            mediaRequest.textTrackIndex = restoreState.textTrack;
        }

        // Restore is complete
        restoreState.restorePending = false;
    }

    /**
     * Starts a callback that checks the current playback state, and if the player is not ready,
     * stops the playback and reports a source error.
     *
     * @param delayMs The time to wait before checking playbackState
     */
    private void scheduleStartTimeout(long delayMs) {
        playerHandler.postDelayed(sourceTimeoutChecker, delayMs);
    }

    /**
     * Returns one audio track.
     *
     * @param index 0-based index
     * @return a track info object or null if there is no such index
     */
    @UsedByNative
    private Player.TrackInfo getAudioTrack(final int index) {
        // proxyState is read on the calling thread, and only the track lookup runs on the player
        // thread. Only the upper bound of index is checked. Across this class, track type 0 is
        // audio, 1 video and 2 text.
        if (proxyState == 2) {
            return new SyncRunner<>(() -> {
                if (index < player.getTrackCount(0)) {
                    return player.getTrackInfo(0, index);
                }
                return null;
            }).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getTrackInfo(0, index);
        }
        return null;
    }

    /**
     * Returns the number of audio tracks.
     *
     * @return number of audio tracks
     */
    @UsedByNative
    private int getAudioTrackCount() {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> player.getTrackCount(0)).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getTrackCount(0);
        }
        return 0;
    }

    /**
     * Returns the current playback position of the media.
     *
     * @return Current playback position in milliseconds
     */
    @UsedByNative
    private long getCurrentPosition() {
        return new SyncRunner<>(() -> {
            long result = 0;
            if (player != null) {
                // Return the current position with the start time subtracted.
                result = player.getCurrentPosition() - getStartTimeOffset();
            }
            return result;
        }).run(executor);
    }

    /**
     * Returns the current position without subtracting the start time.
     *
     * @param relative If it is true, the raw current position of the player is returned;
     * otherwise its current position.
     * @return The current position in milliseconds, or 0 if it is unknown.
     */
    @UsedByNative
    private long getCurrentPositionRaw(final boolean relative) {
        return new SyncRunner<>(() -> {
            long result = 0;
            if (player != null) {
                long position = relative ? player.getRawCurrentPosition() : player.getCurrentPosition();
                // An unset position becomes 0, as the javadoc states.
                if (position != TIME_UNSET) {
                    result = position;
                }
            }
            return result;
        }).run(executor);
    }

    /**
     * Returns the duration of the media.
     *
     * @return Playback duration of the media in milliseconds
     */
    @UsedByNative
    private long getDuration() {
        // The duration is passed on as the player reports it, unset value included. 0 is returned
        // only when there is no player.
        return new SyncRunner<>(() -> player != null ? player.getDuration() : 0L).run(executor);
    }

    /**
     * Returns the value of keepScreenOnEternally.
     *
     * @return The current value of keepScreenOnEternally.
     */
    @UsedByNative
    private boolean getKeepScreenOnEternally() {
        return keepScreenOnEternally;
    }

    /**
     * Returns the value of keepScreenOnWhilePlaying.
     *
     * @return The current value of keepScreenOnWhilePlaying.
     */
    @UsedByNative
    private boolean getKeepScreenOnWhilePlaying() {
        return keepScreenOnWhilePlaying;
    }

    /**
     * Returns the mute state.
     *
     * @return true if muted
     */
    @UsedByNative
    private boolean getMute() {
        // Before the player exists, the cached flag is returned. init applies it and then resets
        // it.
        return player == null ? muted : new SyncRunner<>(() -> player.isMuted()).run(executor);
    }

    /**
     * Returns the index of the currently playing audio track.
     *
     * @return Audio track index
     */
    @UsedByNative
    private int getPlayingAudioTrack() {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> player.getPlayingTrack(0)).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getSelectedTrack(0);
        }
        return -1;
    }

    /**
     * Returns the index of the currently playing text track.
     *
     * @return Text track index
     */
    @UsedByNative
    private int getPlayingTextTrack() {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> player.getPlayingTrack(2)).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getSelectedTrack(2);
        }
        return -1;
    }

    /**
     * Returns the index of the currently playing video track.
     *
     * @return Video track index
     */
    @UsedByNative
    private int getPlayingVideoTrack() {
        // The video track calls check only for a player, not proxyState, and never ask
        // ContentSourceController.
        return player == null ? -1 : new SyncRunner<>(() -> player.getPlayingTrack(1)).run(executor);
    }

    /**
     * Returns the value of repeatMode.
     *
     * @return The current value of repeatMode.
     */
    @UsedByNative
    private boolean getRepeatMode() {
        return player == null ? repeatMode : new SyncRunner<>(() -> player.getRepeatMode()).run(executor);
    }

    /**
     * Returns the index of the currently selected audio track.
     *
     * @return Audio track index, or -1 if there is no audio.
     */
    @UsedByNative
    private int getSelectedAudioTrack() {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> player.getSelectedTrack(0)).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getSelectedTrack(0);
        }
        return -1;
    }

    /**
     * Returns the index of the currently selected text track.
     *
     * @return Text track index
     */
    @UsedByNative
    private int getSelectedTextTrack() {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> player.getSelectedTrack(2)).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getSelectedTrack(2);
        }
        return -1;
    }

    /**
     * Returns the index of the currently selected video track.
     *
     * @return Video track index, or -1 if there is no video
     */
    @UsedByNative
    private int getSelectedVideoTrack() {
        return player == null ? -1 : new SyncRunner<>(() -> player.getSelectedTrack(1)).run(executor);
    }

    /**
     * Gets the start position of the media.
     *
     * @param relative If it is true, the raw start position is returned.
     * @return The start position in milliseconds, or 0 if it is unknown.
     */
    @UsedByNative
    private long getStartTime(final boolean relative) {
        return new SyncRunner<>(() -> {
            long result = 0L;
            if (player != null) {
                long position = relative ? player.getRawStartPosition() : player.getStartPosition();
                if (position != TIME_UNSET) {
                    result = position;
                }
            }
            return result;
        }).run(executor);
    }

    /**
     * Returns stream statistics.
     *
     * @return The stream statistics, or null if there is no player
     */
    @UsedByNative
    private StreamStatistics getStreamStatistics() {
        return player == null ? null : new SyncRunner<>(() -> player.getStreamStatistics()).run(executor);
    }

    /**
     * Returns subtitle enabled state.
     *
     * @return subtitle enabled
     */
    @UsedByNative
    private boolean getSubtitlesEnabled() {
        return subtitlesEnabled;
    }

    /**
     * Returns one text track.
     *
     * @param index 0-based index
     * @return a track info object or null if there is no such index
     */
    @UsedByNative
    private Player.TrackInfo getTextTrack(final int index) {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> {
                if (index < player.getTrackCount(2)) {
                    return player.getTrackInfo(2, index);
                }
                return null;
            }).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getTrackInfo(2, index);
        }
        return null;
    }

    /**
     * Returns the number of text tracks.
     *
     * @return number of text tracks
     */
    @UsedByNative
    private int getTextTrackCount() {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> player.getTrackCount(2)).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.getTrackCount(2);
        }
        return 0;
    }

    /**
     * Returns the aspect ratio type of the video.
     *
     * @return The aspect ratio type
     */
    @UsedByNative
    private int getVideoAspectRatioType() {
        return videoAspectRatioType;
    }

    /**
     * Returns one video track.
     *
     * @param index 0-based index
     * @return a track info object or null if there is no such index
     */
    @UsedByNative
    private Player.TrackInfo getVideoTrack(final int index) {
        return player == null ? null : new SyncRunner<>(() -> {
            if (index < player.getTrackCount(1)) {
                return player.getTrackInfo(1, index);
            }
            return null;
        }).run(executor);
    }

    /**
     * Returns the number of video tracks.
     *
     * @return number of video tracks.
     */
    @UsedByNative
    private int getVideoTrackCount() {
        return player == null ? 0 : new SyncRunner<>(() -> player.getTrackCount(1)).run(executor);
    }

    /**
     * Starts a repetitive callback that collects the current playback parameters and passes them
     * to Cobalt.
     */
    private void scheduleMediaInfoUpdates() {
        // Posts one run 200 ms later. updateMediaInfo reposts itself, which gives an update every
        // 200 ms.
        playerHandler.postDelayed(mediaInfoUpdater, 200);
    }

    // Seeks to the requested position, or loads the pending source if no source is loaded yet.
    // If absolute is true, seekToAbsolute() is used; otherwise seekToRelative().
    private boolean seekInternal(long position, boolean absolute) {
        // State 0 returns false. State 3 returns true without seeking anything.
        if (proxyState == 0) {
            // There is no player
            return false;
        }

        if (proxyState == 1) {
            // There is no data source yet, so remember the requested position...
            restoreState.position = position;
            // The position is only stored in restoreState. applyRestoreState uses it only for a
            // pending restore of the same URL with autoRestore set, otherwise the request's own
            // offset applies.
            restoreState.absolutePosition = absolute;
            loadPendingSource(); // ...and load the pending source
        } else if (proxyState == 2) {
            // A seek makes the player buffer again. This decrement cancels the increment that
            // buffering brings, so the count keeps only stalls that no seek caused. Until that
            // buffering arrives the value can be -1, which fillStreamStatistics clamps to 0.
            rebufferCount--;
            if (absolute) {
                player.seekToAbsolute(position);
            } else {
                player.seekToRelative(position);
            }
        }

        return true;
    }

    /**
     * Creates the player if needed and stores the media source, which is loaded later.
     *
     * @param data The name of the media source.
     */
    @UsedByNative
    private boolean init(String data) {
        // Store the content source and request the player object
        this.pendingUrl = data;

        // pendingUrl is set on the calling thread before this runs on the player thread. The
        // source is not loaded here. State 1 means a source waits in pendingUrl, and seekInternal
        // loads it on the first seek in that state.
        return new SyncRunner<>(() -> {
            // Create and prepare the player if not created yet
            if (player == null) {
                // Prepare
                player = new Player(context);
                // Listeners are added only when the player is created, so repeated init calls do
                // not register them twice.
                player.addPlayerEventListener(playerEventListener);
                player.setDebugLogsEnabled(debugLogsEnabled);
                player.addAnalyticsListener(eventLogger);
                player.addCueListener(subtitleListener);
                // -1 is passed on when the budget is unknown.
                player.setMemoryBudget(getMemoryBudget());
                playbackState = player.getPlaybackState();

                // Apply parameters that have been set before player is created
                if (muted) {
                    player.setMuted(true);
                    // The cached flag is cleared once applied, and from then on the getters and
                    // setters go to the player. After releasePlayer the cache starts again from
                    // false.
                    muted = false;
                }
                if (repeatMode) {
                    player.setRepeatMode(true);
                    repeatMode = false;
                }
            }

            // Connect the Player object to the surface.
            if (starboardBridge != null) {
                SurfaceView surfaceView = starboardBridge.getSurfaceView();
                if (surfaceView != null) {
                    // The surface is attached on every init, because stop and onSourceTimeout
                    // detach it.
                    player.setVideoSurfaceHolder(surfaceView.getHolder());
                }
            }

            // Enable timers
            proxyState = 1;
            // Removing before posting keeps a single update chain when init runs again.
            // updateMediaInfo reposts itself, so every extra post would start a second 200 ms
            // chain.
            cancelMediaInfoUpdates();
            scheduleMediaInfoUpdates();

            return true;
        }).run(executor);
    }

    private boolean setScreenOn(boolean keepScreenOn) {
        if (starboardBridge != null) {
            SurfaceView surfaceView = starboardBridge.getSurfaceView();
            if (surfaceView != null) {
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                if (surfaceHolder != null) {
                    surfaceHolder.setKeepScreenOn(keepScreenOn);
                    return true;
                }
            }
        }

        // Returns false without a bridge, surface view or holder. The callers in this class ignore
        // the result.
        return false;
    }

    /**
     * Acquires the current playback parameters from the player and calls the SML player emulation
     * layer. Then it reschedules itself.
     */
    private void updateMediaInfo() {
        if (this.player != null) {
            long relativePosition = player.getCurrentPosition() - getStartTimeOffset();
            int droppedFrames = 0;
            com.google.android.exoplayer2.l2.d_2 decoderCounters = player.getDecoderCounters();
            if (decoderCounters != null) {
                // droppedFrames stays 0 when the player has no decoder counters.
                droppedFrames = decoderCounters.g;
            }
            boolean isBuffering = player.getPlaybackState() == 2;
            nativeOnProxyMediaInfoUpdated(nativeContext, relativePosition, droppedFrames, isBuffering);
        }
        // Reposts itself every time, even while there is no player. The chain only ends through
        // cancelMediaInfoUpdates, which stop, onSourceTimeout and init call.
        scheduleMediaInfoUpdates();
    }

    /**
     * Seeks to a position given relative to the start time.
     *
     * @param deltaTime Position in milliseconds, added to the start time
     */
    @UsedByNative
    private boolean seek(final long deltaTime) {
        // Example: with a start position of 5000 ms, seek(10000) asks the player for 15000 ms, and
        // getCurrentPosition then reports 10000.
        return new SyncRunner<>(() -> seekInternal(getStartTimeOffset() + deltaTime, false)).run(executor);
    }

    /**
     * Seeks to a position without adding the start time.
     *
     * @param position The new playback position in milliseconds.
     * @param relative If it is true, seekToAbsolute() of the player is used; otherwise
     * seekToRelative().
     */
    @UsedByNative
    private boolean seekRaw(final long position, final boolean relative) {
        // The relative flag is passed unchanged as seekInternal's absolute argument, so true
        // selects seekToAbsolute.
        return new SyncRunner<>(() -> seekInternal(position, relative)).run(executor);
    }

    /**
     * Bounds from this call are ignored. Video bounds come through setVideoBounds and subtitle
     * bounds through setSubtitleBounds.
     */
    @UsedByNative
    private void setBounds(int x, int y, int width, int height) {
        // Intentionally empty
    }

    /**
     * Enables or disables debug logs.
     *
     * @param enable Whether to enable debug logs.
     */
    @UsedByNative
    private void setDebugLogsEnabled(boolean enable) {
        this.debugLogsEnabled = enable;
    }

    /**
     * Sets the screen on policy. This prevents the power saver from shutting off the screen.
     * There are two options: permanent screen on mode, and screen on while playing state.
     *
     * @param keepScreenOnEternally Enables permanent screen on mode.
     */
    @UsedByNative
    private void setKeepScreenOnEternally(boolean keepScreenOnEternally) {
        // An unchanged value returns at once. The field is written on the calling thread, and the
        // surface is updated on the player thread.
        if (this.keepScreenOnEternally != keepScreenOnEternally) {
            this.keepScreenOnEternally = keepScreenOnEternally;

            // Apply the new policy on the player thread.
            new SyncRunner<>(() -> {
                boolean keepScreenOn;
                if (this.keepScreenOnEternally) {
                    keepScreenOn = true;
                } else {
                    // Turning the eternal policy off leaves the screen on while the while-playing
                    // policy still applies. This check uses player.isPlaying(), where the event
                    // listener uses playWhenReady.
                    if (keepScreenOnWhilePlaying && playbackState == 3
                            && player != null && player.isPlaying()) {
                        // The screen stays on while playing
                        return null;
                    }
                    keepScreenOn = false;
                }
                setScreenOn(keepScreenOn);
                return null;
            }).run(executor);
        }
    }

    /**
     * Sets the screen on policy. This prevents the power saver from shutting off the screen.
     * There are two options: permanent screen on mode, and screen on while playing state.
     *
     * If either one is true, this routine enables the screen on mode.
     *
     * @param keepScreenOnWhilePlaying Enables screen on while playing mode.
     */
    @UsedByNative
    private void setKeepScreenOnWhilePlaying(boolean keepScreenOnWhilePlaying) {
        // Only the local surface update is skipped for an unchanged value. The controller below is
        // told in every case.
        if (this.keepScreenOnWhilePlaying != keepScreenOnWhilePlaying) {
            this.keepScreenOnWhilePlaying = keepScreenOnWhilePlaying;

            // Apply the new policy on the player thread.
            new SyncRunner<>(() -> {
                // The same rule that onPlayerStateChanged applies, with player.isPlaying() in
                // place of playWhenReady.
                boolean keepScreenOn =
                    keepScreenOnEternally ||
                    ((this.keepScreenOnWhilePlaying &&
                      playbackState == 3 &&
                      player != null && player.isPlaying()));
                setScreenOn(keepScreenOn);
                return null;
            }).run(executor);
        }

        // Pass the policy to the content source controller.
        contentSourceController.setKeepScreenOnWhilePlaying(keepScreenOnWhilePlaying);
    }

    /**
     * Sets the player log level to the requested value.
     *
     * @param level Log level:
     * <ul>
     * <li>NORMAL</li>
     * <li>DEBUG</li>
     * <li>VERBOSE</li>
     * </ul>
     */
    @UsedByNative
    private void setLogLevel(String level) {
        // An unknown name falls back to 0, the same code as NORMAL. A null level throws
        // NullPointerException from the switch on a String.
        int levelCode = 0;
        switch (level) {
            case "NORMAL":
                levelCode = 0;
                break;
            case "DEBUG":
                levelCode = 1;
                break;
            case "VERBOSE":
                levelCode = 2;
                break;
        }

        final int levelCodeFinal = levelCode;
        new SyncRunner<>(() -> {
            eventLogger.setLevel(levelCodeFinal);
            return null;
        }).run(executor);
    }

    /**
     * Mutes or unmutes the player audio. This function can be called when the player is stopped.
     * In this case, it caches the parameter and sets the player value as soon as the player is
     * created.
     *
     * @param mute true to mute
     */
    @UsedByNative
    private void setMute(final boolean mute) {
        if (player == null) {
            muted = mute;
        } else {
            new SyncRunner<>(() -> {
                player.setMuted(mute);
                return null;
            }).run(executor);
        }
    }

    /**
     * Sets the native pointer for the player function emulation layer.
     *
     * @param context The Cobalt native context.
     */
    @UsedByNative
    private void setNativeContext(final long context) {
        new SyncRunner<>(() -> {
            nativeContext = context;
            return null;
        }).run(executor);
    }

    /**
     * Starts or pauses the playback.
     *
     * @param playWhenReady Whether the playback should start or be paused.
     * @return true if the play request is accepted; false if the play request is ignored.
     */
    @UsedByNative
    private boolean setPlayWhenReady(final boolean playWhenReady) {
        return new SyncRunner<Boolean>(() -> {
            if (proxyState == 0) {
                // The player is not initialized,
                // so the playWhenReady request is ignored.
                return false;
            }
            player.setPlayWhenReady(playWhenReady);
            // Recorded so a later restore keeps the paused state. In state 1 init has already
            // created the player, so this call works before a source is loaded.
            restoreState.paused = !playWhenReady;
            return true;
        }).run(executor);
    }

    /**
     * Sets the value of repeatMode.
     *
     * @param repeatMode The new value of repeatMode.
     */
    @UsedByNative
    private void setRepeatMode(final boolean repeatMode) {
        if (player == null) {
            this.repeatMode = repeatMode;
        } else {
            new SyncRunner<>(() -> {
                player.setRepeatMode(repeatMode);
                return null;
            }).run(executor);
        }
    }

    /**
     * Selects an audio track. This function restores the track selection after the player is
     * stopped.
     *
     * @param index Track index
     * @return <i>true</i> if the functions succeeds.
     */
    @UsedByNative
    private boolean setSelectedAudioTrack(final int index) {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> {
                if (index < player.getTrackCount(0)) {
                    player.selectTrack(0, index);
                    restoreState.audioTrack = index;
                    return true;
                }
                return false;
            }).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.selectTrack(0, index);
        }
        return false;
    }

    /**
     * Selects a text track. This function restores the track selection after the player is
     * stopped.
     *
     * @param index Track index or -1 to deselect the track.
     * @return <i>true</i> if the functions succeeds.
     */
    @UsedByNative
    private boolean setSelectedTextTrack(final int index) {
        if (proxyState == 2) {
            return new SyncRunner<>(() -> {
                if (index < player.getTrackCount(2)) {
                    player.selectTrack(2, index);
                    restoreState.textTrack = index;
                    return true;
                }
                return false;
            }).run(executor);
        } else if (proxyState == 3) {
            return contentSourceController.selectTrack(2, index);
        }
        return false;
    }

    /**
     * Selects a video track. This function restores the track selection after the player is
     * stopped.
     *
     * @param index Track index or -1 to deselect the track.
     * @return <i>true</i> if the functions succeeds.
     */
    @UsedByNative
    private boolean setSelectedVideoTrack(final int index) {
        return player == null ? false : new SyncRunner<>(() -> {
            if (index < player.getTrackCount(1)) {
                player.selectTrack(1, index);
                restoreState.videoTrack = index;
                return true;
            }
            return false;
        }).run(executor);
    }

    /**
     * Sets the pointer to the Cobalt SmlPlayer native object.
     *
     * @param context The native context.
     */
    @UsedByNative
    private void setSmlPlayerNativeContext(long context) {
        new SyncRunner<>(() -> {
            smlPlayerNativeContext = context;
            // A new native SmlPlayer starts with empty restore data, so nothing from a previous
            // one is restored.
            restoreState.reset();
            return null;
        }).run(executor);
    }

    /**
     * Enables or disables subtitles.
     *
     * @param enabled subtitles enabled state
     */
    @UsedByNative
    private void setSubtitlesEnabled(boolean enabled) {
        new SyncRunner<>(() -> {
            subtitlesEnabled = enabled;
            return null;
        }).run(executor);

        // Send the enabled state to the content source controller
        contentSourceController.setSubtitlesEnabled(enabled);
    }

    /**
     * Sets subtitles style.
     *
     * @param key Style key
     * @param value Style value
     *
     * Supported styles:
     *
     * 'background-color' - background color (color value as a decimal number)
     * 'font-color' - font color (color value as a decimal number)
     * 'font-family' - font family name, loaded from the fonts assets
     * 'font-size' - font size in percent
     * 'letter-spacing' - letter spacing
     */
    @UsedByNative
    private boolean setSubtitlesStyle(String key, String value) {
        // key and value must be non-null, and both are trimmed. An unknown key returns false and
        // changes nothing.
        key = key.trim();
        value = value.trim();
        try {
            switch (key) {
                case "background-color":
                    // Colors arrive as unsigned 32-bit decimals. Parsing as long and narrowing to
                    // int keeps the low 32 bits. Example: "4294967295" becomes -1 and "4278190080"
                    // becomes -16777216. Any bits above 32 are lost.
                    subtitleStyle.backgroundColor = (int)Long.parseLong(value); // Converts unsigned int to int
                    break;

                case "font-family":
                    // Spaces become hyphens, so "My Font" loads "fonts/My-Font.ttf". A missing
                    // asset ends in either the null check or the generic catch, and both return
                    // false and keep the previous typeface.
                    String fontAsset = "fonts/" + value.replace(" ", "-") + ".ttf";
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
                    if (typeface == null) {
                        Log.e(TAG, "cannot set font-family: " + value);
                        return false;
                    }
                    subtitleStyle.typeface = typeface;
                    break;

                case "font-color":
                    subtitleStyle.foregroundColor = (int)Long.parseLong(value); // Converts unsigned int to int
                    break;

                case "font-size":
                    // The percent sign is optional
                    float fontSizePercent = Float.parseFloat(value.endsWith("%")
                            ? value.substring(0, value.length() - 1).trim() : value);
                    // The percent sign is optional, and spaces before it are trimmed, so "150 %"
                    // and "150" both give a scale of 1.5. Font size and letter spacing return
                    // early and do not rebuild the caption style.
                    new SyncRunner<>(() -> {
                        subtitlePacketFactory.setFontScale(fontSizePercent / 100.0F);
                        return null;
                    }).run(executor);
                    return true;

                case "letter-spacing":
                    float letterSpacing = Float.parseFloat(value);
                    new SyncRunner<>(() -> {
                        subtitlePacketFactory.setLetterSpacing(letterSpacing);
                        return null;
                    }).run(executor);
                    return true;

                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            // A malformed number leaves every stored style value as it was.
            Log.e(TAG, "not numeric: " + value);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
            return false;
        }

        // Create a style definition based on values which may have changed
        CaptionStyleCompat androidStyle = new CaptionStyleCompat(
                subtitleStyle.foregroundColor,
                subtitleStyle.backgroundColor,
                subtitleStyle.windowColor,
                subtitleStyle.edgeColor,
                subtitleStyle.edgeType,
                subtitleStyle.typeface);

        // Change the style in the subtitle handling objects
        new SyncRunner<>(() -> {
            // Built from all stored fields, so changing one color keeps the earlier color and
            // typeface settings.
            subtitlePacketFactory.setCaptionStyle(androidStyle);
            return null;
        }).run(executor);
        return true;
    }

    /**
     * Sets the aspect ratio type of the video to maintain.
     *
     * @param videoAspectRatioType The aspect ratio type.
     */
    @UsedByNative
    private void setVideoAspectRatioType(int videoAspectRatioType) {
        this.videoAspectRatioType = videoAspectRatioType;
        // Sends the unchanged video bounds to the bridge again after the type changes. This runs
        // on the calling thread and needs a non-null bridge.
        starboardBridge.setVideoSurfaceBounds(videoBounds.left, videoBounds.top, videoBounds.width(), videoBounds.height());
    }

    /**
     * Stops video playback
     */
    @UsedByNative
    private void stop() {
        // The timers are cancelled before the source is stopped, so neither the updater nor the
        // timeout runs against a stopped source. Every state but 0 (no player) ends in state 1 here.
        new SyncRunner<>(() -> {
            cancelMediaInfoUpdates();
            cancelSourceTimeout();
            if (proxyState == 2) {
                player.stopPlayback();
                player.setVideoSurfaceHolder(null);
            } else if (proxyState == 3) {
                contentSourceController.stop();
            }
            if (proxyState != 0) {
                proxyState = 1;
            }
            return null;
        }).run(executor);
    }

    /**
     * Calls the native Cobalt method when the playback state has changed.
     *
     * @param playbackState The new playback state.
     * @param playWhenReady Whether the playback is currently active.
     */
    public void notifyProxyStateChanged(int playbackState, boolean playWhenReady) {
        nativeOnProxyStateChanged(nativeContext, playbackState, playWhenReady);
    }

    /**
     * Informs Cobalt that a new track list is available.
     */
    public void notifyTracksChanged() {
        nativeOnTracksChanged(smlPlayerNativeContext);
    }

    /**
     * Informs Cobalt that the video stream or the video size has changed.
     */
    public void notifyVideoSizeChanged(int width, int height, String mimeType) {
        nativeOnProxyVideoSizeChanged(nativeContext, width, height, mimeType);
    }

    /**
     * Fixes the video overlay and subtitle position on some platforms.
     *
     * @param videoBounds The video coordinates queried from Cobalt.
     * @return An adjusted rectangle.
     */
    public Rect clampRectToParent(Rect videoBounds, String mediaCodec) {
        if (videoBounds != null && starboardBridge != null) {
            // Determine if the correction applies to this platform
            boolean bugFixEnabled = false;
            // The correction applies only when mediaCodec equals one of the listed names. For any
            // other value the bounds are returned unchanged.
            for (String codec : new String[] { "sml5442tw" }) {
                if (codec.equals(mediaCodec)) {
                    bugFixEnabled = true;
                    break;
                }
            }

            if (bugFixEnabled) {
                // Keep at least BORDER pixels of the video inside the parent view
                final int BORDER = 20;
                // getSurfaceView() must return non-null here, because only the parent's null case
                // is checked.
                View parentView = (View)starboardBridge.getSurfaceView().getParent();
                if (parentView == null) {
                    return videoBounds;
                }
                int parentWidth = parentView.getWidth();
                int parentHeight = parentView.getHeight();
                int left = videoBounds.left;
                int top = videoBounds.top;
                int right = videoBounds.right;
                int bottom = videoBounds.bottom;
                // Example: left -1900 and right 10 (width 1910) become left -1890 and right 20,
                // which keeps 20 pixels inside the parent. The top and bottom edges are handled
                // the same way.
                if (right < BORDER) {
                    left = BORDER - videoBounds.width();
                    right = BORDER;
                } else if (parentWidth - left < BORDER) {
                    left = parentWidth - BORDER;
                    right = left + videoBounds.width();
                }
                if (bottom < BORDER) {
                    top = BORDER - videoBounds.height();
                    bottom = BORDER;
                } else if (parentHeight - top < BORDER) {
                    top = parentHeight - BORDER;
                    bottom = top + videoBounds.height();
                }
                videoBounds = new Rect(left, top, right, bottom);
            }
        }
        return videoBounds;
    }

    /**
     * Gets stream statistics and fills a quality stats structure with them.
     *
     * @param qualityStats The structure that is filled.
     * @return true if stream statistics have been copied to qualityStats
     */
    public boolean fillStreamStatistics(QualityMonitor.QualityStats qualityStats) {
        boolean result = false;
        // Returns false without a target or a player. player.getStreamStatistics() must return
        // non-null here.
        if (qualityStats != null && player != null) {
            StreamStatistics streamStatistics = player.getStreamStatistics();
            // The bitrate falls back from video to playing to input whenever the earlier value is
            // 0 or negative. Example: 0, 3500000, 4000000 reports 3500000.
            int effectiveBitrate = streamStatistics.videoBitrate;
            if (effectiveBitrate <= 0) {
                effectiveBitrate = streamStatistics.playingBitrate;
                if (effectiveBitrate <= 0) {
                    effectiveBitrate = streamStatistics.inputBitrate;
                }
            }
            qualityStats.bitrate = effectiveBitrate;
            qualityStats.droppedFrames= streamStatistics.videoPicturesDroppedCount;
            // Clamped because rebufferCount is -1 before the first buffering and after a seek.
            qualityStats.bufferUnderruns = Math.max(rebufferCount, 0);
            qualityStats.bufferOverruns = streamStatistics.sourceOverrunCount;
            qualityStats.videoCcErrors = streamStatistics.sourceVideoContinuityCounterCount;
            qualityStats.audioCcErrors = streamStatistics.sourceAudioContinuityCounterCount;
            result = true;
        }
        return result;
    }

    /**
     * Enables the content source controller and the quality monitor.
     */
    public void enableMonitor() {
        contentSourceController.enable();

        new SyncRunner<>(() -> {
            playbackMonitor.setEnabled(true);
            return null;
        }).run(executor);
    }

    /**
     * Returns the current video rectangle, or null if there is no loaded source or the player is
     * idle. The coordinates are determined by the video bounds, the aspect ratio type and the
     * video aspect ratio.
     *
     * @return The video rectangle, or null.
     */
    public Rect computeVideoDisplayRect() {
        // Check if we have a valid video rectangle
        if (videoBounds == null || videoBounds.isEmpty()) {
            // No known video rectangle
            return null;
        }
        if (proxyState != 2 || player == null) {
            // No source has been loaded yet
            return null;
        }
        // No rectangle while the player reports state 1, which also covers the time after a source
        // timeout.
        if (playbackState == 1) {
            // The player is idle
            return null;
        }

        // The width and height are those of the result, and fittedHeight the height that fits the
        // width. Example: bounds 1920x1080 with ratio 1.333. fittedHeight is 1440 > 1080, so the
        // size becomes 1440x1080, and type 3 centers it at (240, 0, 1680, 1080). Type 2 scales
        // that by 1920/1440 to 1920x1440, giving (0, -180, 1920, 1260), which crops top and
        // bottom. Other types return the bounds unchanged.
        int left = videoBounds.left;
        int top = videoBounds.top;
        int width = videoBounds.width();
        int height = videoBounds.height();
        if (videoAspectRatioType == 2 || videoAspectRatioType == 3) {
            // Fit the display rectangle in the video bounds rectangle
            int fittedHeight = (int)(width / videoPixelAspectRatio);
            // When fitting to the width would exceed the height, the height becomes the limit and
            // the width is derived from it.
            if (fittedHeight > height) {
                // The video is limited by the height of the bounds
                width = (int)(height * videoPixelAspectRatio);
                fittedHeight = height;
            }
            if (videoAspectRatioType == 2) {
                // Scale the video up until it covers the bounds in both dimensions
                float scale = 1;
                // After fitting, at most one dimension is short of the bounds, so one scale factor
                // brings both to at least the bounds size.
                if (width < videoBounds.width()) {
                    scale = videoBounds.width() / (float)width;
                } else if (fittedHeight < videoBounds.height()) {
                    scale = videoBounds.height() / (float)fittedHeight;
                }
                width = (int)(width * scale);
                fittedHeight = (int)(fittedHeight * scale);
            }
            // Each offset centers the result and is negative when type 2 makes the video larger
            // than the bounds.
            int horizontalOffset = (videoBounds.width() - width) / 2;
            left += horizontalOffset;
            int verticalOffset = (videoBounds.height() - fittedHeight) / 2;
            top += verticalOffset;
            height = fittedHeight;
        }

        // Return the computed video rectangle
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Marks the current source for restoring and disables the quality monitor.
     */
    public void disableMonitor() {
        new SyncRunner<>(() -> {
            // Save the current stream state and stop the monitor
            restoreState.restorePending = true;
            // With restorePending set, the next load of the same URL reuses the position, tracks
            // and paused state (see applyRestoreState).
            playbackMonitor.setEnabled(false);
            return null;
        }).run(executor);
    }

    /**
     * This function releases the player and stops the player thread. The PlayerProxy cannot be
     * used after this call.
     */
    public void release() {
        // quitSafely runs after releasePlayer. Messages already due still run, but delayed ones
        // such as a pending media info update are dropped. Later posts to the handler are not
        // executed.
        releasePlayer();

        // Stop the player thread
        playerThread.quitSafely();
    }

    /**
     * Stop playback and release the player (free up the resources).
     */
    public void releasePlayer() {
        // stop runs first, so the timers are gone before the player is released. proxyState 0 then
        // makes seeks and play requests return false, and getters that only check player see null.
        stop();

        new SyncRunner<>(() -> {
            // Release the player object
            if (player != null) {
                player.release();
                player = null;
            }
            proxyState = 0;
            return null;
        }).run(executor);
    }

    public void setDigitalAudioOutput(PlatformService digitalAudioOutput) {
        this.digitalAudioOutput = digitalAudioOutput;
    }

    /**
     * Stores the current video bounds.
     *
     * @param bounds The video coordinates queried from Cobalt if they can be used, or null otherwise
     */
    public void setVideoBounds(Rect bounds) {
        // Null keeps the previous bounds. The caller's Rect is stored as given, not copied.
        if (bounds != null) {
            this.videoBounds = bounds;
        }
    }

    /**
     * Stores the current subtitle bounds and passes them to the subtitle packet factory.
     *
     * @param subtitleBounds The subtitle coordinates
     */
    public void setSubtitleBounds(Rect subtitleBounds)
    {
        // A null rectangle or one equal to the stored one is ignored, so the factory is only
        // updated on a real change.
        if ((subtitleBounds != null) && !this.subtitleBounds.equals(subtitleBounds)) {
            this.subtitleBounds = subtitleBounds;

            new SyncRunner<>(() -> {
                subtitlePacketFactory.setBounds(this.subtitleBounds);
                return null;
            }).run(executor);
        }
    }

    /**
     * Internal class for restoring the source after a restart.
     */
    private static class RestoreState {
        /**
         * The reset value for position is Long.MIN_VALUE + 1, treated as unset. Track indices of
         * -1 keep the request's own choice.
         */
        public boolean autoRestore; // automatic restore
        public boolean restorePending; // do we need to restore
        public String url; // source URL
        public long position; // restore position
        public boolean absolutePosition; // whether the position is absolute
        public boolean paused; // playWhenReady false: paused; true: playing
        public int audioTrack; // index of selected audio track
        public int videoTrack; // index of selected video track
        public int textTrack; // index of selected text track

        private RestoreState() {
            reset();
        }

        private void reset() {
            this.autoRestore = false;
            this.restorePending = false;
            this.url = "";
            this.position = TIME_UNSET;
            this.absolutePosition = false;
            this.paused = false;
            this.audioTrack = -1;
            this.videoTrack = -1;
            this.textTrack = -1;
        }
    }

    /**
     * Internal class for storing the subtitle style.
     */
    private static class SubtitleStyle {
        /**
         * Starts from CaptionStyleCompat.DEFAULT. setSubtitlesStyle changes only the foreground
         * color, the background color and the typeface.
         */
        public int foregroundColor;
        public int backgroundColor;
        public int windowColor;
        public int edgeColor;
        public int edgeType;
        public Typeface typeface;

        private SubtitleStyle() {
            // Set default values
            final CaptionStyleCompat androidStyle = CaptionStyleCompat.DEFAULT;
            foregroundColor = androidStyle.foregroundColor;
            backgroundColor = androidStyle.backgroundColor;
            windowColor = androidStyle.windowColor;
            edgeColor = androidStyle.edgeColor;
            edgeType = androidStyle.edgeType;
            typeface = androidStyle.typeface;
        }
    }

    /**
     * An instance of this class is used to receive state, video size, track and error events from
     * the player.
     */
    private class PlayerEventListener implements Player.PlayerEventListener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Empty
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Cobalt is notified, and the counters and timeouts are updated, only on a real state
            // change. The screen-on rule below runs on every callback, because playWhenReady can
            // change on its own.
            if (playbackState != PlayerProxy.this.playbackState) {
                // Notify Cobalt that the state has changed
                nativeOnProxyStateChanged(nativeContext, playbackState, playWhenReady);
                PlayerProxy.this.playbackState = playbackState;

                // Take actions based on the new state
                switch (playbackState) {
                    // State 1 also stops the monitor. Reaching 1, 3 or 4 cancels the start
                    // timeout, so it can only fire while the source stays in its initial state or
                    // in state 2.
                    case 1:
                        playbackMonitor.stop();
                        cancelSourceTimeout();
                        break;
                    case 2:
                        // Counts each change into state 2. Only real transitions get here, because
                        // the check above skips repeated reports of the same state.
                        rebufferCount++;
                        break;
                    case 3:
                        // The label is currentUrl, set again every time state 3 is reached.
                        playbackMonitor.setLabel(currentUrl);
                        cancelSourceTimeout();
                        break;
                    case 4:
                        cancelSourceTimeout();
                        break;
                }
            }

            // Prevent the device from entering sleep mode
            boolean keepScreenOn =
                    keepScreenOnEternally ||
                            ((keepScreenOnWhilePlaying &&
                                    playbackState == 3 &&
                                    playWhenReady));
            // The screen stays on with the eternal policy, or with the while-playing policy in
            // state 3 with playWhenReady. Every other case turns it off. setScreenOn does nothing
            // without a bridge, surface view or holder.
            setScreenOn(keepScreenOn);
        }

        @Override
        public void onSeekProcessed() {
            // Empty
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Empty
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            // Empty
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.i(TAG, "onVideoSizeChanged: " + Integer.toString(width) + "x" + Integer.toString(height) +
                    " AR=" + Float.toString(pixelWidthHeightRatio));

            // Notify the SML Player emulation layer that the format has changed
            Format videoFormat = player.getVideoFormat();
            String mimeType = videoFormat != null ? videoFormat.sampleMimeType : null;
            // This ratio is the display aspect ratio, built from the coded size and the pixel
            // ratio. Example: 720x576 with a pixel ratio of 1.4222 gives 1024/576 ≈ 1.778. A
            // height of 0 falls back to 1 to avoid a division by zero.
            videoPixelAspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
            // The width sent to Cobalt is the display width after applying the pixel ratio,
            // truncated to int. In the example above that is 1024, not 720.
            nativeOnProxyVideoSizeChanged(nativeContext, (int)(width * pixelWidthHeightRatio), height, mimeType);
            nativeOnVideoSizeChanged(smlPlayerNativeContext);
        }

        @Override
        public void onTracksChanged(Player.TrackInfo[][] availableTracks, int[] selectedTrackIndices) {
            nativeOnTracksChanged(smlPlayerNativeContext);
        }

        @Override
        public void onPlayerError(x0 error) {
            // An error that isHttpError matches restarts the same full URL through reloadSource
            // instead of being reported. reloadSource does nothing without a player or a recorded
            // URL, and nothing is reported in that case either.
            if (isHttpError(error)) {
                // Reload the source
                reloadSource();
                return;
            }

            // Determine the error type
            int errorType = error.b == 0
                    && !(error.getCause() instanceof com.google.android.exoplayer2.v2.z.e) ? 0 : 1;

            // Report the error to Cobalt
            cancelSourceTimeout();
            // errorType is 0 only when error.b is 0 and the direct cause is not a v2.z.e.
            // Otherwise it is 1, the same type onSourceTimeout reports.
            nativeOnProxyError(nativeContext, errorType, error.getMessage());
        }

        @Override
        public void onRenderedFirstFrame() {
            nativeOnFirstFrameDisplayed(smlPlayerNativeContext);
        }
    }

    /**
     * An instance of this class receives subtitle/caption information from the player. It converts
     * the cues to subtitle packets and forwards them to the native player.
     */
    private class SubtitleCueListener implements Player.CueListener {
        @Override
        public void onCues(List<Cue> cues) {
            // While subtitles are disabled every cue update is dropped, including the empty ones
            // that would clear the display.
            if (!subtitlesEnabled) {
                // Subtitles are disabled
                return;
            }

            SubtitlePacket packet = null;
            // An empty cue list sends an empty packet so Cobalt clears what it shows. A null
            // packet from the factory sends nothing.
            if (cues.isEmpty()) {
                // Send an empty packet that clears the cues in Cobalt
                packet = SubtitlePacket.createEmpty();
            } else {
                // Create a binary subtitle packet
                if (subtitlePacketFactory != null) {
                    packet = subtitlePacketFactory.createPacket(cues);
                }
            }

            // Send the subtitle packet to Cobalt
            if (packet != null) {
                nativeOnSubtitlePacket(smlPlayerNativeContext, packet);
            }
        }
    }

    /**
     * Forwards URL creator requests from the player to the native SML player.
     */
    private class UrlCreatorBridge implements Player.UrlCreator {
        @Override
        public int getDefaultTimeout() {
            // Every method here passes smlPlayerNativeContext as read at call time, so it follows
            // later setSmlPlayerNativeContext calls.
            return nativeUrlCreatorDefaultTimeout(smlPlayerNativeContext);
        }

        @Override
        public void setUrl(String contentUrl) {
            nativeUrlCreatorSetUrl(smlPlayerNativeContext, contentUrl);
        }

        @Override
        public boolean isUrlAccepted() {
            return nativeUrlCreatorIsUrlAccepted(smlPlayerNativeContext);
        }

        @Override
        public void modifyUrlDate(Date absolutePastDate, Date currentDate) {
            nativeUrlCreatorModifyUrlDate(smlPlayerNativeContext, absolutePastDate, currentDate);
        }

        @Override
        public String waitForUrl(int forcedChunkIndex) {
            return nativeUrlCreatorWaitForUrl(smlPlayerNativeContext, forcedChunkIndex);
        }
    }

    /**
     * Receives analytics events from the player, reports downloads to Cobalt and measures
     * the profiler tasks.
     */
    private class AnalyticsEventLogger extends EventLogger {
        /**
         * Keeps the last maxLength characters and puts "..." in front, so the result is maxLength
         * + 3 long. Null or short text is returned unchanged.
         */
        private String ellipsizeStart(String text, int maxLength) {
            if (text != null && text.length() > maxLength) {
                text = "..." + text.substring(text.length() - maxLength);
            }
            return text;
        }

        /**
         * Keeps the first maxLength characters and appends "...", giving at most maxLength + 3
         * characters. Null or short text is returned unchanged.
         */
        private String ellipsizeEnd(String text, int maxLength) {
            if (text != null && text.length() > maxLength) {
                text = text.substring(0, maxLength) + "...";
            }
            return text;
        }

        private String getStreamTypeName() {
            // Unknown stream type numbers give "UNKNOWN". This needs a non-null player.
            switch (player.getStreamType()) {
                case 0: return "DASH";
                case 1: return "SS";
                case 2: return "HLS";
                case 3: return "MULTICAST";
                case 4: return "EXTRACTOR";
            }
            return "UNKNOWN";
        }

        private String getMediaTypeName(int dataType) {
            switch (dataType) {
                case 1: return "MEDIA";
                case 2: return "MEDIA_INITIALIZATION";
                case 3: return "DRM";
                case 4: return "MANIFEST";
                case 5: return "TIME_SYNCHRONIZATION";
                case 6: return "AD";
                case 7: return "MEDIA_PROGRESSIVE_LIVE";
            }
            return "UNKNOWN";
        }

        private void logDecoderFormat(Format format) {
            // Every profiler call in this class checks profilerActive, so nothing is recorded
            // after stopProfiler until the next source starts a session.
            if (profilerActive) {
                String decoderFormat = "DecoderInputFormat: " + Format.toLogString(format);
                Log.i(TAG, decoderFormat);
                decoderFormat = ellipsizeEnd(decoderFormat, 110);
                nativeProfilerTaskStart(decoderFormat);
                // Starting and stopping the same name records a zero-length task, which marks the
                // moment of the format change in the profile.
                nativeProfilerTaskStop(decoderFormat); // start and stop to capture format changes
            }
        }

        private void logDownloadEvent(AnalyticsListener.EventTime eventTime, z dataSpec,
                MediaLoadData mediaLoadData, String status) {
            long sizeBytes = dataSpec.c;
            long latencyMsec = -1;
            // The value sent as latency is the span between the two media times. It is -1 when
            // either time is unset.
            if (mediaLoadData.mediaStartTimeMs != TIME_UNSET &&
                    mediaLoadData.mediaEndTimeMs != TIME_UNSET) {
                latencyMsec = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs;
            }
            nativeOnMediaEvent(smlPlayerNativeContext, "DOWNLOAD", status,
                    eventTime.realtimeMs, getStreamTypeName(), getMediaTypeName(mediaLoadData.dataType),
                    dataSpec.a.getPath(), dataSpec.b, sizeBytes, latencyMsec);
        }

        // Logs a download cancelation event.
        @Override
        public void onLoadCanceled(AnalyticsListener.EventTime eventTime, z dataSpec,
                                     MediaLoadData mediaLoadData) {
            super.onLoadCanceled(eventTime, dataSpec, mediaLoadData);

            if (profilerActive) {
                // The task name must be built exactly as in onLoadStarted, with the same path and
                // the same 70-character tail. Otherwise the native profiler cannot pair this stop
                // with its start.
                nativeProfilerTaskStop(ellipsizeStart(dataSpec.a.getPath(), 70));
            }
            logDownloadEvent(eventTime, dataSpec, mediaLoadData, "CANCELED");
        }

        // Stops the DRM key loading task.
        @Override
        public void onDrmKeysLoaded(AnalyticsListener.EventTime eventTime) {
            super.onDrmKeysLoaded(eventTime);

            if (profilerActive) {
                nativeProfilerTaskStop("DRM:LoadKeys");
            }
        }

        // Logs a decoder input format change.
        @Override
        public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format,
                                      com.google.android.exoplayer2.l2.g decoderReuseEvaluation) {
            super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);
            logDecoderFormat(format);
        }

        // Logs a download error event.
        @Override
        public void onLoadError(AnalyticsListener.EventTime eventTime, z dataSpec,
                                     MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            super.onLoadError(eventTime, dataSpec, mediaLoadData, error, wasCanceled);
            if (profilerActive) {
                nativeProfilerTaskStop(ellipsizeStart(dataSpec.a.getPath(), 70));
            }
            logDownloadEvent(eventTime, dataSpec, mediaLoadData, "FAILED");
        }

        // Logs a download started event.
        @Override
        public void onLoadStarted(AnalyticsListener.EventTime eventTime, z dataSpec,
                                     MediaLoadData mediaLoadData) {
            super.onLoadStarted(eventTime, dataSpec, mediaLoadData);

            if (profilerActive) {
                // ellipsizeStart keeps the end of the path, where segment names differ. Example: a
                // 100-character path becomes "..." followed by its last 70 characters.
                nativeProfilerTaskStart(ellipsizeStart(dataSpec.a.getPath(), 70));
            }
        }

        // Logs a download completed event.
        @Override
        public void onLoadCompleted(AnalyticsListener.EventTime eventTime, z dataSpec,
                                     MediaLoadData mediaLoadData) {
            super.onLoadCompleted(eventTime, dataSpec, mediaLoadData);

            if (profilerActive) {
                nativeProfilerTaskStop(ellipsizeStart(dataSpec.a.getPath(), 70));
            }
            logDownloadEvent(eventTime, dataSpec, mediaLoadData, "COMPLETED");
        }

        // Called when the state changes.
        @Override
        public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
            super.onPlaybackStateChanged(eventTime, state);

            // Measure the time between preparing and playing
            if (profilerActive && state != playbackState) {
                // Only a state that differs from the proxy's stored playbackState counts here.
                // State 2 ends "Prepare" and opens three tasks. Any other new state finishes the
                // profiler, so a session covers the time from prepare to the first state after
                // buffering.
                if (state == 2) {
                    nativeProfilerTaskStop("Prepare");
                    nativeProfilerTaskStart("GetTracks");
                    nativeProfilerTaskStart("RenderFirstFrame");
                    nativeProfilerTaskStart("Player:STATE_READY");
                } else {
                    if (state == 3) {
                        nativeProfilerTaskStop("Player:STATE_READY");
                    }
                    stopProfiler();
                }
            }
        }

        // Called when a frame is rendered for the first time since setting the surface.
        @Override
        public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
            super.onRenderedFirstFrame(eventTime, output, renderTimeMs);

            if (profilerActive) {
                nativeProfilerTaskStop("RenderFirstFrame");
            }
        }

        // Logs a decoder input format change.
        @Override
        public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format,
                                      com.google.android.exoplayer2.l2.g decoderReuseEvaluation) {
            super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
            logDecoderFormat(format);
        }

        // Stops the track loading task.
        @Override
        public void onTracksChanged(AnalyticsListener.EventTime eventTime, Player.TrackInfo[][] trackInfos,
                                    int[] selectedIndices, int[] overrideIndices, int[] playingIndices) {
            super.onTracksChanged(eventTime, trackInfos, selectedIndices, overrideIndices, playingIndices);

            if (profilerActive) {
                nativeProfilerTaskStop("GetTracks");
            }
        }

        // Logs a player error.
        @Override
        public void onPlayerError(AnalyticsListener.EventTime eventTime, x0 error) {
            super.onPlayerError(eventTime, error);

            stopProfiler();
        }
    }

    /**
     * An instance of this class receives DRM license requests from the player and forwards them
     * to the license server.
     */
    private class DrmLicenseCallback implements Player.DrmCallback {
        // Fields
        private final String licenseUrl;
        private final HttpMediaDrmCallback httpDrmCallback;

        /**
         * The license URL is kept for event reports. Each callback owns its own
         * HttpMediaDrmCallback, so request properties apply to one media request only.
         */
        private DrmLicenseCallback(String licenseUrl) {
            Util.getUserAgent(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

            // Use the HTTP data source factory
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();

            // Create the DRM callback
            httpDrmCallback = new HttpMediaDrmCallback(licenseUrl, httpFactory);
            this.licenseUrl = licenseUrl;
        }

        private void setRequestProperty(String name, String value) {
            httpDrmCallback.setKeyRequestProperty(name, value);
        }

        @Override
        public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
            byte[] drmResponse = null;
            if (profilerActive) {
                nativeProfilerTaskStart("DRM:ExecuteKeyRequest");
            }

            // Get the license response
            long startTime = SystemClock.elapsedRealtime();
            try {
                drmResponse = httpDrmCallback.executeKeyRequest(uuid, request);
            } catch (Exception exception) {
                // elapsedRealtime is monotonic, so the reported duration does not move with
                // wall-clock changes.
                long timeNow = SystemClock.elapsedRealtime();
                nativeOnMediaEvent(smlPlayerNativeContext, "LOAD_DRM_KEYS", "FAILED",
                        timeNow, "DRM_LICENSE", "DRM", licenseUrl,
                        timeNow - startTime, 0, -1);
                // The try block can only throw MediaDrmCallbackException or unchecked exceptions,
                // so Java's precise rethrow lets this Exception variable pass the throws clause.
                // The FAILED event is sent before the rethrow, so Cobalt learns of the failure
                // even though the player receives the exception.
                throw exception;
            }

            // Report the result of the key request
            long timeNow = SystemClock.elapsedRealtime();
            // ExecuteKeyRequest ends here and LoadKeys starts. onDrmKeysLoaded in
            // AnalyticsEventLogger stops LoadKeys.
            if (profilerActive) {
                nativeProfilerTaskStop("DRM:ExecuteKeyRequest");
                nativeProfilerTaskStart("DRM:LoadKeys");
            }
            // A null response is reported as FAILED with size 0 and is still returned to the
            // caller.
            nativeOnMediaEvent(smlPlayerNativeContext, "LOAD_DRM_KEYS",
                    drmResponse != null ? "COMPLETED" : "FAILED", timeNow,
                    "DRM_LICENSE", "DRM", licenseUrl,
                    timeNow - startTime, drmResponse != null ? drmResponse.length : 0, -1);
            return drmResponse;
        }

        @Override
        public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
            return httpDrmCallback.executeProvisionRequest(uuid, request);
        }
    }

}
