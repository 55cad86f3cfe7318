// Stand-in for the Justek front-panel device library (tv.justek.stbhandler.STBHandler): keeps and
// logs (tag "STBHandler") what the panel would show and the HDMI/CEC calls; its connection opens
// at once and reports onOpen on the main looper.
package tv.justek.stbhandler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.Locale;

public class STBHandler {
  private static final String TAG = "STBHandler";

  public interface OnDSConnectionChangeCallback {
    void onOpen();

    void onClose(int code);

    void onException(Exception e);
  }

  private String display = "";
  private boolean hdmiOpen = true;
  private boolean cecActive = true;

  public STBHandler(Context context) {
  }

  public void startDSConnection(OnDSConnectionChangeCallback callback) {
    Log.i(TAG, "connection opened");
    if (callback != null) {
      new Handler(Looper.getMainLooper()).post(callback::onOpen);
    }
  }

  public synchronized void setPanelShowNum(String text) {
    display = text;
    Log.i(TAG, "panel shows \"" + display + "\"");
  }

  public synchronized void setPanelShowTime(int hours, int minutes) {
    display = String.format(Locale.US, "%02d:%02d", hours, minutes);
    Log.i(TAG, "panel shows time " + display);
  }

  public synchronized void openHdmiOutput() {
    hdmiOpen = true;
    Log.i(TAG, "hdmi output open=" + hdmiOpen);
  }

  public synchronized void closeHdmiOutput() {
    hdmiOpen = false;
    Log.i(TAG, "hdmi output open=" + hdmiOpen);
  }

  public synchronized void cecStandby() {
    cecActive = false;
    Log.i(TAG, "cec active=" + cecActive);
  }

  public synchronized void cecActive() {
    cecActive = true;
    Log.i(TAG, "cec active=" + cecActive);
  }
}
