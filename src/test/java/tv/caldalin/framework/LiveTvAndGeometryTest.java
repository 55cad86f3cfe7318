package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static tv.caldalin.framework.PlayerHarness.awaitCall;

import android.content.Context;
import android.graphics.Rect;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.os.Binder;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.x2.z;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import nativeengine.NativeEngine;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveTvAndGeometryTest.KeepOnSurface.class)
public class LiveTvAndGeometryTest {
  /** Robolectric's surface holder, keeping what setKeepScreenOn was last given. */
  @Implements(SurfaceView.class)
  public static class KeepOnSurface extends ShadowSurfaceView {
    /**
     * Static and volatile: written by whichever thread calls setKeepScreenOn and read by the test;
     * null means no call since the test cleared it.
     */
    static volatile Boolean keepOn;
    /**
     * One holder per shadowed SurfaceView, so getHolder returns the same object every time.
     */
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
      @Override
      public void setKeepScreenOn(boolean on) {
        keepOn = on;
      }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
      return holder;
    }
  }

  @Rule public final PlayerHarness h = new PlayerHarness();

  /** The system's TV input service: each call as [name, args...]. */
  private final List<Object[]> tvCalls = new CopyOnWriteArrayList<>();

  @After
  public void dropTvService() {
    // Robolectric keeps added binder services in this static map; removing the entry keeps the
    // fake TV service out of later tests.
    ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
        .remove(Context.TV_INPUT_SERVICE);
  }

  private Object[] tvCall(String name) {
    // Scans every call and keeps the last one with that name, so after repeated calls the newest
    // arguments are read; null when there is none.
    Object[] found = null;
    for (Object[] c : tvCalls) {
      found = c[0].equals(name) ? c : found;
    }
    return found;
  }

  private static Rect surfaceRect(SurfaceView surface) {
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) surface.getLayoutParams();
    // Rebuilds the on-screen rectangle from the frame margins and size: margins to margins plus
    // width and height.
    return new Rect(p.leftMargin, p.topMargin, p.leftMargin + p.width, p.topMargin + p.height);
  }

  private static TvTrackInfo track(int type, String id, String language) {
    TvTrackInfo.Builder b = new TvTrackInfo.Builder(type, id).setLanguage(language);
    // Only type 1 gets encoding, 720x576 and pixel ratio 1.5; other types carry just id and
    // language.
    return type != 1 ? b.build() : b.setEncoding("video/avc").setVideoWidth(720)
        .setVideoHeight(576).setVideoPixelAspectRatio(1.5f).build();
  }

  @Test
  public void contentWithInputIsTunedThroughTvInputFrameworkAfterEnable() throws Exception {
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
        (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
            new Class<?>[] {ITvInputManager.class}, (p, m, args) -> {
              // Records [method name, args...]; a call without arguments gives a one-element
              // array.
              List<Object> call = new ArrayList<>(Arrays.asList(m.getName()));
              call.addAll(args == null ? List.of() : Arrays.asList(args));
              tvCalls.add(call.toArray());
              // Default answers by return type, an empty List, false, 0 or null, so the framework
              // code sees a service that offers nothing.
              return m.getReturnType() == List.class ? new ArrayList<>()
                  : m.getReturnType() == boolean.class ? false
                  : m.getReturnType() == int.class ? 0 : null;
            }));
    // Reset before the activity is built, so only this test's calls are recorded.
    NativeEngine.reset();
    // Created but not started: the controller is not enabled yet.
    ExtendedStarboardBridge bridge =
        h.use(Robolectric.buildActivity(MainActivity.class, Harness.launcherIntent()).create());
    // Loading before the activity starts must not reach the service: no createSession is recorded
    // yet.
    h.load(PlayerHarness.request("content://android.media.tv/channel/5", "input=tv.x/.Tuner"));
    Harness.idle();
    assertEquals(null, tvCall("createSession"));

    // Starting, resuming and showing the activity lets the pending load open a session.
    h.controller.start().resume().visible();
    Harness.idle();
    Object[] create = tvCall("createSession");
    // Recorded indices are the argument position plus one, as index 0 holds the name: 1 is the
    // client, 2 the input id, 5 the sequence number.
    assertEquals("tv.x/.Tuner", create[2]);
    ITvInputClient client = (ITvInputClient) create[1];
    int seq = (Integer) create[5];
    IBinder token = new Binder();
    // Answers as the service would, with the recorded sequence number that every later callback
    // also carries.
    client.onSessionCreated("tv.x/.Tuner", token, null, seq);
    Harness.idle();
    assertEquals("content://android.media.tv/channel/5", tvCall("tune")[2].toString());
    assertEquals(false, tvCall("setCaptionEnabled")[2]);
    SurfaceView surface = h.controller.get().getSurfaceView();
    ViewGroup parent = (ViewGroup) surface.getParent();
    // The TvView is the child added right after the surface in the surface's parent.
    TvView tvView = (TvView) parent.getChildAt(parent.indexOfChild(surface) + 1);

    client.onTracksChanged(List.of(track(0, "a1", "en"), track(0, "a2", "de"),
        track(1, "v1", "en"), track(2, "t1", "fr")), seq);
    // Two audio, one video and one text track; a1 is selected, so the selected audio index is 0
    // and no text track is selected.
    client.onTrackSelected(0, "a1", seq);
    client.onTrackSelected(1, "v1", seq);
    client.onVideoAvailable(seq);
    Harness.idle();
    assertEquals(2, h.call("getAudioTrackCount"));
    // Audio index 1 is a2, the second audio track in listing order.
    assertEquals("de", ((tv.caldalin.smlexoplayer.Player.TrackInfo) h.call("getAudioTrack", 1)).format.language);
    assertEquals(1, h.call("getTextTrackCount"));
    assertEquals(0, h.call("getSelectedAudioTrack"));
    assertEquals(-1, h.call("getSelectedTextTrack"));
    // 720 wide pixels of ratio 1.5 show 1080 wide.
    assertEquals("[PlayerProxy.nativeOnProxyVideoSizeChanged(7, 1080, 576, \"video/avc\")]",
        NativeEngine.calls("PlayerProxy.nativeOnProxyVideoSizeChanged").toString());
    assertEquals(3, NativeEngine.calls("PlayerProxy.nativeOnTracksChanged").size());
    // Exactly two state changes, 2 then 3, both with true.
    assertEquals("[PlayerProxy.nativeOnProxyStateChanged(7, 2, true), "
            + "PlayerProxy.nativeOnProxyStateChanged(7, 3, true)]",
        NativeEngine.calls("PlayerProxy.nativeOnProxyStateChanged").toString());
    // The TvView keeps the screen on while playing until setKeepScreenOnWhilePlaying(false) below.
    assertTrue(tvView.getKeepScreenOn());
    Harness.call(bridge, "setVideoSurfaceBounds", 10, 20, 300, 100);
    Harness.idle();
    // After new bounds the TvView takes the surface's layout params.
    assertEquals(surface.getLayoutParams(), tvView.getLayoutParams());

    assertEquals(true, h.call("setSelectedAudioTrack", 1));
    // Text track 1 is refused: there is one text track, at index 0.
    assertEquals(false, h.call("setSelectedTextTrack", 1));
    h.call("setSubtitlesEnabled", true);
    h.call("setKeepScreenOnWhilePlaying", false);
    Harness.idle();
    // Audio index 1 is sent as track id a2, with the session token and type 0.
    assertEquals(Arrays.asList("selectTrack", token, 0, "a2"),
        Arrays.asList(tvCall("selectTrack")).subList(0, 4));
    assertEquals(true, tvCall("setCaptionEnabled")[2]);
    assertFalse(tvView.getKeepScreenOn());

    // Reset so the stop is checked against its own calls only.
    NativeEngine.reset();
    h.call("stop");
    Harness.idle();
    assertEquals(token, tvCall("releaseSession")[1]);
    // Stopping releases the session, detaches the TvView from the layout and empties the track
    // lists.
    assertEquals(null, tvView.getParent());
    assertEquals("[PlayerProxy.nativeOnTracksChanged(9), "
        + "PlayerProxy.nativeOnProxyStateChanged(7, 1, false)]", NativeEngine.calls.toString());
    assertEquals(0, h.call("getAudioTrackCount"));
  }

  @Test
  public void playingVideoIsPlacedInTheBoundsOnSml5442twAndKeepsTheScreenOnByPolicy() throws Exception {
    // Set before anything starts, so the whole test runs as that device.
    ShadowBuild.setDevice("sml5442tw");
    HttpServer server = h.server();
    Harness.serve(server, "/a.ts", new byte[4096]);
    ExtendedStarboardBridge bridge = h.start();
    // Cleared after start, so only keep-screen-on calls from playback onward are seen.
    KeepOnSurface.keepOn = null;
    SurfaceView surface = h.controller.get().getSurfaceView();
    // Nothing playing: the surface takes the bounds as they are.
    Harness.call(bridge, "setVideoSurfaceBounds", 10, 20, 300, 100);
    // Bounds are x, y, width, height: (10, 20, 300, 100) gives Rect(10, 20, 310, 120).
    assertEquals(new Rect(10, 20, 310, 120), surfaceRect(surface));

    h.call("init", PlayerHarness.request(Harness.url(server, "/a.ts")));
    h.call("setPlayWhenReady", true);
    h.call("seek", 0L);
    PlayerHarness.awaitState(3, 0, 5000);
    h.call("getRepeatMode"); // the state change has been handled on the player thread
    assertEquals(true, KeepOnSurface.keepOn);
    // The engine reports 300x400 pixels of ratio 2: the picture is 3:2.
    Harness.call(h.engine(), "emit", (Consumer<r1.e>) l -> l.c(new z(300, 400, 0, 2f)), null);
    // Waits until the emitted size has been reported, so the bounds set next are fitted to the new
    // picture.
    awaitCall("PlayerProxy.nativeOnProxyVideoSizeChanged", 0, 5000, c -> true);

    Harness.call(bridge, "setVideoSurfaceBounds", 10, 20, 300, 100);
    // videoBounds keeps the requested box unchanged.
    assertEquals(new Rect(10, 20, 310, 120), getField(h.proxy, "videoBounds"));
    // A 3:2 picture in a 300x100 box is 150 wide at height 100, centred: left 10 + (300 - 150) / 2
    // = 85, right 235.
    assertEquals(new Rect(85, 20, 235, 120), surfaceRect(surface));
    assertEquals(new Rect(85, 20, 235, 120), getField(h.proxy, "subtitleBounds"));
    h.call("setVideoAspectRatioType", 2);
    // Type 2 keeps the full 300 width instead: 300 at 3:2 is 200 high, centred on the box's middle
    // y of 70, so top -30 and bottom 170.
    assertEquals(new Rect(10, -30, 310, 170), surfaceRect(surface));

    View parent = (View) surface.getParent();
    int w = parent.getWidth();
    int hh = parent.getHeight();
    // A box reaching past the parent's right edge by 290 and bottom edge by 195.
    Harness.call(bridge, "setVideoSurfaceBounds", w - 10, hh - 5, 300, 200);
    // On this device the 300x200 size is kept and the box is moved back until 20 px of it lie
    // inside the parent on each axis, here 10 left and 15 up; the far top-left case below does the
    // same from the other side.
    assertEquals(new Rect(w - 20, hh - 20, w + 280, hh + 180), getField(h.proxy, "subtitleBounds"));
    assertEquals(new Rect(w - 20, hh - 20, w + 280, hh + 180), surfaceRect(surface));
    // Far top-left keeps the size too; other devices keep the bounds.
    assertEquals(new Rect(-280, -180, 20, 20),
        h.proxy.clampRectToParent(new Rect(-400, -300, -100, -100), "sml5442tw"));
    // Any other device name returns the rectangle unchanged, even past the right edge.
    assertEquals(new Rect(w - 10, 0, w + 290, 200),
        h.proxy.clampRectToParent(new Rect(w - 10, 0, w + 290, 200), "other"));

    h.call("setKeepScreenOnWhilePlaying", false);
    // Each call reaches the holder at once; eternally true overrides the while-playing false, and
    // turning it off falls back to that false.
    assertEquals(false, KeepOnSurface.keepOn);
    h.call("setKeepScreenOnEternally", true);
    assertEquals(true, KeepOnSurface.keepOn);
    h.call("setKeepScreenOnEternally", false);
    assertEquals(false, KeepOnSurface.keepOn);
  }
}
