/*
 * Keeps the process's single StarboardBridge on the Application object, so it outlives activity
 * recreation, and loads the engine's native library on request.
 */
package dev.cobalt.app;

import android.app.Application;

import dev.cobalt.coat.StarboardBridge;

/** The application; it holds the process's one StarboardBridge, which outlives activities. */
public class CobaltApplication extends Application {
  /** The engine's native library, named after its Java package (dev.cobalt.coat). */
  private static final String ENGINE_LIBRARY = "coat";

  /**
   * Null until the first CobaltActivity's onCreate sets it; later activities find it set and reuse
   * it.
   */
  private StarboardBridge starboardBridge;

  /**
   * Loads the native engine, whose methods the bridge's natives are bound to. The activity calls
   * this before it creates the bridge; a library already loaded is not loaded again.
   */
  public void loadNativeLibrary() {
    System.loadLibrary(ENGINE_LIBRARY);
  }

  public StarboardBridge getStarboardBridge() {
    return starboardBridge;
  }

  public void setStarboardBridge(StarboardBridge starboardBridge) {
    this.starboardBridge = starboardBridge;
  }
}
