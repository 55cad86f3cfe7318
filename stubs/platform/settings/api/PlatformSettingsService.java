// Stand-in for the platform settings app's service (tv.caldalin.smlframework.PlatformSettingsService):
// answers the serial number and the audio output mode that a test or the start has set.
package platform.settings.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlatformSettingsService extends Service {
  private volatile String serialNumber;
  private volatile String audioOutputMode;

  private final PlatformService.Stub binder = new PlatformService.Stub() {
    @Override
    public String getSerialNumber() {
      return serialNumber;
    }

    @Override
    public String getAudioOutputMode() {
      return audioOutputMode;
    }
  };

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setAudioOutputMode(String audioOutputMode) {
    this.audioOutputMode = audioOutputMode;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
