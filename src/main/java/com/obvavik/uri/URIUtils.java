/*
 * Checks of the values a request gives for a URI.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for URIs.
 */
public final class URIUtils {

  /** One label: letters, digits, "_", "-" and ".", 1 to 64 characters. */
  private static final Pattern LABEL = Pattern.compile("[\\p{L}\\p{N}_.-]{1,64}");

  private URIUtils() {
  }

  /**
   * Checks a comma-separated list of labels, e.g. "draft,2024-report".
   *
   * @param res    The response on which a BAD_REQUEST error is set if the labels are invalid, or null
   * @param labels The labels
   *
   * @return true if every label is valid
   */
  public static boolean checkLabels(@Nullable GeneratorResponse res, String labels) {
    for (String label : labels.split(",", -1)) {
      if (!LABEL.matcher(label).matches()) {
        if (res != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Invalid label: '" + label + "'");
        }
        return false;
      }
    }
    return true;
  }
}
