// Stand-in for the Cobalt sign-in implementation (dev.cobalt.account.UserAuthorizerImpl): this app
// offers no account sign-in, so it only takes what MainActivity hands it.
package dev.cobalt.account;

import android.app.Activity;
import android.content.Context;
import dev.cobalt.util.ValueHolder;

public class UserAuthorizerImpl implements UserAuthorizer {
  /**
   * Ignores all three arguments, whereas Cobalt's implementation keeps them for its sign-in flow.
   */
  public UserAuthorizerImpl(Context appContext, ValueHolder<Activity> activityHolder, Runnable onExit) {
  }
}
