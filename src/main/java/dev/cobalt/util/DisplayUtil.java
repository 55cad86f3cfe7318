/*
 * Reports the display resolution. getDisplaySize prefers the sys.display-size system property in
 * WxH form. It falls back to the real metrics of the default display, which are queried once and
 * kept in a static field.
 */
package dev.cobalt.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

/**
 * DisplayUtil is a utility for querying display information
 * about the current device.
 */
public class DisplayUtil {
  private static DisplayMetrics cachedMetrics = null;

  private static DisplayMetrics getMetrics(Context context) {
    // The metrics are filled on the first call only. Later calls ignore the context they are given
    // and return the same object.
    if (cachedMetrics == null) {
      cachedMetrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
      windowManager.getDefaultDisplay().getRealMetrics(cachedMetrics);
    }
    return cachedMetrics;
  }

  // Returns the pixel resolution of the device
  public static Size getScreenSize(Context context) {
    DisplayMetrics metrics = getMetrics(context);
    return new Size(metrics.widthPixels, metrics.heightPixels);
  }

  public static Size getDisplaySize(Context context) {
    // The sys.display-size property may override the hardware display size.
    Size size = getDisplaySizeProperty();
    if (size == null) {
      size = getScreenSize(context);
    }
    return size;
  }

  private static Size getDisplaySizeProperty() {
    String value = SystemPropertiesHelper.get("sys.display-size");
    if (value != null) {
      // The split is on lowercase x only. For example, 3840x2160 gives 3840 by 2160, while
      // 3840X2160, a third field or a non-numeric part returns null, so the caller falls back to
      // the hardware size.
      String[] fields = value.split("x");
      if (fields.length == 2) {
        try {
          return new Size(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
        } catch (NumberFormatException e) {
          return null;
        }
      }
    }

    return null;
  }
}
