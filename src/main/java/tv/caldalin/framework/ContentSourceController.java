/*
 * Keeps a TvView just above the engine's video surface, sharing its layout params, and tunes it
 * for PlayerProxy. A request is tuned at once after enable() when a surface is in a layout;
 * otherwise it waits in pendingInputId and pendingUri for the next enable(). InputCallback turns
 * the input's events into states and track lists that reach PlayerProxy through its notify
 * methods, and only the track arrays and selected ids are touched from other threads, under this
 * object's lock.
 */
package tv.caldalin.framework;

import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.caldalin.smlexoplayer.Player;

/**
 * Plays live TV content (PlayerProxy state 3): a TvView tunes the TV input with the content URI
 * and is placed next to the video surface, with the surface's layout. The view lives on the main
 * thread, so every request is posted there; the track lists are kept here for the callers'
 * threads. Track types are PlayerProxy's, which match TvTrackInfo's: 0 audio, 1 video, 2 text.
 * States go to PlayerProxy as the player's: 1 idle, 2 tuning or buffering, 3 playing.
 */
class ContentSourceController {
  /**
   * One shared empty array: it also types toArray in setTracks, and Arrays.equals treats it as
   * equal to any other empty list.
   */
  private static final TvTrackInfo[] NO_TRACKS = new TvTrackInfo[0];

  private final PlayerProxy proxy;
  private final ExtendedStarboardBridge bridge;
  /**
   * Posting keeps requests in call order, so loadContent then stop from one thread ends stopped.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  // Main thread only
  private TvView tvView;
  private boolean enabled;
  /** A request waiting for enable(): the input id and the content URI. */
  private String pendingInputId;
  private Uri pendingUri;
  /**
   * Starts idle; setState reports only changes, so a stop() before any tune sends nothing.
   */
  private int state = 1;
  private boolean keepScreenOnWhilePlaying = true;
  /**
   * Kept so a TvView created later by tune() gets the last setting.
   */
  private boolean subtitlesEnabled;
  /** Moves the view with the surface when the surface gets a new layout (setVideoSurfaceBounds). */
  private final View.OnLayoutChangeListener followSurface = (v, l, t, r, b, ol, ot, or, ob) -> {
    // Only while the view shares the surface's parent; a new params object from
    // setVideoSurfaceBounds differs by identity and is taken, while later layouts with the same
    // object do nothing.
    if (tvView != null && tvView.getParent() == v.getParent()
        && tvView.getLayoutParams() != v.getLayoutParams()) {
      tvView.setLayoutParams(v.getLayoutParams());
    }
  };

  // Guarded by this
  private final TvTrackInfo[][] tracks = { NO_TRACKS, NO_TRACKS, NO_TRACKS };
  /**
   * Per type, the id the view last reported selected, or null; it maps to an index only while a
   * track with that id is in the list.
   */
  private final String[] selectedTrackIds = new String[3];

  ContentSourceController(PlayerProxy proxy, ExtendedStarboardBridge bridge) {
    this.proxy = proxy;
    this.bridge = bridge;
  }

  /** Tunes the input to the content, or holds the request until enable(). */
  void loadContent(String inputId, Uri contentUri) {
    // Before enable() a newer request overwrites the held one, so only the last is tuned.
    mainHandler.post(() -> {
      if (enabled) {
        tune(inputId, contentUri);
      } else {
        pendingInputId = inputId;
        pendingUri = contentUri;
      }
    });
  }

  /** Drops a request held until enable(). */
  void clearPending() {
    // Clearing the id is enough, as enable() tests only pendingInputId and the next held request
    // sets the URI again.
    mainHandler.post(() -> pendingInputId = null);
  }

  /** From now on requests are tuned at once; a held one is tuned now. */
  void enable() {
    mainHandler.post(() -> {
      enabled = true;
      if (pendingInputId != null) {
        String inputId = pendingInputId;
        // Cleared before tune(), which holds the request again when no surface is in a layout.
        pendingInputId = null;
        tune(inputId, pendingUri);
      }
    });
  }

  /** Ends the content: the input session is released and the view leaves the screen. */
  void stop() {
    mainHandler.post(() -> {
      pendingInputId = null;
      if (tvView != null) {
        tvView.reset();
        detach(tvView);
      }
      // Listeners hear of the emptied lists only if there were tracks.
      if (setTracks(null)) {
        proxy.notifyTracksChanged();
      }
      setState(1, false);
    });
  }

  void setKeepScreenOnWhilePlaying(boolean keepScreenOnWhilePlaying) {
    mainHandler.post(() -> {
      this.keepScreenOnWhilePlaying = keepScreenOnWhilePlaying;
      updateScreenOn();
    });
  }

  /** Turns the input's captions on or off. */
  void setSubtitlesEnabled(boolean enabled) {
    mainHandler.post(() -> {
      subtitlesEnabled = enabled;
      if (tvView != null) {
        tvView.setCaptionEnabled(enabled);
      }
    });
  }

  synchronized int getTrackCount(int type) {
    // type must be 0, 1 or 2, an index into tracks; any other value throws
    // ArrayIndexOutOfBoundsException here and in the other getters.
    return tracks[type].length;
  }

  /** Returns null for an index outside the list. */
  synchronized Player.TrackInfo getTrackInfo(int type, int index) {
    if (index < 0 || index >= tracks[type].length) {
      return null;
    }
    TvTrackInfo track = tracks[type][index];
    CharSequence description = track.getDescription();
    Format.Builder format = new Format.Builder()
        .setId(track.getId())
        .setLanguage(track.getLanguage())
        .setLabel(description != null ? description.toString() : null)
        .setSampleMimeType(encoding(track));
    // Channel count and sample rate only for audio, as TvTrackInfo rejects those getters on other
    // track types.
    if (type == TvTrackInfo.TYPE_AUDIO) {
      format.setChannelCount(track.getAudioChannelCount()).setSampleRate(track.getAudioSampleRate());
    }
    return new Player.TrackInfo(format.build());
  }

  /** Returns the index of the selected track, or -1. */
  synchronized int getSelectedTrack(int type) {
    for (int i = 0; i < tracks[type].length; i++) {
      // A null selection matches no id, so it gives -1.
      if (tracks[type][i].getId().equals(selectedTrackIds[type])) {
        return i;
      }
    }
    return -1;
  }

  /** Selects a track of the list; -1 unselects the type. False for an index outside the list. */
  boolean selectTrack(int type, int index) {
    String trackId;
    // Checked and turned into an id under the lock, since the lists change on the main thread;
    // true means only that the request was posted, its outcome arriving through onTrackSelected.
    synchronized (this) {
      if (index < -1 || index >= tracks[type].length) {
        return false;
      }
      trackId = index < 0 ? null : tracks[type][index].getId();
    }
    mainHandler.post(() -> {
      if (tvView != null) {
        tvView.selectTrack(type, trackId);
      }
    });
    return true;
  }

  private static String encoding(TvTrackInfo track) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? track.getEncoding() : null;
  }

  /**
   * Puts the view beside the video surface and tunes it. Without a surface in a layout there is
   * nowhere to show the content, so the request is held for the next enable().
   */
  private void tune(String inputId, Uri contentUri) {
    // No bridge, no surface, or a surface without a ViewGroup parent all leave the request held.
    SurfaceView surfaceView = bridge != null ? bridge.getSurfaceView() : null;
    ViewGroup parent = surfaceView != null && surfaceView.getParent() instanceof ViewGroup
        ? (ViewGroup) surfaceView.getParent() : null;
    if (parent == null) {
      pendingInputId = inputId;
      pendingUri = contentUri;
      return;
    }
    if (tvView != null && tvView.getContext() != surfaceView.getContext()) {
      // The activity has changed, and the view belongs to the old one.
      tvView.reset();
      detach(tvView);
      tvView = null;
    }
    if (tvView == null) {
      tvView = new TvView(surfaceView.getContext());
      tvView.setCallback(new InputCallback());
    }
    // A new or detached view goes in at the index right after the surface, sharing its params
    // object; a view already there just takes the current params.
    if (tvView.getParent() != parent) {
      detach(tvView);
      // Just above the video surface, under the rest of the layout.
      parent.addView(tvView, parent.indexOfChild(surfaceView) + 1, surfaceView.getLayoutParams());
    } else {
      tvView.setLayoutParams(surfaceView.getLayoutParams());
    }
    // Removed first so repeated tunes leave one listener on the surface, not one per call.
    surfaceView.removeOnLayoutChangeListener(followSurface);
    surfaceView.addOnLayoutChangeListener(followSurface);
    tvView.setCaptionEnabled(subtitlesEnabled);
    // Old tracks are dropped and the state set to 2 before tuning, so the previous content's
    // tracks never show with the new one.
    if (setTracks(null)) {
      proxy.notifyTracksChanged();
    }
    setState(2, true);
    tvView.tune(inputId, contentUri);
  }

  private static void detach(TvView view) {
    // Does nothing for a view without a parent, so it can be called before every insert.
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }

  private void setState(int state, boolean playWhenReady) {
    // A repeated state is dropped, playWhenReady included: onVideoAvailable while already 3 sends
    // nothing.
    if (this.state != state) {
      this.state = state;
      proxy.notifyProxyStateChanged(state, playWhenReady);
      updateScreenOn();
    }
  }

  /** While playing, by the while-playing policy; PlayerProxy keeps the eternal one itself. */
  private void updateScreenOn() {
    if (tvView != null) {
      // With the policy on, only state 3 keeps the screen on; states 1 and 2 clear the flag.
      tvView.setKeepScreenOn(keepScreenOnWhilePlaying && state == 3);
    }
  }

  /** Keeps the input's tracks by type (none for null) and the view's selections; true on a change. */
  private boolean setTracks(List<TvTrackInfo> all) {
    boolean changed = false;
    synchronized (this) {
      for (int type = 0; type < 3; type++) {
        List<TvTrackInfo> typeTracks = new ArrayList<>();
        if (all != null) {
          for (TvTrackInfo track : all) {
            if (track.getType() == type) {
              typeTracks.add(track);
            }
          }
        }
        TvTrackInfo[] array = typeTracks.toArray(NO_TRACKS);
        // Arrays.equals compares element by element with equals, so any type's list differing sets
        // changed.
        changed |= !Arrays.equals(array, tracks[type]);
        tracks[type] = array;
        // Selections are re-read from the view only when tracks are given; stop() and tune() pass
        // null and clear them.
        selectedTrackIds[type] = all != null && tvView != null ? tvView.getSelectedTrack(type) : null;
      }
    }
    return changed;
  }

  /** Events of the tuned input, on the main thread. */
  private class InputCallback extends TvView.TvInputCallback {
    @Override
    public void onConnectionFailed(String inputId) {
      setState(1, false);
    }

    @Override
    public void onDisconnected(String inputId) {
      setState(1, false);
    }

    @Override
    public void onTracksChanged(String inputId, List<TvTrackInfo> inputTracks) {
      // Notifies even when the lists did not change, unlike stop() and tune().
      setTracks(inputTracks);
      proxy.notifyTracksChanged();
    }

    @Override
    public void onTrackSelected(String inputId, int type, String trackId) {
      synchronized (ContentSourceController.this) {
        selectedTrackIds[type] = trackId;
      }
      proxy.notifyTracksChanged();
    }

    @Override
    public void onVideoSizeChanged(String inputId, int width, int height) {
      // As the player reports it: the width on screen after the pixel aspect ratio, and the
      // video track's MIME type.
      TvTrackInfo video = null;
      synchronized (ContentSourceController.this) {
        int index = getSelectedTrack(1);
        if (index >= 0) {
          video = tracks[1][index];
        }
      }
      float pixelRatio = video != null ? video.getVideoPixelAspectRatio() : 1.0f;
      // The cast truncates; e.g. 640x480 with pixel aspect ratio 1.5 reports 960x480, and with no
      // video track selected the ratio is 1 and the MIME type null.
      proxy.notifyVideoSizeChanged((int) (width * pixelRatio), height, video != null ? encoding(video) : null);
    }

    @Override
    public void onVideoAvailable(String inputId) {
      setState(3, true);
    }

    @Override
    public void onVideoUnavailable(String inputId, int reason) {
      // Sound without a picture is playing; anything else waits for the picture.
      setState(reason == TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY ? 3 : 2, true);
    }
  }
}
