/*
 * Handles global-button broadcasts. If the application's bridge is an ExtendedStarboardBridge with
 * a live activity, the key event goes to its AppManager. Otherwise, on key release, the app is
 * launched through its leanback launch intent with the key event attached.
 */
package tv.caldalin.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import dev.cobalt.app.CobaltApplication;

public class GlobalKeyReceiver extends BroadcastReceiver {

  public GlobalKeyReceiver() {
  }

  private Intent buildLaunchIntent(Context context) {
    String packageName = context.getApplicationContext().getPackageName();
    return context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
  }

  /**
   * Returns null when the application is not a CobaltApplication or its bridge is not the extended
   * type.
   */
  private ExtendedStarboardBridge getStarboardBridge(Context context) {
    if (context.getApplicationContext() instanceof CobaltApplication) {
      CobaltApplication application = (CobaltApplication) context.getApplicationContext();
      if (application.getStarboardBridge() instanceof ExtendedStarboardBridge) {
        return (ExtendedStarboardBridge) application.getStarboardBridge();
      }
    }
    return null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_GLOBAL_BUTTON.equals(intent.getAction())) {
      // A broadcast without a key event is ignored.
      KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (keyEvent == null) {
        return;
      }

      ExtendedStarboardBridge starboardBridge = getStarboardBridge(context);
      if (starboardBridge != null && starboardBridge.getActivity() != null) {
        starboardBridge.getAppManager().onGlobalKeyEvent(keyEvent);
      } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
        Intent launchIntent = buildLaunchIntent(context);
        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to an existing instance at the top of the
        // task instead of creating a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        Log.i("GlobalKeyReceiver", "app launch intent: " + launchIntent);
        context.startActivity(launchIntent);
      }
    }
  }
}
