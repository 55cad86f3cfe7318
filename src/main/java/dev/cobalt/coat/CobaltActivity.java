/*
 * Hosts the engine's UI: onCreate puts a full-screen video surface in a FrameLayout and either
 * creates the process-wide bridge through the subclass or hands the launch URL to the existing
 * bridge as a deep link. Each later lifecycle callback reports to that bridge.
 */
package dev.cobalt.coat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dev.cobalt.app.CobaltApplication;

/**
 * The activity that hosts the engine. The first one in the process creates the bridge, which the
 * application keeps; every one drives the bridge through its lifecycle.
 */
public abstract class CobaltActivity extends Activity {
  /**
   * Created in every onCreate, so each activity instance has its own surface, which the bridge
   * looks up through the activity it currently holds.
   */
  private SurfaceView videoSurfaceView;
  /**
   * CREATED after onCreate, STOPPED after onStop; onStart passes it so the bridge can tell a first
   * start from a return.
   */
  private CobaltLifecycle startedFrom;

  /** Creates the bridge for the engine, started with args and the start URL (or null). */
  protected abstract StarboardBridge createStarboardBridge(String[] args, String startUrl);

  /** The URL an intent carries (its data), or null. */
  protected String getUrlFromIntent(Intent intent) {
    return intent.getDataString();
  }

  public StarboardBridge getStarboardBridge() {
    return ((CobaltApplication) getApplication()).getStarboardBridge();
  }

  /** The surface the video is shown on; StarboardBridge.setVideoSurfaceBounds places it. */
  public SurfaceView getSurfaceView() {
    return videoSurfaceView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    videoSurfaceView = new SurfaceView(this);
    FrameLayout content = new FrameLayout(this);
    // It fills the parent at first; StarboardBridge.setVideoSurfaceBounds later swaps in
    // FrameLayout params with margins, which matches this FrameLayout parent.
    content.addView(videoSurfaceView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(content);

    CobaltApplication app = (CobaltApplication) getApplication();
    String url = getUrlFromIntent(getIntent());
    if (app.getStarboardBridge() == null) {
      // Only the first activity in the process gets here, and its args are always empty.
      app.setStarboardBridge(createStarboardBridge(new String[0], url));
    } else if (url != null && !url.isEmpty()) {
      // The engine already runs in this process: the new activity's URL goes to it as a deep link.
      app.getStarboardBridge().handleDeepLink(url);
    }
    startedFrom = CobaltLifecycle.CREATED;
  }

  @Override
  protected void onStart() {
    super.onStart();
    StarboardBridge bridge = getStarboardBridge();
    bridge.onActivityStarted(this, startedFrom);
    // onResume calls this too, so a start followed by a resume runs it twice.
    bridge.beforeStartOrResume();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getStarboardBridge().beforeStartOrResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    getStarboardBridge().onActivityPaused(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    getStarboardBridge().onActivityStopped(this);
    startedFrom = CobaltLifecycle.STOPPED;
  }
}
