/*
 * Builds MainActivity with the launcher intent through create, start and resume, then idles and
 * prints the start deep link the bridge reports. It then closes the activity and prints how many
 * native calls were recorded.
 */
package tv.caldalin.framework;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host, not a test: it starts the app under Robolectric as the launcher would, with the URL of
 * -Durl as its deep link, lets it run, prints its log (every native call included), then shuts it
 * down. Named so that surefire runs it only when asked:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Durl=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    ShadowLog.stream = System.out;
    NativeEngine.echo = false;
    Intent launch = Harness.launcherIntent();
    String url = System.getProperty("url");
    // TextUtils.isEmpty covers both an absent property (null) and -Durl= with no value; either
    // launches without intent data.
    if (!TextUtils.isEmpty(url)) {
      launch.setData(Uri.parse(url));
    }
    System.out.println("== start " + launch);
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).create().start().resume();
    Harness.idle();
    String startUrl = controller.get().getStarboardBridge().getStartDeepLink();
    System.out.println("== running; the engine starts with " + (startUrl != null ? startUrl : "no URL"));
    System.out.println("== shutdown");
    // Idling after close lets work queued by the teardown run before the call count is printed.
    controller.close();
    Harness.idle();
    System.out.println("== stopped; native calls: " + NativeEngine.calls.size());
  }
}
