/*
 * Robolectric tests that drive MainActivity through its lifecycle and watch the native side only
 * through the calls NativeEngine records: home starts, deep-link holding, global keys, app events,
 * locale restarts, exit and the platform settings service. A SecurityManager installed before each
 * test and removed after it catches process exits, and exitCode turns an expected exit into its
 * status.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.caldalin.framework.Harness.call;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import dev.cobalt.app.CobaltApplication;

import java.security.Permission;
import java.util.Collections;
import java.util.Locale;

import nativeengine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import platform.settings.api.PlatformSettingsService;
import tv.caldalin.smlexoplayer.Player;

/** The activity, the bridge and the lifecycle, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void homeStartHoldsBridgeInApplicationAndSecondInstanceRestartsHome() throws Exception {
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .setClassName("tv.caldalin.framework", MainActivity.class.getName());
    ActivityController<MainActivity> first = Harness.start(home);
    // The bridge the activity uses must be the very object the application holds.
    assertSame(((CobaltApplication) app).getStarboardBridge(), Harness.bridge(first));
    String atStart = NativeEngine.calls.toString();
    assertTrue(atStart, atStart.contains(
        "ResourceOverlayManager.nativeAddOverlay(\"portal\", \"1.0\", true, true, \"\")"));

    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, home);
    // A second instance built from the same home intent is expected to end the process with status
    // 0 after starting home again.
    int code = exitCode(second::create);
    Intent restart = shadowOf(app).getNextStartedActivity();
    assertEquals(0, code);
    assertTrue(restart.toString(), restart.hasCategory(Intent.CATEGORY_HOME));
    // The unset-up instance ends; the first one keeps its receiver.
    second.destroy();
    // This broadcast, sent after that destroy, must still reach native as event 10, showing the
    // first instance's receiver survived.
    app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    Harness.idle();
    assertTrue(NativeEngine.calls.toString().contains("AppManager.nativeOnAppEvent(0, 10)"));
  }

  @Test
  public void deepLinkBeforeStartIsHeldUntilStartThenLaterOnesGoAtOnce() {
    NativeEngine.reset();
    // Created but not started, so the deep link delivered now must be held back.
    ActivityController<MainActivity> c =
        Robolectric.buildActivity(MainActivity.class, Harness.launcherIntent()).create();
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("portal://early")));
    Harness.idle();
    String beforeStart = NativeEngine.calls.toString();
    c.start().postCreate(null).resume();
    Harness.idle();
    // A home intent carrying data is expected not to pass on as a deep link, while the ALL_APPS
    // one is.
    c.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("portal://home"))
        .addCategory(Intent.CATEGORY_HOME));
    c.newIntent(new Intent(Intent.ACTION_ALL_APPS, Uri.parse("portal://apps")));
    // Captured before pause, stop and destroy can add further calls.
    String deepLinks = NativeEngine.calls("StarboardBridge.nativeHandleDeepLink").toString();
    String events = NativeEngine.calls("AppManager.nativeOnAppEvent").toString();
    c.pause().stop().destroy();

    assertFalse(beforeStart, beforeStart.contains("DeepLink"));
    assertEquals("[StarboardBridge.nativeHandleDeepLink(\"portal://early\"), "
        + "StarboardBridge.nativeHandleDeepLink(\"portal://apps\")]", deepLinks);
    // Exactly two app events are expected over this span, both with context 0, unlike the test
    // that sets the native context to 42.
    assertEquals("[AppManager.nativeOnAppEvent(0, 3), AppManager.nativeOnAppEvent(0, 4)]", events);
    Intent allApps = new Intent(Intent.ACTION_ALL_APPS).setPackage(app.getPackageName());
    // The package manager must also resolve ALL_APPS for this package to MainActivity.
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(allApps, 0).activityInfo.name);
  }

  @Test
  public void globalKeyReachesNativeOnKeyUpOrLaunchesAppWithKeyUrlWhenStopped() {
    ActivityController<MainActivity> c = Harness.start(Harness.launcherIntent());
    // While in front, this down/up pair yields the only expected native key call; after stop, the
    // up press launches the app instead.
    app.sendBroadcast(globalKey(KeyEvent.ACTION_DOWN));
    app.sendBroadcast(globalKey(KeyEvent.ACTION_UP));
    Harness.idle();
    c.pause().stop(); // another app in front

    app.sendBroadcast(globalKey(KeyEvent.ACTION_UP));
    Harness.idle();
    String keys = NativeEngine.calls("AppManager.nativeOnGlobalKeyEvent").toString();
    Intent launch = shadowOf(app).getNextStartedActivity();
    // Delivering the launch intent back to the activity is what produces the expected global_key
    // deep link.
    c.newIntent(launch).restart().resume();
    Harness.idle();
    String deepLinks = NativeEngine.calls("StarboardBridge.nativeHandleDeepLink").toString();
    c.pause().stop().destroy();

    assertEquals("[AppManager.nativeOnGlobalKeyEvent(0, 458)]", keys);
    assertTrue(launch.toString(), launch.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    assertEquals(
        "[StarboardBridge.nativeHandleDeepLink(\"platform://portal/global_key?keycode=458\")]",
        deepLinks);
  }

  @Test
  public void stopTrimAndTimezoneReachNativeAsEvents() {
    ActivityController<MainActivity> c = Harness.start(Harness.launcherIntent());
    // Sets native context 42 by reflection so every later event carries it.
    call(Harness.bridge(c).getAppManager(), "setSmlApplicationNativeContext", 42L);
    for (int level : new int[] {ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_MODERATE,
        ComponentCallbacks2.TRIM_MEMORY_COMPLETE, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN}) {
      c.get().onTrimMemory(level);
    }
    app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "UTC"));
    Harness.idle();
    c.pause().stop();
    String events = NativeEngine.calls("AppManager.nativeOnAppEvent").toString();
    c.destroy();
    // Expected: event 2 for each trim level except UI_HIDDEN, event 10 for the timezone, then 0
    // and 1 after pause and stop.
    assertEquals("[AppManager.nativeOnAppEvent(42, 2), AppManager.nativeOnAppEvent(42, 2), "
        + "AppManager.nativeOnAppEvent(42, 2), AppManager.nativeOnAppEvent(42, 2), "
        + "AppManager.nativeOnAppEvent(42, 10), AppManager.nativeOnAppEvent(42, 0), "
        + "AppManager.nativeOnAppEvent(42, 1)]", events);
  }

  @Test
  public void localeChangeWhileShadowedRestartsOnReturnUnlessChangedBack() throws Exception {
    // The default locale is JVM-wide state, so the finally block restores it whatever the outcome.
    Locale initial = Locale.getDefault();
    try {
      ActivityController<MainActivity> c = Harness.start(Harness.launcherIntent());
      // A fake app task with MainActivity on top, which the restart decision is expected to
      // consult.
      ActivityManager.AppTask task = ShadowAppTask.newInstance();
      ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
      info.topActivity = new ComponentName(app, MainActivity.class);
      shadowOf(task).setTaskInfo(info);
      shadowOf(app.getSystemService(ActivityManager.class))
          .setAppTasks(Collections.singletonList(task)); // MainActivity on top

      changeLocale(Locale.GERMANY); // fully in front: nothing
      c.pause();
      c.resume();
      c.pause();
      changeLocale(Locale.FRANCE);
      changeLocale(initial); // changed back: cancelled
      c.resume();
      // No restart follows a change that was undone while paused.
      assertNull(shadowOf(app).getNextStartedActivity());

      c.pause();
      changeLocale(Locale.FRANCE);
      // A change still in effect on resume is expected to exit with status 0 and relaunch
      // MainActivity with the launcher category.
      int code = exitCode(c::resume);
      Intent restart = shadowOf(app).getNextStartedActivity();
      assertEquals(0, code);
      assertEquals(new ComponentName(app, MainActivity.class), restart.getComponent());
      assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
    } finally {
      Locale.setDefault(initial);
    }
  }

  @Test
  public void engineExitReleasesPlayerFinishesActivityAndEndsProcess() throws Exception {
    ActivityController<MainActivity> c = Harness.start(Harness.launcherIntent());
    ExtendedStarboardBridge bridge = Harness.bridge(c);
    // An engine exit with status 3 must reach Runtime.exit with that same status.
    int code = exitCode(() -> call(bridge.getAppManager(), "exit", 3));
    // Read by reflection and joined for up to 2 s to confirm the player thread ended.
    Thread playerThread = ReflectionHelpers.getField(bridge.getPlayerProxy(), "playerThread");
    playerThread.join(2000);
    assertEquals(3, code);
    assertTrue(c.get().isFinishing());
    assertFalse(playerThread.isAlive());
  }

  @Test
  public void requestStopStopsEngineAndFinishesActivity() {
    ActivityController<MainActivity> c = Harness.start(Harness.launcherIntent());
    // requestStop(0) must lead to exactly one nativeStopApp(0) and a finishing activity, both read
    // before teardown.
    call(c.get().getStarboardBridge(), "requestStop", 0);
    String stops = NativeEngine.calls("StarboardBridge.nativeStopApp").toString();
    boolean finishing = c.get().isFinishing();
    c.pause().stop().destroy();
    assertEquals("[StarboardBridge.nativeStopApp(0)]", stops);
    assertTrue(finishing);
  }

  @Test
  public void platformServiceOnCaldalinGivesSerialAndAudioModeUntilDisconnected() {
    PlatformSettingsService service = Robolectric.setupService(PlatformSettingsService.class);
    service.setSerialNumber("SN12AB");
    service.setAudioOutputMode("PCM");
    ComponentName cn = new ComponentName("tv.caldalin.smlframework",
        "tv.caldalin.smlframework.PlatformSettingsService");
    // With this manufacturer set and the bind target registered, the app is expected to bind to
    // the fake service.
    ShadowBuild.setManufacturer("Caldalin");
    shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(null));
    ActivityController<MainActivity> c = Harness.start(Harness.launcherIntent());
    ExtendedStarboardBridge bridge = Harness.bridge(c);
    String media = "sml://play?src=http://127.0.0.1/v.ts";

    String serial = (String) call(bridge.getAppManager(), "getSerial");
    boolean digital = digitalAudio(bridge, media);
    // Simulates losing the service; the same queries are then repeated to see the fallback.
    shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(cn);
    String serialAfter = (String) call(bridge.getAppManager(), "getSerial");
    boolean digitalAfter = digitalAudio(bridge, media);
    c.pause().stop().destroy();

    // The serial comes back lowercased and PCM output turns digital audio off; after the
    // disconnect the serial differs and digital audio is on again.
    assertEquals("sn12ab", serial);
    assertFalse(digital);
    assertNotEquals("sn12ab", serialAfter);
    assertTrue(digitalAfter);
  }

  private static boolean digitalAudio(ExtendedStarboardBridge bridge, String media) {
    // Builds a media request through the player proxy by reflection and reads its digital audio
    // flag.
    return ((Player.MediaRequest) call(bridge.getPlayerProxy(), "createMediaRequest", media))
        .digitalAudioEnabled;
  }

  private static Intent globalKey(int action) {
    return new Intent(Intent.ACTION_GLOBAL_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_GUIDE));
  }

  private void changeLocale(Locale locale) {
    // The default is set before the broadcast and the idle, so receivers see the new locale and
    // finish their work before the next step.
    Locale.setDefault(locale);
    app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    Harness.idle();
  }

  /** Catches Runtime.exit; not instrumented, so its checks don't call back into Robolectric. */
  @DoNotInstrument
  private static final class ExitGuard extends SecurityManager {
    Integer status;

    @Override
    public void checkPermission(Permission permission) {}

    @Override
    public void checkExit(int status) {
      this.status = status;
      // Throwing stops Runtime.exit; the status stays for exitCode to return.
      throw new SecurityException("exit " + status);
    }
  }

  // Runtime.exit would end the test JVM: every test runs with it caught (needs the surefire
  // argLine -Djava.security.manager=allow); an exit no test expects fails the test.
  private final ExitGuard guard = new ExitGuard();

  @Before
  @SuppressWarnings("removal")
  public void catchExit() {
    System.setSecurityManager(guard);
  }

  @After
  @SuppressWarnings("removal")
  public void releaseExit() {
    System.setSecurityManager(null);
    // After the process "ended" its activity is not destroyed: let its static instance go.
    ReflectionHelpers.setStaticField(MainActivity.class, "sActivity", null);
  }

  /** Runs the action, which must end the process; the exit code. */
  private int exitCode(Runnable action) {
    // Cleared first so a status left by an earlier exit cannot satisfy this call.
    guard.status = null;
    try {
      action.run();
    } catch (RuntimeException | Error e) {
      // Without a recorded exit the exception is a real failure and is rethrown; with one, it is
      // the guard's SecurityException or something wrapping it.
      if (guard.status == null) {
        throw e;
      }
    }
    // Fails when the action returned normally without trying to exit.
    assertTrue("no exit", guard.status != null);
    return guard.status;
  }
}
