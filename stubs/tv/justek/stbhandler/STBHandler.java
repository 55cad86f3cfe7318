// Stand-in for the Justek front-panel device library (tv.justek.stbhandler.STBHandler): logs
// (tag "STBHandler") what the panel would show and the HDMI/CEC calls; its connection opens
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

  public STBHandler(Context context) {
  }

  public void startDSConnection(OnDSConnectionChangeCallback callback) {
    Log.i(TAG, "connection opened");
    if (callback != null) {
      new Handler(Looper.getMainLooper()).post(callback::onOpen);
    }
  }

  public void setPanelShowNum(String text) {
    Log.i(TAG, "panel shows \"" + text + "\"");
  }

  public void setPanelShowTime(int hours, int minutes) {
    Log.i(TAG, String.format(Locale.US, "panel shows time %02d:%02d", hours, minutes));
  }

  public void openHdmiOutput() {
    Log.i(TAG, "hdmi output open=true");
  }

  public void closeHdmiOutput() {
    Log.i(TAG, "hdmi output open=false");
  }

  public void cecStandby() {
    Log.i(TAG, "cec active=false");
  }

  public void cecActive() {
    Log.i(TAG, "cec active=true");
  }
}
