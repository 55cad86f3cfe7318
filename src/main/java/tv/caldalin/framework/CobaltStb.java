/*
 * Gives native code control of the music stream's volume and answers decoder capability queries.
 * Each audio method fetches AudioManager from the stored context when it is called.
 * getAudioVolumeDbForIndex uses the platform's dB lookup for a chosen output device on Android P
 * and later, and a piecewise linear approximation otherwise. getCodecCapabilities walks
 * ExoPlayer's decoder list for a MIME type and reports the maximum video size and frame rates of
 * the decoder it settles on.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import dev.cobalt.util.UsedByNative;

import java.util.List;
import java.util.Locale;

class CobaltStb {

  private final Context context;

  public CobaltStb(Context context) {
    this.context = context;
  }

  /**
   * Straight-line mapping from the range x1..x2 onto y1..y2. For example, x=40 on 20..60 mapped to
   * -40..-17 gives -40 + 20*23/40 = -28.5.
   */
  private float interpolate(float x, float x1, float x2, float y1, float y2) {
    return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
  }

  @UsedByNative
  private void adjustAudioVolume(int direction, boolean showUI) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC, direction, showUI ? AudioManager.FLAG_SHOW_UI : 0);
  }

  @UsedByNative
  private int getAudioVolume() {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  @UsedByNative
  private float getAudioVolumeDbForIndex(int index) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    int deviceType = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      AudioDeviceInfo[] deviceInfos =
              audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      // The output device is chosen as follows. The first Bluetooth A2DP output wins and stops the
      // scan. Otherwise the last HDMI output seen is used. Otherwise the default built-in speaker
      // is used. If no outputs are returned, even P and later falls through to the approximation.
      if (deviceInfos != null && deviceInfos.length > 0) {
        for (AudioDeviceInfo deviceInfo : deviceInfos) {
          if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
            deviceType = deviceInfo.getType();
            break;
          }
          if (deviceInfo.getType() == AudioDeviceInfo.TYPE_HDMI) {
            deviceType = deviceInfo.getType();
          }
        }

        return audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, index, deviceType);
      }
    }

    // approximation used when AudioManager.getStreamVolumeDb is not available
    int percent = (index * 100) / (getAudioVolumeMax() - getAudioVolumeMin());
    if (percent <= 0)
        return Float.NEGATIVE_INFINITY;
    else if (percent >= 100)
        return 0.0f;
    else if (percent < 20) // assuming that until 20% all range between -58db and -40db is valid
        return interpolate(percent, 1, 20, -58, -40);
    else if (percent < 60) // assuming that until 60% all range between -40db and -17db is valid
        return interpolate(percent, 20, 60, -40, -17);
    else // assuming that all range between -17d and 0db is valid
        return interpolate(percent, 60, 100, -17, 0);
  }

  @UsedByNative
  private int getAudioVolumeMax() {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  @UsedByNative
  private int getAudioVolumeMin() {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Before Android P the minimum is taken as 0.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) : 0;
  }

  /**
   * Holds the values returned to native code: maxHeight is the tallest height supported at
   * maxWidth, and frameRateForMaxSize is the top frame rate at that size.
   */
  @UsedByNative
  private static class CodecCapabilities {
    public final int maxWidth;
    public final int maxHeight;
    public final float maxFrameRate;
    public final float frameRateForMaxSize;

    public CodecCapabilities(int maxWidth, int maxHeight,
                             float maxFrameRate, float frameRateForMaxSize) {
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.maxFrameRate = maxFrameRate;
      this.frameRateForMaxSize = frameRateForMaxSize;
    }
  }

  @UsedByNative
  private CodecCapabilities getCodecCapabilities(String mimeType) {
    // Below Lollipop no query is made and native code receives null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return null;
    }

    CodecCapabilities capabilities = null;

    try {
      List<MediaCodecInfo> infos = MediaCodecUtil.getDecoderInfos(mimeType, false, false);
      boolean hasNonGoogleCodec = false;

      for (MediaCodecInfo info : infos) {
        // Decoders that report no capabilities are skipped and do not change the software or
        // hardware flag.
        if (info.capabilities == null)
          continue; // skip unhandled

        // The walk stops once capabilities are stored and the previous decoder with capabilities
        // did not have one of the software name prefixes below. A non-software decoder's values
        // are therefore kept over later entries. If every decoder is software, the values come
        // from the last one that had video capabilities.
        if (capabilities != null && hasNonGoogleCodec)
          break;

        android.media.MediaCodecInfo.VideoCapabilities videoCaps = info.capabilities.getVideoCapabilities();
        if (videoCaps != null) {
          int maxWidth = videoCaps.getSupportedWidths().getUpper();
          int maxHeight = videoCaps.getSupportedHeightsFor(maxWidth).getUpper();

          float maxFrameRate = videoCaps.getSupportedFrameRates().getUpper();
          float frameRateForMaxSize = videoCaps.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper().floatValue();

          capabilities = new CodecCapabilities(maxWidth, maxHeight, maxFrameRate, frameRateForMaxSize);
        }

        // known software codecs
        String name = info.name.toLowerCase(Locale.ROOT);
        if (name.startsWith("omx.google.") || name.startsWith("omx.ffmpeg.")) {
          hasNonGoogleCodec = false;
          continue;
        }

        hasNonGoogleCodec = true;
      }
    } catch (MediaCodecUtil.DecoderQueryException e) {
      // On a query failure, whatever was stored so far is returned, which is null if nothing was
      // stored.
      Log.d("CobaltStb", "Failed to query codec info", e);
    }

    return capabilities;
  }

  @UsedByNative
  private boolean isAudioMuted() {
    // Before Android M the mute state is not queried and the stream is reported as not muted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }
    return false;
  }

  @UsedByNative
  private void setAudioVolume(int index, boolean showUI) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setStreamVolume(
        AudioManager.STREAM_MUSIC, index, showUI ? AudioManager.FLAG_SHOW_UI : 0);
  }
}
