/*
 * Helpers for the host generators of this package.
 */
package com.obvavik.host;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;

import java.util.regex.Pattern;

/**
 * Utility methods for hosts and host aliases.
 */
public final class Hosts {

  /** One label of a host name: letters, digits and inner hyphens, 1 to 63 characters. */
  private static final Pattern LABEL = Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?");

  private Hosts() {
  }

  /**
   * Checks that a name can be used as a host or alias name: dot-separated labels of lower-case
   * letters, digits and hyphens (not at either end of a label), 253 characters at most.
   *
   * @param name The lower-cased host name.
   * @param res  The response on which a BAD_REQUEST error is set if the name is invalid.
   *
   * @return true if the name is valid.
   */
  public static boolean checkHostName(String name, GeneratorResponse res) {
    boolean valid = name != null && !name.isEmpty() && name.length() <= 253 && !name.endsWith(".");
    if (valid) {
      for (String label : name.split("\\.", -1)) {
        if (!LABEL.matcher(label).matches()) {
          valid = false;
          break;
        }
      }
    }
    if (!valid)
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.INVALID_HOST_NAME, "Invalid host name: " + name);
    return valid;
  }

}
