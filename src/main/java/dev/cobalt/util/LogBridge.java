/*
 * Forwards log calls to android.util.Log through reflection. The static initializer looks up the
 * (tag, message, Throwable) overloads of v, d, i, w and e once. Each public method passes the
 * matching Method to invokeLogMethod, and the two-argument forms supply a null Throwable. The
 * return value is the int that Log returns, or 0 when the method was not found or the call threw.
 */
package dev.cobalt.util;

import android.util.Log;

import java.lang.reflect.Method;

public final class LogBridge {
  private static Method debugMethod;
  private static Method errorMethod;
  private static Method infoMethod;
  private static Method verboseMethod;
  private static Method warnMethod;

  public static int debug(String tag, String msg) {
    return invokeLogMethod(debugMethod, tag, msg, null);
  }

  public static int debug(String tag, String msg, Throwable tr) {
    return invokeLogMethod(debugMethod, tag, msg, tr);
  }

  public static int error(String tag, String msg) {
    return invokeLogMethod(errorMethod, tag, msg, null);
  }

  public static int error(String tag, String msg, Throwable tr) {
    return invokeLogMethod(errorMethod, tag, msg, tr);
  }

  public static int info(String tag, String msg) {
    return invokeLogMethod(infoMethod, tag, msg, null);
  }

  private static void loadLogMethods() {
    try {
      // Every level is bound to the three-argument overload, so one reflective signature serves
      // both the two- and three-argument wrappers.
      Class<?>[] parameterTypes = new Class<?>[3];
      parameterTypes[0] = String.class;
      parameterTypes[1] = String.class;
      parameterTypes[2] = Throwable.class;

      // The lookups run in the order v, d, i, w, e. If one of them throws, that field and every
      // field after it stay null, and those levels then return 0 without logging.
      verboseMethod = Log.class.getDeclaredMethod("v", parameterTypes);
      debugMethod = Log.class.getDeclaredMethod("d", parameterTypes);
      infoMethod = Log.class.getDeclaredMethod("i", parameterTypes);
      warnMethod = Log.class.getDeclaredMethod("w", parameterTypes);
      errorMethod = Log.class.getDeclaredMethod("e", parameterTypes);

    } catch (Throwable th) {
    }
  }

  private static int invokeLogMethod(Method method, String tag, String msg, Throwable tr) {
    if (method != null) {
      try {
        // The Log methods are static, so the receiver is null, and the boxed Integer result is
        // unboxed.
        return ((Integer) method.invoke(null, new Object[] {tag, msg, tr})).intValue();
      } catch (Throwable th) {
        return 0;
      }
    }
    return 0;
  }

  public static int verbose(String tag, String msg) {
    return invokeLogMethod(verboseMethod, tag, msg, null);
  }

  public static int warn(String tag, String msg) {
    return invokeLogMethod(warnMethod, tag, msg, null);
  }

  public static int warn(String tag, String msg, Throwable tr) {
    return invokeLogMethod(warnMethod, tag, msg, tr);
  }

  static {
    loadLogMethods();
  }
}
