/*
 * Connects the native engine with whichever activity is current: CobaltActivity reports starts,
 * pauses and stops, and native code reads the start URL and calls back to stop the app or place
 * the video surface. activityHolder is the shared state; onActivityStarted fills it and
 * onActivityStopped clears it, so requestStop and setVideoSurfaceBounds reach only an activity
 * between those two calls.
 */
package dev.cobalt.coat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import dev.cobalt.account.UserAuthorizer;
import dev.cobalt.feedback.FeedbackService;
import dev.cobalt.util.UsedByNative;
import dev.cobalt.util.ValueHolder;

/**
 * The Java side of the native engine: it gives the engine its start URL and passes the activity's
 * lifecycle, deep links and stop requests on.
 */
public class StarboardBridge {
  private static final String TAG = "starboard";

  private final ValueHolder<Activity> activityHolder;
  private final String startDeepLink;

  /** Of what the engine is started with, nothing on the Java side reads more than the URL. */
  public StarboardBridge(Context appContext, ValueHolder<Activity> activityHolder,
      UserAuthorizer userAuthorizer, FeedbackService feedbackService, String[] args,
      String startDeepLink) {
    this.activityHolder = activityHolder;
    this.startDeepLink = startDeepLink;
  }

  /**
   * Calling a native method before its library is loaded throws UnsatisfiedLinkError.
   */
  private native void nativeHandleDeepLink(String url);

  private native void nativeStopApp(int errorLevel);

  /** The live activity, held from its start until it stops. */
  public ValueHolder<Activity> getActivityHolder() {
    return activityHolder;
  }

  /** The URL the app was started with, or null. */
  @UsedByNative
  public String getStartDeepLink() {
    return startDeepLink;
  }

  /** Hands a URL that reached the running app to the engine. */
  public void handleDeepLink(String url) {
    Log.i(TAG, "deep link " + url);
    nativeHandleDeepLink(url);
  }

  /** Stops the app: the engine stops with the given error level and the activity finishes. */
  @UsedByNative
  public void requestStop(int errorLevel) {
    Log.i(TAG, "stop requested, error level " + errorLevel);
    // The engine is told before the activity finishes; with no activity held, only the engine
    // stops.
    nativeStopApp(errorLevel);
    Activity activity = activityHolder.getValue();
    if (activity != null) {
      activity.finish();
    }
  }

  /** Runs each time the activity starts or resumes, before the engine goes on. */
  @UsedByNative
  protected void beforeStartOrResume() {
    Log.v(TAG, "before start or resume");
  }

  protected void onActivityStarted(Activity activity, CobaltLifecycle cobaltLifecycle) {
    Log.i(TAG, "activity started from " + cobaltLifecycle);
    activityHolder.setValue(activity);
  }

  protected void onActivityPaused(Activity activity) {
    Log.i(TAG, "activity paused");
  }

  protected void onActivityStopped(Activity activity) {
    Log.i(TAG, "activity stopped");
    // Compared by identity: if a new activity has started before the old one stops, the old one's
    // stop leaves the new one held.
    if (activityHolder.getValue() == activity) {
      activityHolder.setValue(null);
    }
  }

  /**
   * Places the video surface of the live CobaltActivity at (x, y) with the given size, in pixels
   * of the activity's content, on the main thread.
   */
  @UsedByNative
  public void setVideoSurfaceBounds(int x, int y, int width, int height) {
    Activity activity = activityHolder.getValue();
    if (!(activity instanceof CobaltActivity)) {
      return;
    }
    // Taken now, so the posted change goes to this activity's surface even if another activity
    // starts first.
    SurfaceView surfaceView = ((CobaltActivity) activity).getSurfaceView();
    activity.runOnUiThread(() -> {
      // x and y become margins: (100, 50, 1280, 720) gives a 1280x720 surface whose top-left
      // corner is 100 px right and 50 px down.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
      params.leftMargin = x;
      params.topMargin = y;
      surfaceView.setLayoutParams(params);
    });
  }
}
