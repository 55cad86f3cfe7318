/*
 * Robolectric tests for the device-facing getters and controls of AppManager and CobaltStb: build
 * and settings values, display size, DRM, Wi-Fi, network callbacks, front-panel output, volume and
 * codec capabilities. Device state is set through Robolectric shadows, plus the two shadows
 * declared here and registered in @Config, before session.start(); methods are then invoked by
 * name through Harness.call. Results come from return values, from NativeEngine's recorded native
 * calls, and from log lines tagged STBHandler or AppManager.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.caldalin.framework.Harness.call;

import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.exoplayer2.s0;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import nativeengine.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/** Device information, network, front panel, volume, codecs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceServicesTest.DrmShadow.class, DeviceServicesTest.WifiShadow.class})
public class DeviceServicesTest {
  @Rule public final Harness.Session session = new Harness.Session();
  private final Application app = RuntimeEnvironment.getApplication();

  /** The device's DRM schemes and their security levels, as MediaDrm reports them. */
  @Implements(MediaDrm.class)
  public static class DrmShadow {
    /**
     * Static, so it is shared by every MediaDrm instance and every test; tests must clear it
     * first. Having a key means the scheme is supported, and the value is the securityLevel string
     * reported for it.
     */
    static final Map<UUID, String> LEVELS = new HashMap<>();
    /**
     * Set by the constructor so getPropertyString answers for this instance's own scheme.
     */
    private UUID scheme;

    @Implementation protected static boolean isCryptoSchemeSupported(UUID uuid) {
      return LEVELS.containsKey(uuid);
    }

    @Implementation protected void __constructor__(UUID uuid) {
      scheme = uuid;
    }

    @Implementation protected String getPropertyString(String name) {
      // Only the securityLevel property is answered; any other name gives null.
      return "securityLevel".equals(name) ? LEVELS.get(scheme) : null;
    }

    @Implementation protected int getMaxHdcpLevel() {
      // Every scheme reports HDCP 2.2, which the DRM info is expected to show as "2.2".
      return MediaDrm.HDCP_V2_2;
    }

    @Implementation protected void close() {}
  }

  /** A Wi-Fi service with levels 0..4 that puts the current signal at level 3. */
  @Implements(WifiManager.class)
  public static class WifiShadow extends ShadowWifiManager {
    /**
     * The rssi is ignored; with a maximum of 4, level 3 is what the test expects as 75 on a 0 to
     * 100 scale.
     */
    @Implementation protected int calculateSignalLevel(int rssi) {
      return 3;
    }

    @Implementation protected int getMaxSignalLevel() {
      return 4;
    }
  }

  @Test
  public void everyGetterAnswersFromTheDevice() {
    ShadowBuild.setDevice("stb7");
    ShadowBuild.setBoard("b2");
    ShadowBuild.setProduct("p3");
    ShadowBuild.setModel("M4");
    ShadowBuild.setManufacturer("Caldalin");
    // The expected firmware fingerprint is this string unchanged.
    ShadowBuild.setFingerprint("caldalin/stb7:14/ID9/55:user/release-keys");
    ShadowBuild.setVersionRelease("14");
    ShadowBuild.setId("ID9");
    // Release, id and incremental are expected to come back joined with underscores, as 14_ID9_55.
    ShadowBuild.setVersionIncremental("55");
    // The serial is expected in lower case, as sn12ab.
    ShadowBuild.setSerial("SN12AB");
    ContentResolver resolver = app.getContentResolver();
    Settings.Global.putString(resolver, "device_name", "Living room");
    Settings.Global.putInt(resolver, Settings.Global.BOOT_COUNT, 7);
    Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
    // The MAC property is upper case here; the expected getter output is lower case.
    ShadowSystemProperties.override("ro.boot.mac", "AA:BB:CC:00:11:22");
    // This property is expected back verbatim from getSystemDisplaySize.
    ShadowSystemProperties.override("sys.display-size", "1280x720");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
    // 1600 by 1200 pixels at 40 dpi is 40 by 30 inches, so the diagonal is 50.
    display.setRealWidth(1600);
    display.setRealHeight(1200);
    display.setXdpi(40);
    display.setYdpi(40);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Cleared first because the map is static and would otherwise keep entries from other tests.
    DrmShadow.LEVELS.clear();
    // Scheme s0.d gets an empty level string and s0.e gets SL3000; the expected DRM line is "true
    // L3 2.2 true SL3000".
    DrmShadow.LEVELS.put(s0.d, "");
    DrmShadow.LEVELS.put(s0.e, "SL3000");
    AppManager am = session.start().getAppManager();
    MainActivity activity = session.controller.get();
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // 2L << 30 is 2,147,483,648 bytes, set on the started activity's ActivityManager and expected
    // back from getMemoryInfo.
    memory.totalMem = 2L << 30;
    shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

    StringBuilder got = new StringBuilder();
    for (String getter : new String[] {"getDevice", "getBoard", "getProduct", "getModel", "getVendor",
        "getFirmwareFingerprint", "getFirmwareVersion", "getAndroidVersion", "getSdkLevel", "getSerial",
        "getMacAddress", "getDeviceName", "getBootCount", "getAndroidId", "getIsLeanback",
        "getIsTvInterfaceActive", "getDiagonalSizeInInches", "getBuildFor", "getSystemDisplaySize"}) {
      // Every result is followed by one space, which is why the expected string ends with a space.
      got.append(call(am, getter)).append(' ');
    }
    // 40 x 30 inches: exactly 50.0, not rounded up.
    assertEquals("stb7 b2 p3 M4 Caldalin caldalin/stb7:14/ID9/55:user/release-keys 14_ID9_55 14 35 sn12ab "
        + "aa:bb:cc:00:11:22 Living room 7 a1b2c3 true true 50.0 STB 1280x720 ", got.toString());
    assertEquals(2L << 30, ((ActivityManager.MemoryInfo) call(am, "getMemoryInfo")).totalMem);
    // The Wi-Fi getter is only queried once ACCESS_WIFI_STATE has been granted.
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_WIFI_STATE);
    assertEquals(75, call(am, "getWifiRssi")); // 0..100, as before Android 11
    assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(),
        call(am, "getExternalFilesDir"));
    MediaDrmInfo drm = (MediaDrmInfo) call(am, "getMediaDrmInfo");
    assertEquals("true L3 2.2 true SL3000", drm.isWidevineDrmAvailable() + " "
        + drm.getWidevineDrmLevel() + " " + drm.getHdcpVersion() + " "
        + drm.isPlayreadyDrmAvailable() + " " + drm.getPlayreadyDrmLevel());

    // An orientation set to 0 is expected to read back as 0.
    call(am, "setRequestedOrientation", 0);
    assertEquals(0, call(am, "getRequestedOrientation"));
    assertEquals(activity.getResources().getConfiguration().orientation,
        call(am, "getScreenOrientation"));
    // Exactly three storage paths are expected, among them the data directory and /cache.
    List<String> storages = List.of((String[]) call(am, "getStoragesList"));
    assertTrue(storages.toString(), storages.contains(Environment.getDataDirectory().getAbsolutePath())
        && storages.contains("/cache") && storages.size() == 3);
    // logcat is a device tool: where it is missing the engine gets null and the failure is logged.
    byte[] log = (byte[]) call(am, "getAndroidLog");
    assertTrue(log != null || ShadowLog.getLogsForTag("AppManager").stream().anyMatch(l -> l.msg.contains("logcat")));
  }

  @Test
  public void networkChangesReachNativeAndStatesAreAnswered() {
    // The callbacks are kept per process; start from a fresh process's list.
    ((List<?>) ReflectionHelpers.getStaticField(NetworkUtil.class, "networkCallbacks")).clear();
    AppManager am = session.start().getAppManager();
    Object networks = call(am, "getNetworkManager");
    call(networks, "setNativeContext", 77L);
    List<ConnectivityManager.NetworkCallback> callbacks =
        new ArrayList<>(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks());
    // Two callbacks are registered, one per network name, and each callback's name is read from
    // its name field.
    assertEquals(2, callbacks.size());
    for (ConnectivityManager.NetworkCallback callback : callbacks) {
      // Every callback sees the network become available; only the WIFI one is then told it is
      // being lost, with 3000 ms.
      callback.onAvailable(ShadowNetwork.newInstance(1));
      if ("WIFI".equals(ReflectionHelpers.getField(callback, "name"))) {
        callback.onLosing(ShadowNetwork.newInstance(1), 3000);
      }
    }

    // Expected states: 2 for WIFI after losing, 1 for ETHERNET, and 0 for LTE, which has no
    // callback.
    assertEquals("WIFI,ETHERNET 2 1 0", call(networks, "getNetworkNames") + " " + call(networks, "getNetworkState",
        "WIFI") + " " + call(networks, "getNetworkState", "ETHERNET") + " " + call(networks, "getNetworkState", "LTE"));
    String reached = NativeEngine.calls("NetworkUtil.nativeOnNetStateChanged").toString();
    // Each recorded call reads as (context, name, state, ms); the losing call carries 3000.
    assertTrue(reached, reached.contains("(77, \"WIFI\", 1, 0)") && reached.contains("(77, \"WIFI\", 2, 3000)")
        && reached.contains("(77, \"ETHERNET\", 1, 0)"));
  }

  private static List<String> panel() {
    // Everything the front-panel handler logs under STBHandler, in order.
    return ShadowLog.getLogsForTag("STBHandler").stream().map(l -> l.msg).collect(Collectors.toList());
  }

  @Test
  public void onAJustekDeviceThePanelShowsTextAndClockAndPassesHdmiCec() {
    // The manufacturer string alone does not match a panel device here; with this fingerprint
    // prefix hasFrontLcdPanel is still expected to answer true.
    ShadowBuild.setManufacturer("Amlogic");
    ShadowBuild.setFingerprint("Justek/jt1:14/ID/1:user/release-keys");
    AppManager am = session.start().getAppManager();
    assertEquals(true, call(am, "hasFrontLcdPanel"));
    call(am, "setFrontLcdPanelText", "8888");
    // Idling between the text and the clock writes the text before the clock starts.
    Harness.idle();
    call(am, "setFrontLcdPanelClockEnabled", true);
    Harness.idle();
    call(am, "closeHdmiOutput");
    call(am, "openHdmiOutput");
    call(am, "cecStandby");
    call(am, "cecActive");

    List<String> shown = panel();
    // The last six lines are the text, one clock time, then the four HDMI and CEC lines in call
    // order; standby shows as active=false.
    assertEquals("panel shows \"8888\"", shown.get(shown.size() - 6));
    // The time is matched only as HH:MM because it follows the wall clock.
    assertTrue(shown.get(shown.size() - 5), shown.get(shown.size() - 5).matches("panel shows time \\d\\d:\\d\\d"));
    assertEquals(List.of("hdmi output open=false", "hdmi output open=true", "cec active=false", "cec active=true"),
        shown.subList(shown.size() - 4, shown.size()));
  }

  @Test
  public void textSetRightAfterTheClockStaysShown() {
    ShadowBuild.setManufacturer("Justek");
    AppManager am = session.start().getAppManager();
    call(am, "setFrontLcdPanelClockEnabled", true);
    call(am, "setFrontLcdPanelText", "NEWS");
    // 125 seconds spans at least two minute boundaries, yet the text stays the last line: clock
    // ticks never overwrite text set after enabling.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
    List<String> shown = panel();
    assertEquals("panel shows \"NEWS\"", shown.get(shown.size() - 1));
  }

  @Test
  public void clockOffWritesNoMoreTimes() {
    ShadowBuild.setManufacturer("Justek");
    AppManager am = session.start().getAppManager();
    call(am, "setFrontLcdPanelClockEnabled", true);
    Harness.idle();
    call(am, "setFrontLcdPanelClockEnabled", false);
    Harness.idle();
    int before = panel().size();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    List<String> shown = panel();
    // Turning the clock off is expected to write empty text as its last line.
    assertEquals("panel shows \"\"", shown.get(before - 1));
    // Two more minutes of idling add no lines, so no clock tick remains scheduled.
    assertEquals(List.of(), shown.subList(before, shown.size()));
  }

  @Test
  public void otherDevicesHaveNoPanel() {
    // A manufacturer string that differs only in letter case gets no panel and logs nothing at
    // all.
    ShadowBuild.setManufacturer("justek");
    AppManager am = session.start().getAppManager();
    call(am, "setFrontLcdPanelText", "X");
    call(am, "openHdmiOutput");
    Harness.idle();
    assertEquals(false, call(am, "hasFrontLcdPanel"));
    assertEquals(List.of(), panel());
  }

  @Test
  public void volumeMuteAndDecibelsComeFromTheAudioManager() {
    CobaltStb stb = session.start().getCobaltStb();
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // The music stream range is set to 0 to 20.
    shadowOf(audio).setStreamMaxVolume(20);
    shadowOf(audio).setStreamMinVolume(0);
    call(stb, "setAudioVolume", 12, false);
    // Lowering from 12 is expected to take one step, to 11.
    call(stb, "adjustAudioVolume", AudioManager.ADJUST_LOWER, false);
    // isAudioMuted is read before the mute is set, so it reads false, and true afterwards.
    String got = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " " + call(stb, "getAudioVolume") + " "
        + call(stb, "getAudioVolumeMin") + "-" + call(stb, "getAudioVolumeMax") + " " + call(stb, "isAudioMuted");
    shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
    assertEquals("11 11 0-20 false true", got + " " + call(stb, "isAudioMuted"));

    // No output device listed: the approximation, by percent of the range.
    float[] approx = new float[5];
    // Over the 0 to 20 range these indexes are 0, 5, 20, 80 and 100 percent; the expected values
    // are minus infinity, about -54.21, -40, -8.5 and 0 dB.
    int[] index = {0, 1, 4, 16, 20};
    for (int i = 0; i < index.length; i++) {
      approx[i] = (float) call(stb, "getAudioVolumeDbForIndex", index[i]);
    }
    assertArrayEquals(new float[] {Float.NEGATIVE_INFINITY, -58 + 4 * 18 / 19f, -40, -8.5f, 0}, approx, 1e-4f);
    // With an HDMI output the AudioManager answers for that device.
    shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build(), false);
    // Once an HDMI output is listed, the result must equal the AudioManager's own figure for that
    // device exactly.
    assertEquals(audio.getStreamVolumeDb(AudioManager.STREAM_MUSIC, 4, AudioDeviceInfo.TYPE_HDMI),
        (float) call(stb, "getAudioVolumeDbForIndex", 4), 0);
  }

  // Adds one AVC decoder with 16x16 blocks, maximum size, block count, blocks per second and frame
  // rate. For example, 1920x1088 is 120 by 68, which is 8160 blocks.
  private static void addDecoder(String name, String size, int blocks, int fps) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
    format.setString("size-range", "16x16-" + size);
    format.setString("block-size", "16x16");
    format.setString("alignment", "2x2");
    format.setString("block-count-range", "1-" + blocks);
    // Blocks per second is the block count times 60, so a decoder reaches exactly 60 fps at its
    // maximum size.
    format.setString("blocks-per-second-range", "1-" + blocks * 60);
    format.setString("frame-rate-range", "1-" + fps);
    CodecProfileLevel level = new CodecProfileLevel();
    level.profile = CodecProfileLevel.AVCProfileHigh;
    level.level = CodecProfileLevel.AVCLevel52;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setProfileLevels(new CodecProfileLevel[] {level}).setColorFormats(new int[] {21}).build())
        .build());
  }

  @Test
  public void aHardwareDecoderWinsOverTheSoftwareOnesListedBeforeIt() {
    // Two software decoders come first in the list; the decoder with the largest size is third.
    addDecoder("OMX.google.h264.decoder", "1920x1088", 8160, 60);
    addDecoder("OMX.ffmpeg.h264.decoder", "1920x1088", 8160, 30);
    addDecoder("OMX.vendor.avc.decoder", "3840x2160", 32400, 120);
    addDecoder("OMX.other.avc.decoder", "1280x720", 3600, 30);
    CobaltStb stb = session.start().getCobaltStb();

    Object caps = call(stb, "getCodecCapabilities", MediaFormat.MIMETYPE_VIDEO_AVC);
    // Expected: 3840x2160 from the third decoder, a maximum frame rate of 120, and 60 at full
    // size, since 32400 blocks times 60 per second allows 60 frames of 32400 blocks.
    assertEquals("3840x2160 120.0 60.0", ReflectionHelpers.getField(caps, "maxWidth") + "x"
        + ReflectionHelpers.getField(caps, "maxHeight") + " " + ReflectionHelpers.getField(caps, "maxFrameRate")
        + " " + ReflectionHelpers.getField(caps, "frameRateForMaxSize"));
    // No HEVC decoder was added, so its capabilities are null.
    assertNull(call(stb, "getCodecCapabilities", MediaFormat.MIMETYPE_VIDEO_HEVC));
  }
}
