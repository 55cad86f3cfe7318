package dev.cobalt.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class, method or field that native code reaches through JNI by name, so it must keep its
 * name and signature. Kept in the class files for the tools that read them.
 */
@Retention(RetentionPolicy.CLASS)
public @interface UsedByNative {
}
