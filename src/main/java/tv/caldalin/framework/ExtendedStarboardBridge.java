/*
 * Extends the Starboard bridge with device-specific managers, builds them once in the constructor
 * and hands them to native code through getters. Activity lifecycle callbacks drive them. Start
 * turns on the player monitor and locale tracking, stop turns them off, and pause disconnects the
 * TR-069 manager. LocaleReceiver marks a system locale change as pending if it happens while the
 * activity is active and shadowed. When the activity comes back to the foreground, a pending
 * change restarts the app through AppManager. The bridge also maps Android key codes to Starboard
 * key values and clamps the video surface bounds that native code requests.
 */
package tv.caldalin.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.view.KeyEvent;
import android.view.SurfaceView;

import dev.cobalt.account.UserAuthorizer;
import dev.cobalt.coat.CobaltActivity;
import dev.cobalt.coat.CobaltLifecycle;
import dev.cobalt.coat.StarboardBridge;
import dev.cobalt.feedback.FeedbackService;
import dev.cobalt.util.LogBridge;
import dev.cobalt.util.UsedByNative;
import dev.cobalt.util.ValueHolder;

import java.util.List;
import java.util.Locale;

import tv.caldalin.framework.tr069.Tr069Manager;

/**
 * Extension of StarboardBridge that exposes additional managers to native code.
 */
public class ExtendedStarboardBridge extends StarboardBridge {

  private final PlayerProxy playerProxy;

  private final Tr069Manager tr069Manager;

  private final AppManager appManager;

  private final CobaltStb cobaltStb;

  private final ResourceOverlayManager overlayManager;

  private final LocaleReceiver localeReceiver;

  private final TvManager tvManager;

  public ExtendedStarboardBridge(Context context, Context appContext,
                                 ValueHolder<Activity> activityHolder, UserAuthorizer userAuthorizer,
                                 FeedbackService feedbackService, String[] args,
                                 String startupUrl, ResourceOverlayManager overlayManager, boolean startedAsLauncher) {
    // The parent bridge and most managers get the application context. The component name,
    // Tr069Manager and TvManager use the context that was passed in, so the component names that
    // context's own class.
    super(appContext, activityHolder, userAuthorizer, feedbackService, args, startupUrl);

    ComponentName componentName = new ComponentName(context, context.getClass());

    appManager = new AppManager(appContext, this, startedAsLauncher, componentName);
    playerProxy = new PlayerProxy(appContext, this);
    cobaltStb = new CobaltStb(appContext);
    this.overlayManager = overlayManager;
    localeReceiver = new LocaleReceiver(appContext);
    tr069Manager = new Tr069Manager(context);
    tvManager = new TvManager(context);
  }

  /**
   * The DVR, TV and TV input keys take consecutive values 0x3F00, 0x3F01 and 0x3F02.
   */
  public static final int SB_KEY_DVR = 0x3F00;

  public static final int SB_KEY_TV = 0x3F00 + 0x0001;
  public static final int SB_KEY_TV_INPUT = 0x3F00 + 0x0002;

  public static final int SB_KEY_UNKNOWN = 0;
  public static final int SB_KEY_F1 = 0x0070;
  public static final int SB_KEY_F2 = 0x0071;
  public static final int SB_KEY_F3 = 0x0072;
  public static final int SB_KEY_F4 = 0x0073;
  public static final int SB_KEY_F5 = 0x0074;
  public static final int SB_KEY_F6 = 0x0075;
  public static final int SB_KEY_F7 = 0x0076;
  public static final int SB_KEY_F8 = 0x0077;
  public static final int SB_KEY_F9 = 0x0078;
  public static final int SB_KEY_F10 = 0x0079;
  public static final int SB_KEY_F11 = 0x007A;
  public static final int SB_KEY_F12 = 0x007B;

  public static final int SB_KEY_BROWSER_SEARCH = 0x00AA;
  public static final int SB_KEY_INFO = 0x01C9;
  public static final int SB_KEY_GUIDE = 0x01CA;

  /**
   * Returns true if any of the app's tasks has the context's own class as its top activity, and
   * false when the task list is null or nothing matches. onActivityForegrounded calls it only on
   * Android M and later.
   */
  private static boolean isTopActivity(Context context) {
    ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.AppTask> tasks =
            activityManager.getAppTasks();
    if (tasks != null) {
      ComponentName cn = new ComponentName(context, context.getClass());
      for (ActivityManager.AppTask task: tasks) {
        ComponentName taskComponentName = task.getTaskInfo().topActivity;
        if (cn.equals(taskComponentName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Key codes not listed here map to SB_KEY_UNKNOWN (0). For example, KEYCODE_F1 maps to 0x0070.
   */
  public static int mapAndroidKeyToSbKey(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_GUIDE: return SB_KEY_GUIDE;
      case KeyEvent.KEYCODE_INFO: return SB_KEY_INFO;

      case KeyEvent.KEYCODE_F1: return SB_KEY_F1;
      case KeyEvent.KEYCODE_F2: return SB_KEY_F2;
      case KeyEvent.KEYCODE_F3: return SB_KEY_F3;
      case KeyEvent.KEYCODE_F4: return SB_KEY_F4;
      case KeyEvent.KEYCODE_F5: return SB_KEY_F5;
      case KeyEvent.KEYCODE_F6: return SB_KEY_F6;
      case KeyEvent.KEYCODE_F7: return SB_KEY_F7;
      case KeyEvent.KEYCODE_F8: return SB_KEY_F8;
      case KeyEvent.KEYCODE_F9: return SB_KEY_F9;
      case KeyEvent.KEYCODE_F10: return SB_KEY_F10;
      case KeyEvent.KEYCODE_F11: return SB_KEY_F11;
      case KeyEvent.KEYCODE_F12: return SB_KEY_F12;

      case KeyEvent.KEYCODE_SEARCH: return SB_KEY_BROWSER_SEARCH;

      case KeyEvent.KEYCODE_DVR: return SB_KEY_DVR;
      case KeyEvent.KEYCODE_TV: return SB_KEY_TV;
      case KeyEvent.KEYCODE_TV_INPUT: return SB_KEY_TV_INPUT;

      default: return SB_KEY_UNKNOWN;
    }
  }

  @Override
  @UsedByNative
  protected void beforeStartOrResume() {
    super.beforeStartOrResume();

    // The pending deep link is flushed only after the parent has run, and only when the held
    // activity is a MainActivity.
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).flushPendingDeepLink();
    }
  }

  @Override
  protected void onActivityPaused(Activity activity) {
    // The TR-069 manager is disconnected before the parent handles the pause.
    tr069Manager.disconnect();
    super.onActivityPaused(activity);
  }

  @Override
  protected void onActivityStarted(Activity activity, CobaltLifecycle cobaltLifecycle) {
    super.onActivityStarted(activity, cobaltLifecycle);
    playerProxy.enableMonitor();
    localeReceiver.setActive(true);
  }

  @Override
  protected void onActivityStopped(Activity activity) {
    super.onActivityStopped(activity);
    playerProxy.disableMonitor();
    localeReceiver.setActive(false);
  }

  /**
   * Marks the receiver as shadowed so that a locale change arriving now is held as pending instead
   * of ignored.
   */
  protected void onActivityShadowed(Activity activity) {
    localeReceiver.setShadowed(true);
  }

  protected void onActivityForegrounded(Activity activity) {
    localeReceiver.setShadowed(false);
    // A pending locale change restarts the app, which happens only once the activity is no longer
    // shadowed. Below Android M the top-activity check is skipped and the pending flag alone
    // decides.
    if (localeReceiver.isChangePending() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isTopActivity(activity))) {
      LogBridge.warn("starboard", "apply pending system locale change!");
      appManager.restartMe();
    }
  }

  @Override
  @UsedByNative
  public void setVideoSurfaceBounds(int x, int y, int width, int height) {
    // The x, y, width and height values become a Rect whose right edge is x+width and bottom edge
    // is y+height. For example, (100, 50, 1280, 720) becomes Rect(100, 50, 1380, 770).
    playerProxy.setVideoBounds(new Rect(x, y, x + width, y + height));
    Rect subtitleBounds = playerProxy.computeVideoDisplayRect();
    Rect clampedBounds = playerProxy.clampRectToParent(subtitleBounds, Build.DEVICE);
    // When clamping yields a rect, it sets the subtitle bounds and replaces the values passed to
    // the parent. A null result keeps the caller's original bounds.
    if (clampedBounds != null) {
      playerProxy.setSubtitleBounds(clampedBounds);
      x = clampedBounds.left;
      y = clampedBounds.top;
      width = clampedBounds.width();
      height = clampedBounds.height();
    }
    super.setVideoSurfaceBounds(x, y, width, height);
  }

  @UsedByNative
  public AppManager getAppManager() {
    return appManager;
  }

  @UsedByNative
  public PlayerProxy getPlayerProxy() {
    return playerProxy;
  }

  @UsedByNative
  public Tr069Manager getTr069Manager() {
    return tr069Manager;
  }

  @UsedByNative
  public ResourceOverlayManager getOverlayManager() {
    return overlayManager;
  }

  @UsedByNative
  public CobaltStb getCobaltStb() {
    return cobaltStb;
  }

  @UsedByNative
  public TvManager getTvManager() {
    return tvManager;
  }

  public Activity getActivity() {
    // Returns null while the holder has no activity.
    return getActivityHolder().getValue();
  }

  public SurfaceView getSurfaceView() {
    Activity activity = getActivityHolder().getValue();
    // Any activity that is not a CobaltActivity, including none at all, gives a null surface.
    if (activity instanceof CobaltActivity) {
      CobaltActivity cobaltActivity = (CobaltActivity) activity;
      return cobaltActivity.getSurfaceView();
    } else {
      return null;
    }
  }

  /**
   * Registers itself for locale-changed broadcasts as soon as it is built and records the default
   * locale's language tag at that moment. Later broadcasts are compared against that tag.
   */
  private static final class LocaleReceiver extends BroadcastReceiver {
    private boolean active;
    private boolean changePending;
    private boolean shadowed;

    private final String initialLocale = Locale.getDefault().toLanguageTag();

    public LocaleReceiver(Context context) {
      context.registerReceiver(this, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public boolean isChangePending() {
      return changePending;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

    public void setShadowed(boolean shadowed) {
      this.shadowed = shadowed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored unless setActive(true) has been called, which happens between
      // activity start and stop.
      if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()) && active) {
        // A return to the initial locale clears any pending change. For example, with an initial
        // locale of en-US, a switch to de-DE while shadowed marks the change pending, and a switch
        // back to en-US clears it. A change while fully in the foreground is only logged.
        if (initialLocale != null && initialLocale.equals(Locale.getDefault().toLanguageTag())) {
          if (changePending) {
            changePending = false;
            LogBridge.info("starboard", "System locale change canceled out");
          }
        } else if (shadowed) {
          LogBridge.warn("starboard", "System locale changed while shadowed, handling is pending now");
          changePending = true;
        } else {
          LogBridge.info("starboard", "System locale changed while completely foreground, do nothing");
        }
      }
    }
  }
}
