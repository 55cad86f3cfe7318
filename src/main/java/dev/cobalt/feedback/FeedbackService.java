/*
 * Interface for sending a feedback report made of string pairs, a category tag and a screenshot
 * bitmap, with cancel and reset operations.
 */
package dev.cobalt.feedback;

import android.graphics.Bitmap;

import dev.cobalt.util.UsedByNative;

import java.util.HashMap;

// Platform service for sending feedback reports.
public interface FeedbackService {

  @UsedByNative
  void sendFeedback(HashMap<String, String> productSpecificData,
      String categoryTag, Bitmap screenshot);

  void cancel();

  void reset();
}
