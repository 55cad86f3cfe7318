/*
 * Probes two DRM schemes once, in the constructor, and stores the results as final strings and
 * flags. For each scheme it checks support, then opens a MediaDrm in try-with-resources to read
 * its security level. From the widevineUuid session it also reads the maximum HDCP level. The
 * getters only return the stored values, so the probing cost is paid once per object.
 */
package tv.caldalin.framework;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.text.TextUtils;

import com.google.android.exoplayer2.s0;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MediaDrmInfo {
  private static final UUID widevineUuid = s0.d;
  private static final UUID playreadyUuid = s0.e;

  /**
   * Maps MediaDrm HDCP constants to display strings. A level missing from this map yields null,
   * which the constructor turns into None.
   */
  private static final Map<Integer, String> hdcpLevelNames = new HashMap<>();

  static {
    hdcpLevelNames.put(MediaDrm.HDCP_LEVEL_UNKNOWN, "unknown");
    hdcpLevelNames.put(MediaDrm.HDCP_NONE, "none");
    hdcpLevelNames.put(MediaDrm.HDCP_V1, "1.x");
    hdcpLevelNames.put(MediaDrm.HDCP_V2, "2.0");
    hdcpLevelNames.put(MediaDrm.HDCP_V2_1, "2.1");
    hdcpLevelNames.put(MediaDrm.HDCP_V2_2, "2.2");
    hdcpLevelNames.put(MediaDrm.HDCP_V2_3, "2.3");
    hdcpLevelNames.put(MediaDrm.HDCP_NO_DIGITAL_OUTPUT, "no digital output");
  }

  private final String hdcpVersion;
  private final boolean widevineAvailable;
  private final String widevineDrmLevel;
  private final boolean playreadyAvailable;
  private final String playreadyDrmLevel;

  public MediaDrmInfo() {
    boolean widevineAvailable = MediaDrm.isCryptoSchemeSupported(widevineUuid);
    String widevineDrmLevel = "None";
    String hdcpVersion = "None";
    if (widevineAvailable) {
      try (MediaDrm drm = new MediaDrm(widevineUuid)) {
        widevineDrmLevel = drm.getPropertyString("securityLevel");
        // An empty security level for this scheme is reported as L3. For the playreadyUuid scheme
        // an empty level falls back to None instead.
        if (TextUtils.isEmpty(widevineDrmLevel)) {
          widevineDrmLevel = "L3";
        }

        hdcpVersion = hdcpLevelNames.get(drm.getMaxHdcpLevel());
        if (TextUtils.isEmpty(hdcpVersion)) {
          hdcpVersion = "None";
        }
      }
      catch (UnsupportedSchemeException ignored) {
        widevineAvailable = false;
      }
    }
    this.widevineAvailable = widevineAvailable;
    this.widevineDrmLevel = widevineDrmLevel;
    this.hdcpVersion = hdcpVersion;

    boolean playreadyAvailable = MediaDrm.isCryptoSchemeSupported(playreadyUuid);
    String playreadyDrmLevel = "None";
    if (playreadyAvailable) {
      try (MediaDrm drm = new MediaDrm(playreadyUuid)) {
        playreadyDrmLevel = drm.getPropertyString("securityLevel");
        if (TextUtils.isEmpty(playreadyDrmLevel)) {
          playreadyDrmLevel = "None";
        }
      } catch (UnsupportedSchemeException ignored) {
        playreadyAvailable = false;
      }
    }
    this.playreadyAvailable = playreadyAvailable;
    this.playreadyDrmLevel = playreadyDrmLevel;
  }

  public String getHdcpVersion() {
    return hdcpVersion;
  }

  public String getPlayreadyDrmLevel() {
    return playreadyDrmLevel;
  }

  public String getWidevineDrmLevel() {
    return widevineDrmLevel;
  }

  public boolean isPlayreadyDrmAvailable() {
    return playreadyAvailable;
  }

  public boolean isWidevineDrmAvailable() {
    return widevineAvailable;
  }
}
