// Stand-in for the Cobalt sign-in interface (dev.cobalt.account.UserAuthorizer); the app's code
// only hands it to the bridge and calls nothing on it.
package dev.cobalt.account;

/**
 * Declares no methods here, unlike Cobalt's own UserAuthorizer, which declares the sign-in calls.
 */
public interface UserAuthorizer {
}
