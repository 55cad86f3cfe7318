/*
 * Hosts the app on top of CobaltActivity, with at most one working instance per process. It builds
 * an extended bridge, then sends lifecycle, memory-trim, timezone and home or all-apps intent
 * events to that bridge's AppManager as integer event codes. Deep-link URLs from new intents wait
 * in pendingDeepLink until flushPendingDeepLink marks the app ready; after that they go straight
 * to the bridge. On a matching manufacturer it binds a settings service and hands the
 * PlatformService to the AppManager and PlayerProxy. A static reference tracks the instance that
 * owns setup, and onCreate and onDestroy do their work only for that instance.
 */
package tv.caldalin.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import platform.settings.api.PlatformService;

import dev.cobalt.account.UserAuthorizerImpl;
import dev.cobalt.app.CobaltApplication;
import dev.cobalt.coat.CobaltActivity;
import dev.cobalt.coat.StarboardBridge;
import dev.cobalt.feedback.NoopFeedbackService;
import dev.cobalt.util.ValueHolder;

public class MainActivity extends CobaltActivity {
  private static final String TAG = "MainActivity";

  /**
   * Process-wide slot for the first instance that got through onCreate. A later instance finds it
   * non-null and restarts instead. onDestroy clears it only when the owner itself is destroyed.
   */
  private static MainActivity sActivity = null;
  /**
   * Holds at most one URL: each postponed deep link replaces the previous one, so only the latest
   * survives until flushPendingDeepLink.
   */
  private String pendingDeepLink;
  /**
   * Set to true by flushPendingDeepLink and not reset anywhere in this class; until then
   * onNewIntent queues links instead of delivering them.
   */
  private boolean deepLinkReady;
  private Handler handler;
  private ServiceConnection serviceConnection;
  private BroadcastReceiver timezoneReceiver;
  private PlatformService platformService;
  /**
   * Latest orientation, read in onCreate and refreshed in onConfigurationChanged; getOrientation
   * returns it.
   */
  private int orientation;

  /**
   * Drops the event without error when the bridge or its AppManager is absent, so callers need not
   * check either.
   */
  private void notifyAppEvent(int event) {
    ExtendedStarboardBridge bridge = getExtendedBridge();
    AppManager appManager = bridge != null ? bridge.getAppManager() : null;
    if (appManager != null) {
      appManager.onAppEvent(event);
    }
  }

  private void releaseMemory() {
    notifyAppEvent(2);
  }

  /**
   * The Android key code is first mapped to the bridge's own key numbering, so the URL carries the
   * mapped value, not the Android code.
   */
  private String buildGlobalKeyUrl(KeyEvent key) {
    return "platform://portal/global_key?keycode=" + ExtendedStarboardBridge.mapAndroidKeyToSbKey(key.getKeyCode());
  }

  /**
   * Reads a string from this activity's manifest meta-data. Returns null when there is no
   * meta-data, when the key is missing, or when the component is not found.
   */
  private String getBuiltinResourcesString() {
    try {
      ComponentName component = getIntent().getComponent();
      ActivityInfo act = getPackageManager()
          .getActivityInfo(component, PackageManager.GET_META_DATA);
      if (act.metaData != null) {
        return act.metaData.getString("cobalt.BUILTIN_RESOURCES_STRING");
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    return null;
  }

  private ExtendedStarboardBridge getExtendedBridge() {
    return (ExtendedStarboardBridge) getStarboardBridge();
  }

  /**
   * Matches only a bare home intent: ACTION_MAIN with CATEGORY_HOME as its single category and no
   * data or type. An intent carrying both CATEGORY_HOME and CATEGORY_DEFAULT has two categories
   * and returns false. getCategories is non-null here because hasCategory has already passed.
   */
  private static boolean isHomeIntent(Intent intent) {
    return intent != null
        && Intent.ACTION_MAIN.equals(intent.getAction())
        && intent.hasCategory(Intent.CATEGORY_HOME)
        && intent.getCategories().size() == 1
        && intent.getData() == null
        && intent.getType() == null;
  }

  private void bindPlatformService() {
    // Binds only when the manufacturer string matches after lowercasing. Elsewhere
    // serviceConnection stays null, and onDestroy uses that to skip unbinding.
    if ("caldalin".equals(Build.MANUFACTURER.toLowerCase())) {
      serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          Log.v(TAG, "connected platform service");
          platformService = PlatformService.Stub.asInterface(service);
          ExtendedStarboardBridge bridge = getExtendedBridge();
          if (bridge != null) {
            AppManager appManager = bridge.getAppManager();
            if (appManager != null) {
              appManager.setPlatformService(platformService);
            }
            PlayerProxy playerProxy = bridge.getPlayerProxy();
            if (playerProxy != null) {
              playerProxy.setDigitalAudioOutput(platformService);
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          Log.e(TAG, "disconnected from platform service");
          // The field is cleared first, then passed to the same consumers as on connect.
          // AppManager and PlayerProxy thus receive null instead of keeping the lost binder.
          platformService = null;
          ExtendedStarboardBridge bridge = getExtendedBridge();
          if (bridge != null) {
            AppManager appManager = bridge.getAppManager();
            if (appManager != null) {
              appManager.setPlatformService(platformService);
            }
            PlayerProxy playerProxy = bridge.getPlayerProxy();
            if (playerProxy != null) {
              playerProxy.setDigitalAudioOutput(platformService);
            }
          }
        }
      };

      Intent intent = new Intent();

      intent.setComponent(new ComponentName(
          "tv.caldalin.smlframework",
          "tv.caldalin.smlframework.PlatformSettingsService"
      ));
      // BIND_AUTO_CREATE starts the service if it is not running. The connection object is kept so
      // onDestroy can unbind it.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
  }

  /**
   * Marks deep links as deliverable from now on and delivers any queued link. The field is cleared
   * before posting, so a second call does not send the link again. Delivery runs later through the
   * handler, not inside this call.
   */
  public void flushPendingDeepLink() {
    deepLinkReady = true;
    if (pendingDeepLink != null) {
      Log.i(TAG, "handle pending deeplink " + pendingDeepLink);
      final String deepLink = pendingDeepLink;
      pendingDeepLink = null;
      handler.post(() -> {
        getExtendedBridge().handleDeepLink(deepLink);
      });
    }
  }

  @Override
  protected StarboardBridge createStarboardBridge(String[] args, String startUrl) {
    // The same holder goes to both the authorizer and the bridge, so both see whatever activity it
    // comes to hold.
    ValueHolder<Activity> activityHolder = new ValueHolder<>();
    // An exit raised by the authorizer asks the bridge to stop with code 0.
    Runnable onExit = () -> getStarboardBridge().requestStop(0);
    UserAuthorizerImpl userAuthorizerImpl = new UserAuthorizerImpl(this.getApplicationContext(), activityHolder, onExit);

    NoopFeedbackService feedbackService = new NoopFeedbackService();

    ResourceOverlayManager resourceOverlayManager = new ResourceOverlayManager(this);
    ExtendedStarboardBridge bridge = new ExtendedStarboardBridge(this, this.getApplicationContext(), activityHolder,
        userAuthorizerImpl, feedbackService, args, startUrl, resourceOverlayManager, isHomeIntent(getIntent()));
    // Overlays are refreshed only after the bridge is built. The manifest string may be null when
    // there is no meta-data entry.
    resourceOverlayManager.refreshOverlays(getBuiltinResourcesString());
    return bridge;
  }

  @Override
  protected String getUrlFromIntent(Intent intent) {
    // A non-empty URL from the base class wins. Only when it is empty is a key-event extra turned
    // into a global-key URL.
    String url = super.getUrlFromIntent(intent);
    if (!TextUtils.isEmpty(url)) {
      return url;
    }
    url = null;
    if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
      KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (key != null) {
        url = buildGlobalKeyUrl(key);
      }
    }
    return url; // could be null
  }

  @Override
  public void onConfigurationChanged(Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);
    orientation = newConfiguration.orientation;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Loads the native library before super.onCreate, so it is in place before any base-class
    // setup runs.
    CobaltApplication app = (CobaltApplication) getApplication();
    app.loadNativeLibrary();

    super.onCreate(savedInstanceState);

    orientation = getResources().getConfiguration().orientation;

    ExtendedStarboardBridge bridge = getExtendedBridge();
    // A second instance in the same process only asks the AppManager to restart, then returns. It
    // sets up no handler, service binding or receiver, and the guard in onDestroy mirrors this.
    if (sActivity != null) {
      Log.w(TAG, "System tried to start another activity instance in the same process. Restart");
      AppManager appManager = bridge != null ? bridge.getAppManager() : null;
      if (appManager != null) {
        appManager.restartMe();
      }

      return;
    }

    sActivity = this;
    handler = new Handler();
    bindPlatformService();
    if (bridge != null) {
      ResourceOverlayManager resourceOverlayManager = bridge.getOverlayManager();
      if (resourceOverlayManager != null) {
        resourceOverlayManager.onClose();
      }

      AppManager appManager = bridge.getAppManager();
      if (appManager != null) {
        appManager.init(this);
      }
    }

    // Registered only by the instance that owns sActivity and unregistered in that instance's
    // onDestroy.
    timezoneReceiver = new TimezoneReceiver();
    registerReceiver(timezoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
  }

  @Override
  protected void onDestroy() {
    // A second instance set nothing up, and what is shared stays with the first.
    if (sActivity != this) {
      super.onDestroy();
      return;
    }
    unregisterReceiver(timezoneReceiver);
    // Drops a deep link posted by flushPendingDeepLink that has not run yet.
    handler.removeCallbacksAndMessages(null);
    if (serviceConnection != null) {
      unbindService(serviceConnection);
      serviceConnection = null;
    }
    ExtendedStarboardBridge bridge = getExtendedBridge();
    if (bridge != null) {
      PlayerProxy playerProxy = bridge.getPlayerProxy();
      if (playerProxy != null) {
        playerProxy.releasePlayer();
      }
      AppManager appManager = bridge.getAppManager();
      if (appManager != null) {
        appManager.release(this);
      }
    }
    sActivity = null;
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    // Home-category intents only raise event 3 and never reach URL handling. ACTION_ALL_APPS
    // raises event 4 and still falls through to the URL check.
    if (intent.hasCategory(Intent.CATEGORY_HOME)) {
      notifyAppEvent(3);
      return;
    }
    if (Intent.ACTION_ALL_APPS.equals(intent.getAction())) {
      notifyAppEvent(4);
    }

    String url = getUrlFromIntent(intent);
    if (!TextUtils.isEmpty(url)) {
      // When ready, the URL goes straight to the bridge and any queued link is discarded;
      // otherwise the URL replaces the queued one.
      if (deepLinkReady) {
        pendingDeepLink = null;
        getExtendedBridge().handleDeepLink(url);
      } else {
        Log.i(TAG, "Postpone handling deep link " + url);
        pendingDeepLink = url;
      }
    }
  }

  @Override
  protected void onPause() {
    // The event is sent before the base pause and the bridge hears of shadowing after it; onResume
    // calls the bridge before its base call.
    notifyAppEvent(0);
    super.onPause();
    getExtendedBridge().onActivityShadowed(this);
  }

  @Override
  protected void onResume() {
    getExtendedBridge().onActivityForegrounded(this);
    super.onResume();
  }

  @Override
  protected void onStop() {
    notifyAppEvent(1);
    super.onStop();
  }

  @Override
  public void onTrimMemory(int level) {
    Log.i(TAG, "system requested to trim memory: " + level);
    // Only these four levels release memory. Other levels, such as TRIM_MEMORY_UI_HIDDEN or
    // TRIM_MEMORY_BACKGROUND, are logged and ignored.
    if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE
        || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
      releaseMemory();
    }
  }

  public int getOrientation() {
    return orientation;
  }

  /**
   * Inner class so it can call notifyAppEvent. It logs the new zone from the time-zone extra and
   * sends event 10.
   */
  private class TimezoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(TAG, "Timezone changed to '" + intent.getStringExtra("time-zone") + "'");
      notifyAppEvent(10);
    }
  }
}
