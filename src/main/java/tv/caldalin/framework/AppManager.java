/*
 * Serves as the Java side of a native application's platform layer. Native code calls the
 * @UsedByNative methods to read device facts (build fields, serial, display size, memory, Wi-Fi
 * level), to launch apps and intents, to drive a front panel and HDMI/CEC through
 * FrontPanelController, and to exit or restart the process. The constructor builds the nested
 * helpers from a Context. init registers for package-sync broadcasts and creates the panel
 * controller, and release undoes both, so init must run before release and before the panel calls
 * do anything. Events go back to native code through native methods, each given a native pointer
 * that native code stores beforehand and that is 0 until then. The nested helpers list launchable
 * apps with icons or banners, send update requests to an external sync service, count unread TV
 * notifications, report network state and forward package add, change and remove broadcasts.
 */
package tv.caldalin.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.WindowManager;

import platform.settings.api.PlatformService;

import dev.cobalt.util.DisplayUtil;
import dev.cobalt.util.UsedByNative;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.caldalin.framework.frontpanel.FrontPanelController;

public class AppManager {
    private final static String TAG = "AppManager";
    private final ExtendedStarboardBridge starboardBridge;
    private final NetworkManager networkManager;
    private final CobaltNotificationsManager notificationsManager;
    private final UpdateManager updateManager;
    private final CobaltPackageManager cobaltPackageManager;
    private final Context context;
    /**
     * Created by init with the application context and the result of getVendor. Until then every
     * panel, HDMI and CEC method does nothing and hasFrontLcdPanel returns false.
     */
    private FrontPanelController panelController;
    /**
     * Native pointer passed back with app, key and package-change events. It stays 0 until
     * setSmlApplicationNativeContext is called, and events sent before that carry 0.
     */
    private long applicationNativeContext = 0;
    /**
     * Native pointer for self-update events from PackageSyncReceiver, set by
     * setSmlAndroidUpdateNativeContext and 0 before that.
     */
    private long androidUpdateNativeContext = 0;
    /**
     * Optional serial source that getSerial tries first; while it is null, getSerial goes straight
     * to the Build fields.
     */
    private PlatformService platformService = null;
    /**
     * Kept so release can unregister the exact instance that init registered; while it is null,
     * release returns false.
     */
    private BroadcastReceiver packageSyncReceiver = null;

    public AppManager(Context context, ExtendedStarboardBridge starboardBridge, boolean startedAsLauncher, ComponentName selfComponent) {
        Log.i(TAG, "Init SmlCobaltLib 1.6.6.15");

        this.context = context;
        this.starboardBridge = starboardBridge;
        // Without a Context none of the helpers can be built, so all four stay null and their
        // getters hand null to native code. Building CobaltPackageManager also registers its
        // package-change receiver, and NetworkManager registers networks, so construction has side
        // effects.
        if (context != null) {
            cobaltPackageManager = new CobaltPackageManager(context, starboardBridge, startedAsLauncher, selfComponent);
            networkManager = new NetworkManager(context);
            notificationsManager = new CobaltNotificationsManager(context);
            updateManager = new UpdateManager(context);
        } else {
            cobaltPackageManager = null;
            networkManager = null;
            notificationsManager = null;
            updateManager = null;
        }
    }

    /**
     * Inner rather than static so it reads androidUpdateNativeContext at the moment each broadcast
     * arrives. It turns package-sync broadcasts about this package into numbered self-update
     * events for native code; other actions fall through all branches and are ignored.
     */
    private class PackageSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            String selfPackage = context.getPackageName();
            String action = intent.getAction();
            String extraPackage = intent.getStringExtra("tv.caldalin.packagesync.EXTRA_PACKAGE");
            // Broadcasts about any other package are dropped. A missing package extra also fails
            // this check, because equals(null) is false.
            if (!selfPackage.equals(extraPackage))
                return;

            // When the broadcast says automatic handling is forced, nothing is passed to native
            // code for it.
            if (intent.getBooleanExtra("tv.caldalin.packagesync.EXTRA_AUTO_HANDLING_FORCED", false))
                return;

            if ("tv.caldalin.packagesync.PACKAGE_PROCESSING".equals(action)) {
                // Progress is rebased to start at zero. With min 100, cur 350 and max 600, native
                // code receives 250 of 500. Missing extras default to 0, which gives 0 of 0.
                long min =
                        intent.getLongExtra(
                                "tv.caldalin.packagesync.EXTRA_PROGRESS_MIN", 0);
                long cur =
                        intent.getLongExtra(
                                "tv.caldalin.packagesync.EXTRA_PROGRESS_CUR", 0);
                long max =
                        intent.getLongExtra(
                                "tv.caldalin.packagesync.EXTRA_PROGRESS_MAX", 0);

                // The result code comes from EXTRA_RESULT (0 if absent), and the version slot is
                // -1 because only the to-install event carries a version.
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext,
                        0, // EVENT_TYPE_PROCESSING
                        intent.getIntExtra("tv.caldalin.packagesync.EXTRA_RESULT", 0),
                        cur - min, max - min,
                        -1);
            } else if ("tv.caldalin.packagesync.PACKAGE_TO_INSTALL".equals(action)) {
                // The progress slots are -1 here. The only payload is the version code from
                // EXTRA_VERSION_CODE, or -1 when it is absent.
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext,
                        1, // EVENT_TYPE_TO_INSTALL
                        -2, // EVENT_CODE_UNDEFINED
                        -1, -1,
                        intent.getLongExtra("tv.caldalin.packagesync.EXTRA_VERSION_CODE", -1));
            } else if ("tv.caldalin.packagesync.PACKAGE_DOWNLOADED".equals(action)) {
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext,
                        2, // EVENT_TYPE_DOWNLOADED
                        -2, // EVENT_CODE_UNDEFINED
                        -1, -1, -1);
            } else if ("tv.caldalin.packagesync.PACKAGE_TO_REMOVE".equals(action)) {
                nativeOnPackageSyncSelfUpdate(androidUpdateNativeContext,
                        3, // EVENT_TYPE_TO_REMOVE
                        -2, // EVENT_CODE_UNDEFINED
                        -1, -1, -1);
            }
        }
    }

    /**
     * Checks if the leanback feature is supported on the device.
     */
    @UsedByNative
    private boolean getIsLeanback() {
        // Needs the current activity and reports the feature as absent without one. This checks a
        // declared system feature, unlike getIsTvInterfaceActive, which uses the UI mode read once
        // when CobaltPackageManager was built.
        Context act = getActivityContext();
        if (act == null)
            return false;
        PackageManager pm = act.getPackageManager();
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    @UsedByNative
    private boolean getIsTvInterfaceActive() {
        // Reads the UI mode captured at construction, so a later mode change is not seen. Returns
        // false when the constructor got no Context.
        return cobaltPackageManager != null && cobaltPackageManager.isTelevision;
    }

    @UsedByNative
    private String getDevice() {
        return Build.DEVICE;
    }

    @UsedByNative
    private String getDeviceName() {

        // The global device_name setting is read only from API 25 on, and older releases give an
        // empty string. If the setting is absent, Settings returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        return "";
    }

    @UsedByNative
    private double getDiagonalSizeInInches() {
        Context act = getActivityContext();
        if (act == null)
            return 0;

        // The physical size comes from real pixel counts divided by the per-axis dpi, and the
        // diagonal is rounded to one decimal. For example, 1920/40 = 48 and 1080/40 = 27 inches
        // give sqrt(2304 + 729) ≈ 55.07, which becomes 550.7, then 551, then 55.1.
        DisplayMetrics wm = new DisplayMetrics();
        ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(wm);
        double x = wm.widthPixels / wm.xdpi;
        double y = wm.heightPixels / wm.ydpi;
        return Math.round(10 * Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2))) / 10.0;
    }

    @UsedByNative
    private String getFirmwareFingerprint() {
        return Build.FINGERPRINT;
    }

    @UsedByNative
    private String getFirmwareVersion() {
        // Joins release, build ID and incremental build with underscores, so release 11, ID ABC
        // and incremental 123 give 11_ABC_123.
        return String.format("%s_%s_%s", Build.VERSION.RELEASE, Build.ID, Build.VERSION.INCREMENTAL);
    }

    @UsedByNative
    private MediaDrmInfo getMediaDrmInfo() {
        return new MediaDrmInfo();
    }

    @UsedByNative
    private ActivityManager.MemoryInfo getMemoryInfo() {
        // Prefers the activity but falls back to the constructor's Context. Returns null only when
        // both are missing or the activity service is unavailable.
        Context act = getActivityContext();
        if (act == null) {
            act = context;
            if (act == null)
                return null;
        }
        ActivityManager activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return null;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    @UsedByNative
    private String getBoard() {
        return Build.BOARD;
    }

    @UsedByNative
    private String getProduct() {
        return Build.PRODUCT;
    }

    @UsedByNative
    private String getModel() {
        return Build.MODEL;
    }

    private String findVendorFromFingerprint() {
        // Try to know by fingerprint
        String fingerprint = Build.FINGERPRINT;
        // Detects the vendor by substring search in the build fingerprint. The first listed name
        // found wins, and null means none matched.
        String[] oems = {"Justek"};
        for (String oem: oems) {
            if (fingerprint.contains(oem))
                return oem;
        }
        return null;
    }
    @UsedByNative
    private String getVendor() {
        // A fingerprint match overrides Build.MANUFACTURER. init also passes this result to
        // FrontPanelController, so a change here changes what the controller receives.
        String vendor = findVendorFromFingerprint();
        if (vendor != null)
            return vendor;

        return Build.MANUFACTURER;
    }

    @UsedByNative
    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("MissingPermission")
    @UsedByNative
    private String getSerial() {
        // Tries each source in order until one gives a non-empty value: the platform service, then
        // Build.getSerial on API 26+, then the legacy Build.SERIAL field. The result is
        // lowercased, and an empty string means no serial was found.
        String serial = null;

        if (platformService != null) {
            try {
                // A null from the service is only logged, and any exception is caught, so the
                // Build fallbacks still run.
                serial = platformService.getSerialNumber();
                if (serial == null) {
                    Log.w(TAG, "Probably lack of serial API in platform service");
                }
            } catch (Exception e) {
                Log.w(TAG, "Can't get serial from platform service", e);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TextUtils.isEmpty(serial)) {
            try {
                // Build.getSerial throws without phone-state access. The exception is caught and
                // the legacy field is used instead.
                serial = Build.getSerial();
            } catch (Exception e) {
                Log.w(TAG, "Can't obtain real serial number", e);
            }
        }
        if (TextUtils.isEmpty(serial)) {
            serial = Build.SERIAL;
        }

        if (serial != null)
            return serial.toLowerCase();

        return "";
    }

    @UsedByNative
    private String getMacAddress() {
        // Reads a boot system property rather than asking the Wi-Fi or Ethernet APIs. A failed
        // reflective lookup gives an empty string; otherwise the value is lowercased.
        String macAddress =  getSystemProperty("ro.boot.mac");
        return (macAddress != null ? macAddress.toLowerCase() : "");
    }

    @UsedByNative
    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    @UsedByNative
    private int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    @UsedByNative
    private int getBootCount() {
        // Settings.Global.BOOT_COUNT exists from API 24. Earlier releases and a missing setting
        // both report 0.
        int bootCount = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        }

        return bootCount;
    }

    @UsedByNative
    private String getExternalFilesDir(){
        // Returns the literal text (null), not a Java null, in three cases: there is no activity,
        // storage is neither mounted nor mounted read-only, or the platform gives no directory.
        // Native callers must compare against that string.
        Context act = getActivityContext();
        if (act != null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File externalFilesDir = act.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    return externalFilesDir.getAbsolutePath();
                }
            }
        }
        return "(null)";
    }

    @UsedByNative
    private String getBuildFor() {
        // Reads the cobalt.BUILD_FOR meta-data from the manifest entry of the activity component
        // that was started. No activity, no meta-data, an empty value or an unknown component all
        // give ALL.
        Activity activity = null;
        if (starboardBridge != null) {
            activity = starboardBridge.getActivity();
        }
        if (activity != null) {
            PackageManager pm = activity.getPackageManager();
            try {
                ActivityInfo info = pm.getActivityInfo(activity.getIntent().getComponent(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    String buildFor = info.metaData.getString("cobalt.BUILD_FOR");
                    if (!TextUtils.isEmpty(buildFor))
                        return buildFor;
                }
            } catch (PackageManager.NameNotFoundException exception) {
                // Nothing to do
            }
        }
        return "ALL";
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection. Any failure, such as a
     * missing class or method or denied access, is swallowed and yields null.
     */
    private String getSystemProperty(String key) {
        String value = null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            value = (String) get.invoke(null, key);
        } catch (Exception e) {
            // nothing to do
        }
        return value;
    }

    /**
     * Every UI-facing method depends on this. The activity is fetched from the bridge on each
     * call, so it can be null before the activity exists or after it is gone, and callers treat
     * null as their no-op or default case.
     */
    private Context getActivityContext() {
        return starboardBridge != null ? starboardBridge.getActivity() : null;
    }

    /**
     * Callbacks into native code. The first argument is the stored native pointer, passed as is
     * even while it is still 0. The package-change callback is static because the static
     * PackageChangesReceiver calls it.
     */
    private native void nativeOnAppEvent(long nAppManager, int eventType);
    private native void nativeOnGlobalKeyEvent(long nAppManager, int eventType);
    private static native void nativeOnPackageChangesReceived(long nativeContext, int eventType, String packageName);
    private native void nativeOnPackageSyncSelfUpdate(long nativeContext, int eventType, int resultCode, long cur, long max, long version);

    @UsedByNative
    private Size getSystemDisplaySize() {
        Context context = getActivityContext();
        // A zero size means there is no activity; otherwise DisplayUtil measures through the
        // activity context.
        return context == null ? new Size(0, 0) : DisplayUtil.getDisplaySize(context);
    }

    @UsedByNative
    private int getScreenOrientation() {
        Context act = getActivityContext();
        if (act == null)
            return Configuration.ORIENTATION_UNDEFINED;
        // Casts the activity to MainActivity, so this relies on the bridge's activity being that
        // class. Without an activity the result is ORIENTATION_UNDEFINED.
        return ((MainActivity)act).getOrientation();
    }

    @UsedByNative
    private int getRequestedOrientation() {
        Context act = getActivityContext();
        // -1 signals that there is no activity. That is the same value as
        // ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so the caller sees both cases alike.
        if (act == null)
            return -1;
        return ((Activity)act).getRequestedOrientation();
    }

    @UsedByNative
    private void setRequestedOrientation(int value) {
        // Ignored without an activity; otherwise the value goes unchecked to
        // Activity.setRequestedOrientation.
        Context act = getActivityContext();
        if (act == null)
            return;
        ((Activity)act).setRequestedOrientation(value);
    }

    /**
     * Returns true only when a launch intent was built and started. With a class name and a
     * package helper, an explicit ACTION_MAIN intent is used; otherwise the package's own launch
     * intent. When no intent exists, the store page for the package is opened, first by the market
     * scheme and then as a web page, and the method still returns false.
     */
    private boolean launchPackage(Context act, String packageName, String className) {
        boolean wasLaunched = true;
        PackageManager pm = act.getPackageManager();
        try {
            Intent intent;
            if (className != null && cobaltPackageManager != null)
                intent = cobaltPackageManager.buildLaunchIntent(packageName, className);
            else
                intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                wasLaunched = false;
                try {
                    String s = "market://details?id=" + packageName;
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
                } catch(ActivityNotFoundException anfe) {
                    try {
                        String s = "https://play.google.com/store/apps/details?id=" + packageName;
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
                    } catch(ActivityNotFoundException ex) {
                        Log.e(TAG, "Start Activity error: ", ex);
                    }
                }
            } else {
                // NEW_TASK starts the target in its own task. RESET_TASK_IF_NEEDED together with
                // the launcher category makes the start behave like a launcher tap and brings an
                // existing task of that app forward.
                act.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addCategory(Intent.CATEGORY_LAUNCHER));
            }
        } catch(ActivityNotFoundException e) {
            wasLaunched = false;
        }
        return wasLaunched;
    }

    @UsedByNative
    private boolean launchApp(String packageName, String className) {
        Context act = getActivityContext();
        if ((act == null) || (packageName == null)) {
            return false;
        }
        return launchPackage(act, packageName, className);
    }

    @UsedByNative
    private boolean launchAppInfo(String packageName) {
        Context act = getActivityContext();
        if ((act == null) || (packageName == null)) {
            return false;
        }
        boolean result = true;
        try {
            // Opens the system settings page for the package. True only means the activity was
            // started, not that the package exists.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            act.startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            Log.e(TAG, "Start Activity error: ", ex);
            result = false;
        }
        return result;
    }

    @UsedByNative
    private boolean launchGlobalSearch(boolean showAssistant) {
        Context act = getActivityContext();
        if (act == null) {
            return false;
        }
        boolean result = true;
        try {
            // Starts the assist action in a new task. The search_type extra is 2 when
            // showAssistant is set and 1 otherwise. Returns false only when nothing handles
            // ACTION_ASSIST.
            Intent intent = new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("search_type", showAssistant ? 2 : 1);
            act.startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            Log.e(TAG, "Start Activity error: ", ex);
            result = false;
        }
        return result;
    }

    @UsedByNative
    private boolean launchIntent(Intent intent) {
        Context act = getActivityContext();
        if ((act == null) || (intent == null)) {
            return false;
        }
        boolean result = true;
        try {
            // Starts the intent unchanged, so the caller must set any flags it needs. Only
            // ActivityNotFoundException is turned into false; other exceptions propagate.
            act.startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            Log.e(TAG, "Start Activity error: ", ex);
            result = false;
        }
        return result;
    }

    @UsedByNative
    private boolean launchIntent(String action) {
        Context act = getActivityContext();
        if ((act == null) || (action == null)) {
            return false;
        }
        boolean result = true;
        try {
            // Sends a bare action with no data, category or flags and leaves resolution to the
            // system.
            Intent intent = new Intent(action);
            act.startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            Log.e(TAG, "Start Activity error: ", ex);
            result = false;
        }
        return result;
    }

    @UsedByNative
    private boolean checkIntent(Intent intent) {
        Context act = getActivityContext();
        if ((act == null) || (intent == null)) {
            return false;
        }
        // Resolves without starting anything, so native code can test an intent before calling the
        // matching launchIntent. No MATCH_DEFAULT_ONLY flag is passed here, unlike the
        // notifications panel check.
        return act.getPackageManager().resolveActivity(intent, 0) != null;
    }

    @UsedByNative
    private boolean checkIntent(String action) {
        Context act = getActivityContext();
        if ((act == null) || (action == null)) {
            return false;
        }
        Intent intent = new Intent(action);
        return act.getPackageManager().resolveActivity(intent, 0) != null;
    }

    @UsedByNative
    private int getWifiRssi() {
        // -1 means unknown: no Context, API below 23, ACCESS_WIFI_STATE not granted, no Wi-Fi
        // service or no connection info. Any other result is on a 0..100 scale.
        if (this.context == null) return -1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) return -1;

        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return -1;

        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo == null) return -1;

        int level = -1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Before API 30 the static call maps RSSI directly onto 101 levels, 0 to 100.
            level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
        } else {
            // 0..getMaxSignalLevel() here, so scaled to the 0..100 of the older call
            level = manager.calculateSignalLevel(wifiInfo.getRssi()) * 100 / manager.getMaxSignalLevel();
        }
        // For example, on API 30+ level 3 of a maximum of 4 becomes 3 * 100 / 4 = 75. Integer
        // division rounds down, so 1 of 3 gives 33.
        return level;
    }

    @UsedByNative
    private void closeHdmiOutput() {
        // The HDMI, CEC and front-panel calls all forward to the controller that init creates, and
        // they are silently dropped before it exists.
        if (panelController != null) {
            panelController.closeHdmi();
        }
    }

    @UsedByNative
    private void openHdmiOutput() {
        if (panelController != null) {
            panelController.openHdmi();
        }
    }

    @UsedByNative
    private void cecActive() {
        if (panelController != null) {
            panelController.activateCec();
        }
    }

    @UsedByNative
    private void cecStandby() {
        if (panelController != null) {
            panelController.standbyCec();
        }
    }

    @UsedByNative
    private void setFrontLcdPanelClockEnabled(boolean enabled) {
        if (panelController != null) {
            panelController.setClockShown(enabled);
        }
    }

    @UsedByNative
    private void setFrontLcdPanelText(String text) {
        if (panelController != null) {
            panelController.setPanelText(text);
        }
    }

    @UsedByNative
    private boolean hasFrontLcdPanel() {
        // True only after init has created the controller and the controller reports that it is
        // ready.
        return panelController != null && panelController.isReady();
    }

    /**
     * Starts the intent in a fresh, cleared task and then ends the process. The start must come
     * first, because exit never returns.
     */
    private void startActivityAndExit(Context context, Intent intent, int exitCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        exit(exitCode);
    }

    @UsedByNative
    private void exit(int code) {
        // Releases the player proxy and finishes the activity before halting the runtime.
        // Runtime.exit then ends the whole process with the given code.
        if (starboardBridge != null) {
            if (starboardBridge.getPlayerProxy() != null) {
                starboardBridge.getPlayerProxy().release();
            }

            Activity activity = starboardBridge.getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
        Runtime.getRuntime().exit(code);
    }

    @UsedByNative
    private void setSmlApplicationNativeContext(long nativeContext) {
        // The same pointer also goes to the static PackageChangesReceiver field, so package-change
        // events carry it only after this call. Constructing another CobaltPackageManager resets
        // that field to 0.
        this.applicationNativeContext = nativeContext;
        CobaltPackageManager.setNativeContext(nativeContext);
    }

    @UsedByNative
    private void setSmlAndroidUpdateNativeContext(long nativeContext) {
        // PackageSyncReceiver reads this on each broadcast, so sync events that arrive before this
        // call carry 0.
        this.androidUpdateNativeContext = nativeContext;
    }

    @UsedByNative
    private NetworkManager getNetworkManager() {
        // These getters hand the helpers to native code and return null when the AppManager was
        // built without a Context.
        return networkManager;
    }

    @UsedByNative
    private CobaltNotificationsManager getCobaltNotificationsManager() {
        return notificationsManager;
    }

    @UsedByNative
    private UpdateManager getUpdateManager() {
        return updateManager;
    }

    @UsedByNative
    private CobaltPackageManager getCobaltPackageManager() {
        return cobaltPackageManager;
    }

    /**
     * Drains the stream in 1024-byte chunks until end of stream and returns all the bytes. A null
     * stream gives null, and read errors propagate to the caller.
     */
    private byte[] readAllBytes(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        int BUFF_SIZE = 1024;
        byte[] buffer = new byte[BUFF_SIZE];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int r = in.read(buffer, 0, BUFF_SIZE);
            if (r == -1) break;
            out.write(buffer, 0, r);
        }
        return out.toByteArray();
    }

    @UsedByNative
    private byte[] getAndroidLog() {
        String exec_str;

        // -d makes logcat dump the current buffer and exit instead of following it, so reading to
        // end of stream finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            exec_str = "logcat -d -v threadtime";
        } else {
            // From Android 9 the year is added to the timestamps
            exec_str = "logcat -d -v threadtime,year";
        }
        try {
            Process process = Runtime.getRuntime().exec(exec_str);
            try {
                // The stream is read fully before destroy runs in finally, so the process is
                // killed even if reading throws. Any failure, including a refused exec, yields
                // null.
                return readAllBytes(process.getInputStream());
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exec cmd \"" + exec_str + "\" failed: ", e);
            return null;
        }
    }

    @UsedByNative
    private String[] getStoragesList() {
        // The candidates are the data directory, the fixed /cache path and primary external
        // storage, in that order.
        File[] storagesPaths = {
                Environment.getDataDirectory(),
                new File("/cache"),
                Environment.getExternalStorageDirectory(),
        };

        // Collect the paths without duplicates
        List<String> paths = new ArrayList<String>();
        // Finds duplicates by absolute path with a linear scan and keeps the first occurrence and
        // the original order. If two of the three entries resolve to the same path, the result has
        // two elements.
        for (File f:  storagesPaths) {

            boolean found = false;
            for (String p: paths) {
                if (p.equals(f.getAbsolutePath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                paths.add(f.getAbsolutePath());
            }
        }

        return paths.toArray(new String[0]);
    }

    /**
     * Returns false and does nothing without a Context. Otherwise it registers the package-sync
     * receiver on that Context and sets up the panel controller. release should later get the same
     * Context, because a receiver is unregistered from the Context it was registered on.
     */
    public boolean init(Context act) {
        if (act == null) {
            return false;
        }

        packageSyncReceiver = new PackageSyncReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction("tv.caldalin.packagesync.PACKAGE_PROCESSING");
        filters.addAction("tv.caldalin.packagesync.PACKAGE_TO_INSTALL");
        filters.addAction("tv.caldalin.packagesync.PACKAGE_TO_REMOVE");
        filters.addAction("tv.caldalin.packagesync.PACKAGE_DOWNLOADED");
        // Sent by the package sync service, another app: only a sender that may install packages
        // is heard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later require an explicit exported flag to receive broadcasts from other
            // apps. Earlier releases use the form without the flag, with the same sender
            // permission and no scheduler Handler.
            act.registerReceiver(packageSyncReceiver, filters, Manifest.permission.INSTALL_PACKAGES, null,
                    Context.RECEIVER_EXPORTED);
        } else {
            act.registerReceiver(packageSyncReceiver, filters, Manifest.permission.INSTALL_PACKAGES, null);
        }

        // A second init keeps the existing controller and only refreshes it, so the vendor is
        // passed to the controller only once.
        if (panelController == null) {
            panelController = new FrontPanelController(act.getApplicationContext(), getVendor());
        } else {
            panelController.refresh();
        }

        return true;
    }

    public void onAppEvent(int eventType) {
        // Forwards the event with the application native pointer; eventType is passed through
        // unchanged.
        nativeOnAppEvent(applicationNativeContext, eventType);
    }

    public void onGlobalKeyEvent(KeyEvent keyEvent) {
        // Only key-up events are forwarded, so each press reaches native code once. The Android
        // key code is mapped to the native key code first.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            nativeOnGlobalKeyEvent(applicationNativeContext, ExtendedStarboardBridge.mapAndroidKeyToSbKey(keyEvent.getKeyCode()));
        }
    }

    public boolean release(Context act) {
        // Returns false when init never ran or no Context is given. The clock is stopped but the
        // controller is kept, so a later init refreshes it instead of building a new one.
        if (act == null || packageSyncReceiver == null) {
            return false;
        }
        act.unregisterReceiver(packageSyncReceiver);
        if (panelController != null) {
            panelController.stopClock();
        }
        return true;
    }

    public void restartMe() {
        // Without an activity the process simply exits with code 0 instead of restarting.
        Context act = getActivityContext();
        if (act == null) {
            Log.w(TAG, "Can't restart without activity context, just exit");
            exit(0);
            return;
        }

        Intent i = new Intent(Intent.ACTION_MAIN);
        // When running as the home screen, a HOME intent lets the system bring up the home
        // activity. Otherwise an explicit intent to the current activity class relaunches this
        // app. In both cases startActivityAndExit clears the task and ends the process.
        if (cobaltPackageManager.startedAsLauncher()) {
            i.addCategory(Intent.CATEGORY_HOME);
        } else {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setClass(act, act.getClass());
        }
        startActivityAndExit(act, i, 0);
    }

    public void setPlatformService(PlatformService platformService) {
        // The service is only stored here; getSerial reads it on every call, so setting it late
        // still affects later serial queries.
        this.platformService = platformService;
    }

    /**
     * Lists launchable activities with labels and optional icon or banner PNGs, and answers
     * launcher and version questions. It also registers the package-change receiver when
     * constructed. The static platform settings are shared by every instance and read by
     * PackageChangesReceiver.
     */
    @UsedByNative
    private static class CobaltPackageManager {
        /**
         * Static so PackageChangesReceiver can read them; both change only through
         * setPlatformType.
         */
        private static boolean alternateResourcesEnabled;
        // 0 - none, 1 - launcher icons (leanback on TV), 2 - leanback banners
        private static int platformType;
        private final Context context;
        private final ComponentName selfComponent;
        private final boolean isTelevision;
        private final PackageManager packageManager; // Use for package operations
        private final ExtendedStarboardBridge starboardBridge;
        /**
         * Display density at construction, used to pick drawables that match this screen.
         */
        private final int screenDensity;
        private final boolean launchedAsLauncher;

        private CobaltPackageManager(Context context, ExtendedStarboardBridge starboardBridge, boolean startedAsLauncher, ComponentName selfComponent) {
            this.context = context;
            packageManager = context.getPackageManager();
            this.starboardBridge = starboardBridge;
            launchedAsLauncher = startedAsLauncher;
            this.selfComponent = selfComponent;

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenDensity = dm.densityDpi;

            UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
            // True only when the UI mode at construction is television. This decides which
            // launcher category getApplicationsListForPackage queries.
            isTelevision = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);

            // Registered on the given Context for add, change and remove broadcasts. The package
            // data scheme is needed because these broadcasts carry a package: URI, and a filter
            // without a scheme would not match them.
            IntentFilter packageIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageIntentFilter.addDataScheme("package");
            context.registerReceiver(new PackageChangesReceiver(selfComponent), packageIntentFilter);
        }

        private byte[] loadDrawableBytes(Resources resources, int id) {
            // When neither the screen density nor the density-0 lookup finds a drawable, null is
            // returned and the icon or banner stays unset on AppInfo.
            Drawable drawable = resources.getDrawableForDensity(id, screenDensity);
            if (drawable == null) {
                // Fall back to the drawable with no density set
                drawable = resources.getDrawableForDensity(id, 0);
                if (drawable == null) {
                    return null;
                }
            }

            Bitmap bitmap;
            // Drawables that are not bitmaps, such as vector ones, are drawn into an ARGB_8888
            // bitmap of their intrinsic size.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bitmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; these bytes are what AppInfo
            // stores as the icon or banner.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            return byteStream.toByteArray();
        }

        /**
         * True when at least one activity answers MAIN with the given category, limited to one
         * package when a name is given; false without a Context.
         */
        private static boolean hasLauncherActivity(Context context, String packageName, String category) {
            if (context == null) {
                return false;
            }

            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory(category);
            if (packageName != null)
                intent.setPackage(packageName);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            if (activities == null) {
                return false;
            }
            return activities.size() > 0;
        }
        /**
         * The label is always set first. Removable means neither FLAG_SYSTEM nor
         * FLAG_UPDATED_SYSTEM_APP is set. Which images load depends on platformType and
         * alternateResourcesEnabled. If the package or a resource cannot be found, the error is
         * logged and the AppInfo is returned with whatever was filled so far.
         */
        private AppInfo buildAppInfo(ResolveInfo resolveInfo) {
            AppInfo appInfo = new AppInfo(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            appInfo.setLabel(resolveInfo.loadLabel(packageManager).toString());
            try {
                appInfo.setRemovable((packageManager.getApplicationInfo(appInfo.getPackageName(), 0).flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0);

                Resources res = packageManager.getResourcesForApplication(appInfo.getPackageName());
                switch (platformType) {
                    case 2: // banners, icons optionally
                        loadBanner(appInfo, res, resolveInfo);
                        if (alternateResourcesEnabled)
                            loadIcon(appInfo, res, resolveInfo);
                        break;
                    case 1: // icons, banners optionally
                        loadIcon(appInfo, res, resolveInfo);
                        if (alternateResourcesEnabled)
                            loadBanner(appInfo, res, resolveInfo);
                        break;
                    default: // no resources
                        break;
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                Log.e(TAG, "Can't load resources (package not found) for " + appInfo.getPackageName(), e);
            }

            return appInfo;
        }

        /**
         * Returns the platform's list as is, possibly empty. getApplicationsListForPackage appends
         * to this list in the TV merge case.
         */
        private List<ResolveInfo> queryLauncherActivities(String category, String packageName) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(category);
            if (packageName != null)
                mainIntent.setPackage(packageName);

            @SuppressLint("QueryPermissionsNeeded")
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
            return pkgAppsList;
        }

        private void loadIcon(AppInfo appInfo, Resources res, ResolveInfo resolveInfo) {
            // A resource id of 0 means the activity declares no icon (the banner below works the
            // same way), so nothing is loaded.
            int id = resolveInfo.activityInfo.getIconResource();
            if (id > 0) {
                byte[] icon = loadDrawableBytes(res, id);
                appInfo.setIcon(icon);
            }
        }

        private void loadBanner(AppInfo appInfo, Resources res, ResolveInfo resolveInfo) {
            int id = resolveInfo.activityInfo.getBannerResource();
            if (id > 0) {
                byte[] banner = loadDrawableBytes(res, id);
                appInfo.setBanner(banner);
            }
        }

        private static void setNativeContext(long nativeContext) {
            // Forwards to the static receiver field, which all PackageChangesReceiver instances
            // share.
            PackageChangesReceiver.setNativeContext(nativeContext);
        }

        @UsedByNative
        private void setPlatformType(int type, boolean alternative) {
            // Only 0, 1 and 2 are accepted. Any other type leaves both static settings unchanged
            // and raises no error. The values apply to every instance and to package-add
            // filtering.
            if (!(type < 0 || type >= 3)) {
                platformType = type;
                alternateResourcesEnabled = alternative;
            }
        }

        @UsedByNative
        private boolean canBeLauncher() {
            // Returns true at once when started as launcher. Otherwise it lists HOME activities
            // that resolve by default and uses the first entry's priority as the bar; this app
            // qualifies if any of its entries reaches that priority. With priorities [0, 0] and
            // this app second, it still returns true.
            if (startedAsLauncher()) {
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                String myPackageName = context.getPackageName();
                // Check for max priority
                int mPriority = resolveInfoList.get(0).priority;
                for (ResolveInfo resolveInfo: resolveInfoList) {
                    if ((resolveInfo.priority >= mPriority) && myPackageName.equals(resolveInfo.activityInfo.packageName)) {
                        return true; // We've found
                    }
                }
            }
            return false;
        }

        @UsedByNative
        private AppInfo[] getApplicationsList() {
            // A null package name means all packages, which also enables the TV merge of the
            // launcher lists.
            return getApplicationsListForPackage(null);
        }

        @UsedByNative
        private AppInfo[] getApplicationsListForPackage(String packageName) {
            // Platform type 0 means no list at all, so null is returned, the same as for an empty
            // query.
            if ((packageManager == null) || (platformType == 0)) {
                return null;
            }

            List<ResolveInfo> pkgAppsList;
            // Type 1 queries leanback launchers on a television and plain launchers elsewhere;
            // type 2 always queries leanback launchers only.
            if (platformType == 1) {
                // Check for Launcher activities
                pkgAppsList = queryLauncherActivities(
                                  isTelevision
                                  ? Intent.CATEGORY_LEANBACK_LAUNCHER
                                  : Intent.CATEGORY_LAUNCHER, packageName);
                if (isTelevision && (pkgAppsList == null || pkgAppsList.isEmpty())) {
                    // For TV if there are no LEANBACK_LAUNCHERs, check LAUNCHERs instead
                    pkgAppsList = queryLauncherActivities(Intent.CATEGORY_LAUNCHER, packageName);
                } else if (isTelevision && pkgAppsList != null && !pkgAppsList.isEmpty() && packageName == null) {
                    // For TV combine LEANBACK_LAUNCHER and LAUNCHER apps together
                    Set<String> packageNames = new HashSet<>();
                    // Packages already found by the leanback query are recorded, so a
                    // plain-launcher activity is added only when its package had no leanback
                    // entry. Leanback {A} and launcher {A, B} give A's leanback entry plus B.
                    for (ResolveInfo resolveInfo: pkgAppsList) {
                        packageNames.add(resolveInfo.activityInfo.packageName);
                    }
                    // This query uses no package filter, which matches this branch, where
                    // packageName is null.
                    List<ResolveInfo> launchedPkgAppsList = queryLauncherActivities(Intent.CATEGORY_LAUNCHER, null);
                    if (launchedPkgAppsList != null) {
                        for (ResolveInfo resolveInfo: launchedPkgAppsList) {
                            if (!packageNames.contains(resolveInfo.activityInfo.packageName)) {
                                pkgAppsList.add(resolveInfo);
                            }
                        }
                    }
                }
            } else {
                pkgAppsList = queryLauncherActivities(Intent.CATEGORY_LEANBACK_LAUNCHER, packageName);
            }

            if ((pkgAppsList != null) && !pkgAppsList.isEmpty()) {
                Log.i(TAG, "Load " + pkgAppsList.size() + " packages...");
                // The array has one slot per resolved activity. Slots for null entries or for this
                // app's own component stay null, so native code must skip nulls, and the length is
                // not the number of apps.
                AppInfo[] appsList = new AppInfo[pkgAppsList.size()];
                for (int j = 0; j < pkgAppsList.size(); j++) {
                    ResolveInfo resolveInfo = pkgAppsList.get(j);
                    if (resolveInfo == null) {
                        continue;
                    }
                    // Skip own activity
                    if (!resolveInfo.activityInfo.packageName.equals(selfComponent.getPackageName()) ||
                            !resolveInfo.activityInfo.name.equals(selfComponent.getClassName())) {
                        // Only the exact own component is skipped; other activities of this
                        // package are still listed.
                        appsList[j] = buildAppInfo(resolveInfo);
                    }
                }
                return appsList;
            } else {
                Log.w(TAG, "Can't obtain applications list");
            }
            return null;
        }

        @UsedByNative
        private String getVersion() {
            // The versionName of this package. It stays empty if the lookup fails and is null when
            // the manifest declares no version name.
            String pkgName = getPackageName();
            String version = "";
            try {
                PackageInfo packageInfo =
                        packageManager.getPackageInfo(pkgName, 0);
                if (packageInfo != null) {
                    version = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Can't get app info.", e);
            }
            return version;
        }

        @UsedByNative
        private String getPackageName() {
            return context.getPackageName();
        }

        @UsedByNative
        private boolean startedAsLauncher() {
            return launchedAsLauncher;
        }

        @UsedByNative
        private boolean uninstallPackage(String packageName) {
            // Falls back to the constructor's Context when there is no activity. ACTION_DELETE
            // opens the system uninstall prompt, so true only means the prompt was started. A null
            // name returns false.
            Context act = starboardBridge.getActivity();
            if (act == null) {
                act = this.context;
            }
            boolean result = true;
            if (packageName != null) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:" + packageName));
                    act.startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                    Log.e(TAG, "Start Activity error: ", ex);
                    result = false;
                }
            } else {
                result = false;
            }
            return result;
        }

        @UsedByNative
        private boolean isMyLauncherDefault() {
            // Asks the package manager for preferred HOME activities across all packages, since
            // the package argument is null. Returns true if any of them belongs to this package.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);

            List<IntentFilter> filters = new ArrayList<>();
            filters.add(filter);

            String myPackage = this.context.getPackageName();
            List<ComponentName> activities = new ArrayList<>();

            packageManager.getPreferredActivities(filters, activities, null);

            for (ComponentName activity : activities) {
                if (myPackage.equals(activity.getPackageName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Explicit MAIN intent to the given class; launchPackage adds the flags and the launcher
         * category before starting it.
         */
        private Intent buildLaunchIntent(String packageName, String className) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(packageName, className);
            return intent;
        }
    }

    /**
     * Holder that buildAppInfo fills and native code reads through the getters. The icon and
     * banner are PNG bytes or null.
     */
    @UsedByNative
    private static class AppInfo {
        private final String packageName;
        private final String className;
        private String label;
        private byte[] icon;
        private byte[] banner;
        private boolean removable;

        public AppInfo(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }

        /**
         * @param app application info to compare
         * @return true in case when package name and class name equal to the argument's ones
         */
        public boolean isSameApp(AppInfo app) {
            // The argument's names must be non-null, while this object's own names may be null
            // without throwing, because equals is called on the argument's fields.
            return app != null && app.packageName != null && app.className != null
                    && app.packageName.equals(packageName) && app.className.equals(className);
        }

        public byte[] getBanner() {
            return banner;
        }

        public String getClassName() {
            return className;
        }

        public byte[] getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isRemovable() {
            return removable;
        }

        public void setBanner(byte[] banner) {
            this.banner = banner;
        }

        public void setIcon(byte[] icon) {
            this.icon = icon;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }
    }

    /**
     * Each method sends one explicit service intent to the sync service component. startService
     * only queues the request, so every call returns at once, and results come back as broadcasts
     * handled by PackageSyncReceiver.
     */
    @UsedByNative
    private static class UpdateManager {
        private final Context context;

        private UpdateManager(Context context) {
            this.context = context;
        }

        @UsedByNative
        private void checkForPackageUpdates() {
            // This is the only request sent without EXTRA_PACKAGE.
            Intent intent = new Intent("tv.caldalin.packagesync.CHECK_FOR_UPDATES");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            context.startService(intent);
        }

        @UsedByNative
        private void downloadPackageUpdate() {
            Intent intent = new Intent("tv.caldalin.packagesync.DOWNLOAD_PACKAGE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", context.getPackageName());
            context.startService(intent);
        }

        @UsedByNative
        private void installPackageUpdate() {
            Intent intent = new Intent("tv.caldalin.packagesync.INSTALL_PACKAGE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", context.getPackageName());
            context.startService(intent);
        }

        @UsedByNative
        private void setPackageUpdateManualHandling(boolean enable) {
            Intent intent = new Intent("tv.caldalin.packagesync.SET_MANUAL_HANDLE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            // The on/off flag travels in EXTRA_ENABLE, alongside this app's package name.
            intent.putExtra("tv.caldalin.packagesync.EXTRA_ENABLE", enable);
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", context.getPackageName());
            context.startService(intent);
        }

        @UsedByNative
        private void acceptRemovingPackage() {
            Intent intent = new Intent("tv.caldalin.packagesync.REMOVE_PACKAGE");
            intent.setComponent(new ComponentName("tv.caldalin.packagesync", "tv.caldalin.packagesync.SyncService"));
            intent.putExtra("tv.caldalin.packagesync.EXTRA_PACKAGE", context.getPackageName());
            context.startService(intent);
        }
    }

    /**
     * Keeps an unread count for TV notifications by remembering, per notification key, whether it
     * has been seen; opening the panel marks everything as read. It is available only when
     * ACCESS_NOTIFICATIONS is granted and a panel activity exists. Otherwise every public method
     * returns a default.
     */
    @UsedByNative
    private static class CobaltNotificationsManager {
        public static final String COLUMN_SBN_KEY = "sbn_key";
        private static final Uri notificationsUri = Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications");
        private static final Uri countUri = Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications/count");
        private static final Uri recommendationsUri = Uri.parse("content://com.google.android.tvrecommendations.NotificationContentProvider/notifications");
        private final Context context;
        private final boolean available;
        /**
         * Maps each notification key to read (true) or unread (false); only keys still present in
         * the provider are kept.
         */
        private final Map<String, Boolean> readStates;
        private long nativeContext;
        private int unreadCount;

        public CobaltNotificationsManager(Context context) {
            this.context = context;
            this.readStates = new HashMap<>();
            // Existing notifications are counted and then marked read, so only notifications that
            // arrive after construction count as unread. If registering the observers fails,
            // availability is turned off even though the counts were already taken.
            boolean available = hasNotificationsPanel(context);
            if (available) {
                updateUnreadCount();
                markAllAsRead();
                try {
                    // new Handler() binds to the constructing thread's Looper, so change callbacks
                    // run on that thread and construction must happen on a thread that has a
                    // Looper.
                    ContentObserver observer = new ContentObserver(new Handler()) {
                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            super.onChange(selfChange, uri);
                            Log.v(TAG, "notifications changed! selfChange=" + selfChange + " uri=" + uri);
                            // The recount holds the instance lock, as markAllAsRead does, so the
                            // two never interleave over readStates. The native call is made
                            // outside the lock.
                            synchronized (CobaltNotificationsManager.this) {
                                updateUnreadCount();
                            }

                            nativeOnNotificationsChanged(nativeContext);
                        }
                    };
                    // The observer watches both providers and their descendant URIs, but the
                    // recount queries only the notifications provider.
                    context.getContentResolver().registerContentObserver(notificationsUri, true, observer);
                    context.getContentResolver().registerContentObserver(recommendationsUri, true, observer);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to register notifications content observer", e);
                    available = false;
                }
            }
            this.available = available;
        }

        private static boolean hasNotificationsPanel(Context context) {
            // From API 23 the ACCESS_NOTIFICATIONS runtime check must pass, and then an activity
            // must answer the panel action under MATCH_DEFAULT_ONLY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission("android.permission.ACCESS_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            Intent intent = new Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL");
            return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
        }

        @UsedByNative
        public boolean isAvailable() {
            return available;
        }

        @UsedByNative
        public void showPanel() {
            if (!available) {
                return;
            }
            // Opening the panel counts as reading everything, so unread drops to 0 before the
            // activity starts. NEW_TASK is needed because a non-activity Context cannot start an
            // activity without it.
            markAllAsRead();
            Intent intent = new Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @UsedByNative
        public int getTotalNum() {
            if (!available) {
                return 0;
            }
            try {
                // Reads the count column of the first row from the count URI. No row, a null
                // cursor or any exception gives 0.
                try (Cursor cursor = context.getContentResolver().query(countUri, null, null, null, null);) {
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getInt(cursor.getColumnIndex("count"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "No permissions to get notifications", e);
            }
            return 0;
        }

        @UsedByNative
        public int getUnreadNum() {
            // Returns the count from the last recount or markAllAsRead; nothing is refreshed here.
            return available ? unreadCount : 0;
        }

        @UsedByNative
        public void markAllAsRead() {
            // Keys stay in the map with value true, so they are not counted again until they leave
            // the provider. Native code is told of the change afterwards.
            synchronized (this) {
                for (Map.Entry<String, Boolean> entry : readStates.entrySet()) {
                    entry.setValue(true);
                }
                unreadCount = 0;
            }

            nativeOnNotificationsChanged(nativeContext);
        }

        @UsedByNative
        public void setNativeContext(long nativeContext) {
            this.nativeContext = nativeContext;
        }

        /**
         * Keys no longer present are dropped, new keys are added as unread, and the unread entries
         * are counted. With readStates {a:true, b:false} and the provider holding {b, c}, the map
         * becomes {b:false, c:false} and the count is 2. If the query fails, currentKeys is empty,
         * every entry is dropped and the count is 0.
         */
        private void updateUnreadCount() {
            String[] projection = {COLUMN_SBN_KEY};

            Set<String> currentKeys = new HashSet<>();
            try {
                try (Cursor cursor = context.getContentResolver().query(notificationsUri, projection, null, null, null)) {
                    if (cursor != null) {
                        int sbnKeyIndex = cursor.getColumnIndex(projection[0]);
                        while (cursor.moveToNext()) {
                            String sbnKey = cursor.getString(sbnKeyIndex);
                            currentKeys.add(sbnKey);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "No permissions to get notifications", e);
            }

            readStates.keySet().retainAll(currentKeys);

            for (String key : currentKeys) {
                if (!readStates.containsKey(key)) {
                    readStates.put(key, false);
                }
            }

            int unreadCount = 0;
            for (Map.Entry<String, Boolean> entry : readStates.entrySet()) {
                if (!entry.getValue()) {
                    unreadCount++;
                }
            }

            this.unreadCount = unreadCount;
        }

        private native void nativeOnNotificationsChanged(long nativeContext);
    }

    /**
     * Inner wrapper over NetworkUtil; networks are registered when the AppManager is constructed.
     */
    @UsedByNative
    private class NetworkManager {
        private NetworkManager(Context context) {
            NetworkUtil.registerNetworks(context);
        }

        @UsedByNative
        private void setNativeContext(long nativeContext) {
            NetworkUtil.setNativeContext(nativeContext);
        }

        @UsedByNative
        private String getNetworkNames() {
            // Joins names with commas and no spaces, so [x, y] gives x,y and an empty list gives
            // an empty string.
            List<String> nws = NetworkUtil.getNetworkNames();
            String networks = "";
            for (String nw: nws) {
                if (!networks.isEmpty())
                    networks += ",";
                networks += nw;
            }
            return networks;
        }

        @UsedByNative
        private int getNetworkState(String nw) {
            return NetworkUtil.getNetworkState(nw);
        }
    }

    /**
     * Turns package add, change and remove broadcasts into native package-change events, using the
     * codes declared at the end of AppManager.
     */
    @UsedByNative
    private static class PackageChangesReceiver extends BroadcastReceiver {
        private final ComponentName component;
        /**
         * Static, so one pointer serves every receiver instance. It is 0 until setNativeContext
         * runs, and events before that carry 0.
         */
        private static long nativeContext = 0;

        private PackageChangesReceiver(ComponentName component) {
            // Creating a receiver clears the shared pointer, so setNativeContext must be called
            // after construction for events to carry a real pointer.
            PackageChangesReceiver.nativeContext = 0;
            this.component = component;
        }

        private static void setNativeContext(long nativeContext) {
            PackageChangesReceiver.nativeContext = nativeContext;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            // The package name is the scheme-specific part of the package: data URI.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (action != null && packageName != null && !packageName.isEmpty()) {
                int eventType;
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    // Under platform type 2, a newly added package without a leanback launcher
                    // activity is not reported, matching the leanback-only app list.
                    if (CobaltPackageManager.platformType == 2 &&
                        !CobaltPackageManager.hasLauncherActivity(context, packageName, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
                        return;
                    }
                    if (packageName.equals(component.getPackageName()))
                        return;  // Don't send events about this package
                    eventType = AppManager.PACKAGE_CHANGES_ADDED;
                } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    if (packageName.equals(component.getPackageName()))
                        return;  // Don't send events about this package
                    eventType = AppManager.PACKAGE_CHANGES_UPDATED;
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    // Removals are reported for every package, this app included, and without the
                    // launcher check.
                    eventType = AppManager.PACKAGE_CHANGES_REMOVED;
                } else {
                    return;
                }

                nativeOnPackageChangesReceived(nativeContext, eventType, packageName);
            } else {
                Log.e(TAG, "Received empty intent. Action " + ((action == null) ? "N/A" : action));
            }
        }
    }

    /*
     * Package change codes sent to native code
     */
    private static final int PACKAGE_CHANGES_ADDED = 0;
    /**
     * Added is 0 and removed is 2; PACKAGE_CHANGED broadcasts are reported as updated, 1, through
     * the eventType argument of nativeOnPackageChangesReceived.
     */
    private static final int PACKAGE_CHANGES_UPDATED = 1;
    private static final int PACKAGE_CHANGES_REMOVED = 2;

}
