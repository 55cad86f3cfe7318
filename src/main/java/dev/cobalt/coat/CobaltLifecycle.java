/*
 * Passed to onActivityStarted to tell a first start from a return.
 */
package dev.cobalt.coat;

/** The state a CobaltActivity starts from: just created, or stopped before and now back. */
public enum CobaltLifecycle {
  CREATED,
  STOPPED
}
