package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Method;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersBuiltinOverlaysAndPauseReachesNativeAsEvent0() throws Exception {
    NativeEngine.reset();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("tv.caldalin.framework", MainActivity.class.getName());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    String atStart = NativeEngine.calls.toString();
    // The engine hands AppManager its context as JNI does.
    AppManager appManager =
        ((ExtendedStarboardBridge) controller.get().getStarboardBridge()).getAppManager();
    Method setContext =
        AppManager.class.getDeclaredMethod("setSmlApplicationNativeContext", long.class);
    setContext.setAccessible(true);
    setContext.invoke(appManager, 42L);
    NativeEngine.reset();

    controller.pause();
    String atPause = NativeEngine.calls("AppManager.nativeOnAppEvent").toString();
    controller.stop().destroy();

    assertTrue(atStart, atStart.contains(
        "ResourceOverlayManager.nativeAddOverlay(\"portal\", \"1.0\", true, true, \"\")"));
    assertEquals("[AppManager.nativeOnAppEvent(42, 0)]", atPause);
  }
}
