/*
 * Looks up one property per call by reflection on the hidden SystemProperties class, logging any
 * failure and returning null for it.
 */
package dev.cobalt.util;

import java.lang.reflect.Method;

/** Reads Android system properties, which the SDK hides, through reflection. */
public final class SystemPropertiesHelper {
  private SystemPropertiesHelper() {
  }

  /** Returns the property's value ("" when unset), or null when the properties cannot be read. */
  public static String get(String key) {
    try {
      Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
      // A static method, so invoke takes null as the receiver.
      return (String) get.invoke(null, key);
    } catch (Exception e) {
      LogBridge.warn("starboard", "Can't read system property " + key, e);
      return null;
    }
  }
}
