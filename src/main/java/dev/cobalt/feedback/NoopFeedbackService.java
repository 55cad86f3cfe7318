/*
 * Implements FeedbackService by logging each report's category tag and dropping the data and
 * screenshot; cancel and reset have nothing to undo.
 */
package dev.cobalt.feedback;

import android.graphics.Bitmap;

import dev.cobalt.util.LogBridge;

import java.util.HashMap;

/** Feedback service for builds without a feedback channel: reports are dropped. */
public class NoopFeedbackService implements FeedbackService {
  @Override
  public void sendFeedback(HashMap<String, String> productSpecificData,
      String categoryTag, Bitmap screenshot) {
    LogBridge.info("starboard", "Feedback dropped, no feedback service: " + categoryTag);
  }

  @Override
  public void cancel() {
  }

  @Override
  public void reset() {
  }
}
