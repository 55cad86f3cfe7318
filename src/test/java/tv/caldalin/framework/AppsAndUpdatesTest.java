/*
 * Robolectric tests that drive AppManager and the objects it hands out (the package manager,
 * update manager and notifications manager) by method name through Harness.call, then check what
 * reached the platform or the native side. Each test first arranges shadow packages, resolvable
 * intents, permissions or provider rows, then calls session.start() once so the managers exist.
 * Effects are read back from activities or services the application started and from the calls
 * NativeEngine recorded. Harness.idle() runs after broadcasts and provider changes so queued
 * receivers and observers have fired before anything is asserted.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.caldalin.framework.Harness.call;

import android.Manifest;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;

import com.android.tv.notifications.NotificationContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import nativeengine.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Launching, installed apps, self-update, TV notifications. */
@RunWith(RobolectricTestRunner.class)
public class AppsAndUpdatesTest {
  /**
   * The app's own package. Self-update intents and package-change reports are compared against it.
   */
  private static final String SELF = "tv.caldalin.framework";
  /**
   * Prefix shared by every action and extra name of the package sync service, so assertions strip
   * it to compare bare action names.
   */
  private static final String SYNC = "tv.caldalin.packagesync.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shadow of the application's package manager: installed activities, intent filters and
   * resolvable intents all go in here, before the session starts.
   */
  private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
  @Rule public final Harness.Session session = new Harness.Session();

  /**
   * Starts the session and returns its AppManager; each test calls this at most once, after its
   * shadow setup.
   */
  private AppManager start() {
    return session.start().getAppManager();
  }

  /** Installs an app whose activity is listed under the launcher categories given. */
  private void install(String pkg, String label, boolean system, String... categories) {
    // The activity class is always the package name plus ".Main", so launch calls name
    // com.tv.player.Main.
    ComponentName component = new ComponentName(pkg, pkg + ".Main");
    ActivityInfo activity = packages.addActivityIfNotPresent(component);
    activity.nonLocalizedLabel = label;
    // Both an icon and a banner are set so the listing can report either; describe reduces each to
    // whether PNG bytes came back.
    activity.icon = android.R.drawable.sym_def_app_icon;
    activity.banner = android.R.drawable.star_big_on;
    // A system app is reported as not removable, as in "Settings false" below.
    if (system) {
      packages.getInternalMutablePackageInfo(pkg).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    }
    // One MAIN filter per category, so an app given both launcher categories is listed under
    // platform types 1 and 2 alike.
    for (String category : categories) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(category);
      packages.addIntentFilterForActivity(component, filter);
    }
  }

  /**
   * Registers a fixed handler, com.handler, for exactly this intent so resolution succeeds; an
   * intent not registered this way resolves to nothing.
   */
  private void resolvable(Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.handler";
    info.activityInfo.name = "com.handler.Main";
    packages.addResolveInfoForIntent(intent, info);
  }

  /**
   * Renders each recorded native call's argument array, giving text such as "[[9, 0,
   * com.tv.lean]]".
   */
  private static String args(String nativeName) {
    return NativeEngine.calls(nativeName).stream().map(c -> Arrays.toString(c.args)).collect(Collectors.toList())
        .toString();
  }

  /**
   * Pops the next started activity, so each call consumes one; it is null once the queue is empty.
   */
  private Intent started() {
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void launchesStartWhatResolvesAndOtherwiseAnswerFalse() {
    install("com.tv.player", "Player", false, Intent.CATEGORY_LAUNCHER);
    // The store page is made resolvable so the web fallback for a package that is not installed
    // can actually start.
    resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gone")));
    resolvable(new Intent(Intent.ACTION_ASSIST));
    resolvable(new Intent("tv.test.OPEN"));
    AppManager am = start();
    // With activity checking on, starting an intent that resolves to nothing throws, which is what
    // lets the launch methods answer false.
    shadowOf(app).checkActivities(true);
    // Drains anything started while the session came up, so the next started() sees only launches
    // made by this test.
    while (started() != null) {
    }

    assertEquals(true, call(am, "launchApp", "com.tv.player", "com.tv.player.Main"));
    Intent byClass = started();
    assertEquals("com.tv.player.Main", byClass.getComponent().getClassName());
    // A launch by class carries the launcher category and FLAG_ACTIVITY_NEW_TASK.
    assertTrue(byClass.hasCategory(Intent.CATEGORY_LAUNCHER)
        && (byClass.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals(true, call(am, "launchApp", "com.tv.player", null));
    assertEquals("com.tv.player.Main", started().getComponent().getClassName());
    // An installed package with a class that does not exist answers false.
    assertEquals(false, call(am, "launchApp", "com.tv.player", "com.tv.player.Gone"));
    // Not installed: the store page, through the web when no market app resolves.
    assertEquals(false, call(am, "launchApp", "com.gone", null));
    assertEquals("https://play.google.com/store/apps/details?id=com.gone", started().getDataString());
    // No app-info handler was registered, so this answers false.
    assertEquals(false, call(am, "launchAppInfo", "com.tv.player"));
    assertEquals(true, call(am, "launchGlobalSearch", true));
    // Passing true is expected to put search_type 2 into the started search intent.
    assertEquals(2, started().getIntExtra("search_type", 0));

    StringBuilder got = new StringBuilder();
    // Each action is tried both as a string and as an Intent; the registered action gives
    // true/true, the unregistered one false/false.
    for (Object form : new Object[] {"tv.test.OPEN", "tv.test.NONE", new Intent("tv.test.OPEN"), new Intent("tv.test.NONE")}) {
      got.append(call(am, "launchIntent", form)).append('/').append(call(am, "checkIntent", form)).append(' ');
    }
    assertEquals("true/true false/false true/true false/false ", got.toString());
  }

  /** label, removable, icon?, banner? of each listed app; null entries are skipped. */
  private static List<String> describe(Object[] apps) {
    List<String> rows = new ArrayList<>();
    for (Object app : apps) {
      if (app != null) {
        // Icon and banner are read reflectively as byte arrays; a null array counts as absent.
        byte[] icon = ReflectionHelpers.getField(app, "icon");
        byte[] banner = ReflectionHelpers.getField(app, "banner");
        rows.add(ReflectionHelpers.getField(app, "label") + " " + ReflectionHelpers.getField(app, "removable")
            + (icon != null && png(icon) ? " icon" : "") + (banner != null && png(banner) ? " banner" : ""));
      }
    }
    // Natural-order sorting makes the assertions independent of the order in which apps are
    // listed.
    rows.sort(null);
    return rows;
  }

  private static boolean png(byte[] data) {
    // Only length and the three signature letters at indexes 1 to 3 are checked, not the whole
    // 8-byte header.
    return data.length > 8 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
  }

  @Test
  public void appsAreListedPerPlatformTypeAndPackageChangesReachNative() {
    install("com.tv.player", "Player", false, Intent.CATEGORY_LAUNCHER);
    install("com.tv.settings", "Settings", true, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER);
    install("com.tv.lean", "Lean", false, Intent.CATEGORY_LEANBACK_LAUNCHER);
    // getVersion is expected to return exactly this version name of the own package.
    packages.getInternalMutablePackageInfo(SELF).versionName = "1.6.6";
    AppManager am = start();
    Object pm = call(am, "getCobaltPackageManager");

    call(pm, "setPlatformType", 0, false);
    // Platform type 0 yields null rather than an empty array.
    assertNull(call(pm, "getApplicationsList"));
    call(pm, "setPlatformType", 1, false);
    // Type 1 lists apps with a launcher-category activity, icons only; Lean has only a leanback
    // activity and is left out, and Settings is a system app, so not removable.
    assertEquals(List.of("Player true icon", "Settings false icon"), describe((Object[]) call(pm, "getApplicationsList")));
    call(pm, "setPlatformType", 1, true);
    // The second argument true adds the banner; the per-package query returns just that package's
    // entry.
    assertEquals(List.of("Player true icon banner"),
        describe((Object[]) call(pm, "getApplicationsListForPackage", "com.tv.player")));
    call(pm, "setPlatformType", 2, false);
    // Type 2 lists leanback-category apps with banners, so Player drops out and Lean appears.
    assertEquals(List.of("Lean true banner", "Settings false banner"),
        describe((Object[]) call(pm, "getApplicationsList")));

    assertEquals(true, call(pm, "canBeLauncher"));
    assertEquals(false, call(pm, "isMyLauncherDefault"));
    IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    // A preferred HOME activity pointing at MainActivity is what turns isMyLauncherDefault to
    // true.
    app.getPackageManager().addPreferredActivity(home, 0, null, new ComponentName(SELF, MainActivity.class.getName()));
    assertEquals(true, call(pm, "isMyLauncherDefault"));
    assertEquals("1.6.6", call(pm, "getVersion"));
    // Uninstalling starts an ACTION_DELETE activity with a package: URI rather than removing the
    // package directly.
    assertEquals(true, call(pm, "uninstallPackage", "com.tv.player"));
    Intent delete = started();
    assertEquals(Intent.ACTION_DELETE + " package:com.tv.player", delete.getAction() + " " + delete.getDataString());

    // This native context, 9, becomes the first argument of every package-change report.
    call(am, "setSmlApplicationNativeContext", 9L);
    // Platform type 2: an added app without a leanback activity is not one of the listed apps.
    for (String change : List.of("ADDED com.tv.player", "ADDED com.tv.lean", "ADDED " + SELF, "CHANGED " + SELF,
        "CHANGED com.tv.player", "REMOVED com.tv.gone", "REMOVED " + SELF, "FULLY_REMOVED com.tv.lean")) {
      String[] parts = change.split(" ");
      // Each broadcast uses the system action PACKAGE_ plus the verb, with a package: data URI
      // naming the package.
      app.sendBroadcast(new Intent("android.intent.action.PACKAGE_" + parts[0], Uri.parse("package:" + parts[1])));
    }
    Harness.idle();
    // Expected codes: 0 for the added leanback app, 1 for the changed player, 2 for both removals.
    // The player's add, the own package's add and change, and the full removal of Lean produce no
    // report.
    assertEquals("[[9, 0, com.tv.lean], [9, 1, com.tv.player], [9, 2, com.tv.gone], [9, 2, " + SELF + "]]",
        args("AppManager.nativeOnPackageChangesReceived"));
  }

  @Test
  public void onATvTypeOneListsLeanbackAppsAndTheOtherLauncherApps() {
    install("com.tv.player", "Player", false, Intent.CATEGORY_LAUNCHER);
    install("com.tv.settings", "Settings", true, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER);
    shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    Object pm = call(start(), "getCobaltPackageManager");
    call(pm, "setPlatformType", 1, false);

    assertEquals(List.of("Player true icon", "Settings false icon"), describe((Object[]) call(pm, "getApplicationsList")));
    // For one package without a leanback activity, its launcher activity.
    assertEquals(List.of("Player true icon"),
        describe((Object[]) call(pm, "getApplicationsListForPackage", "com.tv.player")));
  }

  @Test
  public void updateCallsStartThePackageSyncServiceAndItsBroadcastsReachNative() {
    AppManager am = start();
    Object updates = call(am, "getUpdateManager");
    call(updates, "checkForPackageUpdates");
    call(updates, "downloadPackageUpdate");
    call(updates, "installPackageUpdate");
    call(updates, "setPackageUpdateManualHandling", true);
    call(updates, "acceptRemovingPackage");
    List<String> sent = new ArrayList<>();
    // Drains every started service; each must target the sync service component.
    for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
      assertEquals(SYNC + "SyncService", i.getComponent().getClassName());
      // Each row is the bare action plus the package extra, plus the enable flag only when that
      // extra is present.
      sent.add(i.getAction().replace(SYNC, "") + " " + i.getStringExtra(SYNC + "EXTRA_PACKAGE")
          + (i.hasExtra(SYNC + "EXTRA_ENABLE") ? " " + i.getBooleanExtra(SYNC + "EXTRA_ENABLE", false) : ""));
    }
    // The update check carries no package, so its extra reads null; every other request names the
    // own package, and only manual handling carries the flag.
    assertEquals(List.of("CHECK_FOR_UPDATES null", "DOWNLOAD_PACKAGE " + SELF, "INSTALL_PACKAGE " + SELF,
        "SET_MANUAL_HANDLE " + SELF + " true", "REMOVE_PACKAGE " + SELF), sent);

    // Native context 5 leads every self-update report.
    call(am, "setSmlAndroidUpdateNativeContext", 5L);
    // Only a sender that may install packages, as the sync service does, is heard.
    app.sendBroadcast(new Intent(SYNC + "PACKAGE_DOWNLOADED").putExtra(SYNC + "EXTRA_PACKAGE", SELF));
    // Idling before the grant delivers this first broadcast while INSTALL_PACKAGES is still
    // missing, so it yields no report.
    Harness.idle();
    shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
    // Progress 10, 60 and 110 is expected to be reported as 50 out of 100, that is, current and
    // maximum measured from the minimum.
    app.sendBroadcast(new Intent(SYNC + "PACKAGE_PROCESSING").putExtra(SYNC + "EXTRA_PACKAGE", SELF)
        .putExtra(SYNC + "EXTRA_RESULT", 3).putExtra(SYNC + "EXTRA_PROGRESS_MIN", 10L)
        .putExtra(SYNC + "EXTRA_PROGRESS_CUR", 60L).putExtra(SYNC + "EXTRA_PROGRESS_MAX", 110L));
    app.sendBroadcast(new Intent(SYNC + "PACKAGE_TO_INSTALL").putExtra(SYNC + "EXTRA_PACKAGE", SELF)
        .putExtra(SYNC + "EXTRA_VERSION_CODE", 42L));
    // An update offered for another package is not reported.
    app.sendBroadcast(new Intent(SYNC + "PACKAGE_TO_INSTALL").putExtra(SYNC + "EXTRA_PACKAGE", "com.other")
        .putExtra(SYNC + "EXTRA_VERSION_CODE", 43L));
    app.sendBroadcast(new Intent(SYNC + "PACKAGE_TO_INSTALL").putExtra(SYNC + "EXTRA_PACKAGE", SELF)
        .putExtra(SYNC + "EXTRA_AUTO_HANDLING_FORCED", true));
    app.sendBroadcast(new Intent(SYNC + "PACKAGE_DOWNLOADED").putExtra(SYNC + "EXTRA_PACKAGE", SELF));
    app.sendBroadcast(new Intent(SYNC + "PACKAGE_TO_REMOVE").putExtra(SYNC + "EXTRA_PACKAGE", SELF));
    Harness.idle();
    // Four reports with codes 0 to 3 in order; the version code 42 appears only in the second one.
    assertEquals("[[5, 0, 3, 50, 100, -1], [5, 1, -2, -1, -1, 42], [5, 2, -2, -1, -1, -1], [5, 3, -2, -1, -1, -1]]",
        args("AppManager.nativeOnPackageSyncSelfUpdate"));
  }

  private static final Uri NOTIFICATIONS =
      Uri.parse("content://" + NotificationContentProvider.AUTHORITY + "/notifications");

  /**
   * Inserts a notification row that carries only its sbn_key.
   */
  private static void post(ContentResolver resolver, String key) {
    ContentValues row = new ContentValues();
    row.put("sbn_key", key);
    resolver.insert(NOTIFICATIONS, row);
  }

  @Test
  public void countsComeFromTheProviderAndUnreadFollowsTheKeys() {
    // The provider is registered before start so the notifications manager finds it under its
    // authority.
    Robolectric.setupContentProvider(NotificationContentProvider.class, NotificationContentProvider.AUTHORITY);
    shadowOf(app).grantPermissions("android.permission.ACCESS_NOTIFICATIONS");
    resolvable(new Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL"));
    ContentResolver resolver = app.getContentResolver();
    // This row exists before the manager starts.
    post(resolver, "old");
    AppManager am = start();
    Object notifications = call(am, "getCobaltNotificationsManager");
    call(notifications, "setNativeContext", 31L);
    // Clears the recorded native calls so that only changes after the context was set are counted.
    NativeEngine.reset();

    post(resolver, "k1");
    post(resolver, "k2");
    Harness.idle();
    // Expected: a total of 3 but only 2 unread, since just the keys posted after start count as
    // unread.
    int[] counts = {(int) call(notifications, "getTotalNum"), (int) call(notifications, "getUnreadNum")};
    assertEquals(true, call(notifications, "isAvailable"));
    // The first change report carries the native context 31.
    assertTrue(args("CobaltNotificationsManager.nativeOnNotificationsChanged").startsWith("[[31]"));
    call(notifications, "showPanel");
    Intent panel = started();
    // Opening the panel is expected to bring the unread count to 0.
    int afterPanel = (int) call(notifications, "getUnreadNum");
    post(resolver, "k3");
    // Deleting row 1 leaves 3 of the 4 inserted rows; k3 is then the only unread key.
    resolver.delete(Uri.withAppendedPath(NOTIFICATIONS, "1"), null, null);
    Harness.idle();

    assertArrayEquals(new int[] {3, 2, 0, 3, 1},
        new int[] {counts[0], counts[1], afterPanel, (int) call(notifications, "getTotalNum"),
            (int) call(notifications, "getUnreadNum")});
    assertEquals("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL", panel.getAction());
  }

  @Test
  public void withoutThePermissionNotificationsAreUnavailable() {
    // No ACCESS_NOTIFICATIONS grant here, unlike the test before.
    Robolectric.setupContentProvider(NotificationContentProvider.class, NotificationContentProvider.AUTHORITY);
    resolvable(new Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL"));
    post(app.getContentResolver(), "k1");
    Object notifications = call(start(), "getCobaltNotificationsManager");
    post(app.getContentResolver(), "k2");
    Harness.idle();
    call(notifications, "showPanel");

    // Without the permission the manager is unavailable, both counts stay 0, and showPanel starts
    // nothing.
    assertEquals(Arrays.asList(false, 0, 0, null), Arrays.asList(call(notifications, "isAvailable"),
        call(notifications, "getTotalNum"), call(notifications, "getUnreadNum"), started()));
  }
}
