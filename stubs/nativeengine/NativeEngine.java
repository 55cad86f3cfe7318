// Stands in for the native engine (the C++ browser core that runs the portal and receives every
// `native` method of the app): Robolectric shadows of the classes with native methods record each
// call, log it as "native <- Class.method(args)", and answer what a caller set with answer().
package nativeengine;

import android.util.Log;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeEngine {
  /** Every native call so far, oldest first, from any thread. */
  public static final List<Call> calls = new CopyOnWriteArrayList<>();
  /** Prints each call to System.out too; the start turns it off as its log stream prints them. */
  public static volatile boolean echo = true;
  private static final Map<String, Object> answers = new ConcurrentHashMap<>();

  private NativeEngine() {
  }

  /** One native call: name is "Class.method" (simple class name, nested classes alone). */
  public static final class Call {
    public final String name;
    public final Object[] args;

    Call(String name, Object[] args) {
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      StringBuilder text = new StringBuilder(name).append('(');
      for (int i = 0; i < args.length; i++) {
        Object arg = args[i];
        text.append(i > 0 ? ", " : "")
            .append(arg instanceof String ? "\"" + arg + "\""
                : arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
      }
      return text.append(')').toString();
    }
  }

  /** Makes the value-returning native `name` ("Class.method") answer value from now on. */
  public static void answer(String name, Object value) {
    answers.put(name, value);
  }

  /** The calls of one native, oldest first. */
  public static List<Call> calls(String name) {
    List<Call> found = new ArrayList<>();
    for (Call call : calls) {
      if (call.name.equals(name)) {
        found.add(call);
      }
    }
    return found;
  }

  /** Waits up to timeoutMs for a call of `name` and returns the latest one, or null. */
  public static synchronized Call await(String name, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    for (List<Call> found = calls(name); ; found = calls(name)) {
      long left = end - System.currentTimeMillis();
      if (!found.isEmpty() || left <= 0) {
        return found.isEmpty() ? null : found.get(found.size() - 1);
      }
      NativeEngine.class.wait(left);
    }
  }

  /** Forgets the calls and answers. */
  public static void reset() {
    calls.clear();
    answers.clear();
  }

  /**
   * Stands in for every shadowed native: nothing reaches the C++ engine. Each call is only logged
   * and recorded, and a value-returning native gives the value answer() stored under its
   * "Class.method" name, or else the caller's default.
   */
  @SuppressWarnings("unchecked")
  static <T> T call(T otherwise, String name, Object... args) {
    Call call = new Call(name, args);
    String line = "native <- " + call;
    if (echo) {
      System.out.println(line);
    }
    Log.i("NativeEngine", line);
    synchronized (NativeEngine.class) {
      calls.add(call);
      NativeEngine.class.notifyAll();
    }
    Object answer = answers.get(name);
    return answer != null ? (T) answer : otherwise;
  }

  @Implements(className = "dev.cobalt.coat.StarboardBridge")
  public static class StarboardBridgeShadow {
    @Implementation protected void nativeHandleDeepLink(String url) {
      call(null, "StarboardBridge.nativeHandleDeepLink", url);
    }

    @Implementation protected void nativeStopApp(int errorLevel) {
      call(null, "StarboardBridge.nativeStopApp", errorLevel);
    }
  }

  @Implements(className = "tv.caldalin.framework.AppManager")
  public static class AppManagerShadow {
    @Implementation protected void nativeOnAppEvent(long nAppManager, int eventType) {
      call(null, "AppManager.nativeOnAppEvent", nAppManager, eventType);
    }

    @Implementation protected void nativeOnGlobalKeyEvent(long nAppManager, int eventType) {
      call(null, "AppManager.nativeOnGlobalKeyEvent", nAppManager, eventType);
    }

    @Implementation protected static void nativeOnPackageChangesReceived(long nativeContext, int eventType,
        String packageName) {
      call(null, "AppManager.nativeOnPackageChangesReceived", nativeContext, eventType, packageName);
    }

    @Implementation protected void nativeOnPackageSyncSelfUpdate(long nativeContext, int eventType, int resultCode,
        long cur, long max, long version) {
      call(null, "AppManager.nativeOnPackageSyncSelfUpdate", nativeContext, eventType, resultCode, cur, max,
          version);
    }
  }

  @Implements(className = "tv.caldalin.framework.AppManager$CobaltNotificationsManager")
  public static class CobaltNotificationsManagerShadow {
    @Implementation protected void nativeOnNotificationsChanged(long nativeContext) {
      call(null, "CobaltNotificationsManager.nativeOnNotificationsChanged", nativeContext);
    }
  }

  @Implements(className = "tv.caldalin.framework.NetworkUtil")
  public static class NetworkUtilShadow {
    @Implementation protected static void nativeOnNetStateChanged(long nativeContext, String name, int state,
        int maxMsToLive) {
      call(null, "NetworkUtil.nativeOnNetStateChanged", nativeContext, name, state, maxMsToLive);
    }
  }

  @Implements(className = "tv.caldalin.framework.ResourceOverlayManager")
  public static class ResourceOverlayManagerShadow {
    @Implementation protected boolean nativeAddOverlay(String name, String version, boolean builtin,
        boolean active, String path) {
      // Gives false unless answer() stored a value, so by default every overlay counts as not
      // added, whatever the real engine would decide.
      return call(false, "ResourceOverlayManager.nativeAddOverlay", name, version, builtin, active, path);
    }

    @Implementation protected void nativeNotifyDownloadStatus(int token, int status, String error) {
      call(null, "ResourceOverlayManager.nativeNotifyDownloadStatus", token, status, error);
    }
  }

  @Implements(className = "tv.caldalin.framework.TvManager")
  public static class TvManagerShadow {
    @Implementation protected void nativeOnQueryComplete(long nativeContext, long queryId, Object[][] result) {
      call(null, "TvManager.nativeOnQueryComplete", nativeContext, queryId, result);
    }
  }

  @Implements(className = "tv.caldalin.framework.tr069.Tr069Manager")
  public static class Tr069ManagerShadow {
    @Implementation protected void nativeOnParameterUpdateRequested(long parameters, String name) {
      call(null, "Tr069Manager.nativeOnParameterUpdateRequested", parameters, name);
    }

    @Implementation protected void nativeOnAvailabilityChanged(long parameters) {
      call(null, "Tr069Manager.nativeOnAvailabilityChanged", parameters);
    }

    @Implementation protected void nativeOnParameterSet(long parameters, String name, boolean updated) {
      call(null, "Tr069Manager.nativeOnParameterSet", parameters, name, updated);
    }

    @Implementation protected void nativeOnParameterValue(long parameters, boolean success, String name,
        String value, String[] flattenAttributes) {
      call(null, "Tr069Manager.nativeOnParameterValue", parameters, success, name, value, flattenAttributes);
    }
  }

  @Implements(className = "tv.caldalin.framework.PlayerProxy")
  public static class PlayerProxyShadow {
    @Implementation protected void nativeOnFirstFrameDisplayed(long nativeContext) {
      call(null, "PlayerProxy.nativeOnFirstFrameDisplayed", nativeContext);
    }

    @Implementation protected PasswordAuthentication nativeOnGetAuthentication(long nativeContext, String url) {
      // Gives null, so no credentials, unless answer() stored a PasswordAuthentication under this
      // name.
      return call(null, "PlayerProxy.nativeOnGetAuthentication", nativeContext, url);
    }

    @Implementation protected void nativeOnMediaEvent(long nativeContext, String event, String status,
        long timestampMs, String type, String mediaType, String path, long size, long bitrate, long latency) {
      call(null, "PlayerProxy.nativeOnMediaEvent", nativeContext, event, status, timestampMs, type, mediaType,
          path, size, bitrate, latency);
    }

    @Implementation protected void nativeOnProxyError(long nativeContext, int errorType, String errorMessage) {
      call(null, "PlayerProxy.nativeOnProxyError", nativeContext, errorType, errorMessage);
    }

    @Implementation protected void nativeOnProxyMediaInfoUpdated(long nativeContext, long relativePositionMsec,
        int droppedFrames, boolean isBuffering) {
      call(null, "PlayerProxy.nativeOnProxyMediaInfoUpdated", nativeContext, relativePositionMsec, droppedFrames,
          isBuffering);
    }

    @Implementation protected void nativeOnProxyStateChanged(long nativeContext, int playbackState,
        boolean playWhenReady) {
      call(null, "PlayerProxy.nativeOnProxyStateChanged", nativeContext, playbackState, playWhenReady);
    }

    @Implementation protected void nativeOnProxyVideoSizeChanged(long nativeContext, int width, int height,
        String mimeType) {
      call(null, "PlayerProxy.nativeOnProxyVideoSizeChanged", nativeContext, width, height, mimeType);
    }

    @Implementation protected void nativeOnSubtitlePacket(long smlPlayerNativeContext,
        @ClassName("tv.caldalin.framework.SubtitlePacket") Object subtitlePacket) {
      call(null, "PlayerProxy.nativeOnSubtitlePacket", smlPlayerNativeContext, subtitlePacket);
    }

    @Implementation protected void nativeOnTracksChanged(long smlPlayerNativeContext) {
      call(null, "PlayerProxy.nativeOnTracksChanged", smlPlayerNativeContext);
    }

    @Implementation protected void nativeOnVideoSizeChanged(long smlPlayerNativeContext) {
      call(null, "PlayerProxy.nativeOnVideoSizeChanged", smlPlayerNativeContext);
    }

    @Implementation protected void nativeProfilerFinish() {
      call(null, "PlayerProxy.nativeProfilerFinish");
    }

    @Implementation protected void nativeProfilerStart(String sourceFile) {
      call(null, "PlayerProxy.nativeProfilerStart", sourceFile);
    }

    @Implementation protected void nativeProfilerTaskStart(String name) {
      call(null, "PlayerProxy.nativeProfilerTaskStart", name);
    }

    @Implementation protected void nativeProfilerTaskStop(String name) {
      call(null, "PlayerProxy.nativeProfilerTaskStop", name);
    }

    @Implementation protected int nativeUrlCreatorDefaultTimeout(long smlPlayerNativeContext) {
      // Gives 0 unless answered, where the real native returns the engine's timeout.
      return call(0, "PlayerProxy.nativeUrlCreatorDefaultTimeout", smlPlayerNativeContext);
    }

    @Implementation protected boolean nativeUrlCreatorIsUrlAccepted(long smlPlayerNativeContext) {
      // Gives false unless answered, so by default no URL counts as accepted.
      return call(false, "PlayerProxy.nativeUrlCreatorIsUrlAccepted", smlPlayerNativeContext);
    }

    @Implementation protected void nativeUrlCreatorModifyUrlDate(long smlPlayerNativeContext, Date absolutePastDate,
        Date currentDate) {
      call(null, "PlayerProxy.nativeUrlCreatorModifyUrlDate", smlPlayerNativeContext, absolutePastDate,
          currentDate);
    }

    @Implementation protected void nativeUrlCreatorSetUrl(long smlPlayerNativeContext, String contentUrl) {
      call(null, "PlayerProxy.nativeUrlCreatorSetUrl", smlPlayerNativeContext, contentUrl);
    }

    @Implementation protected String nativeUrlCreatorWaitForUrl(long smlPlayerNativeContext, int forcedChunkIndex) {
      // Returns null at once unless answer() stored a string, rather than whatever URL the engine
      // would produce.
      return call(null, "PlayerProxy.nativeUrlCreatorWaitForUrl", smlPlayerNativeContext, forcedChunkIndex);
    }
  }
}
