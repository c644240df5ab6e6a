/*
 * The outcome of one health check.
 */
package com.obvavik.base.health;

import java.util.Locale;

/**
 * The status of a health check result.
 */
public enum HealthStatus {

  /** The checked part is healthy. */
  PASS,

  /** It works, but something should be looked at. */
  WARN,

  /** It does not work, or is unsafe. */
  FAIL,

  /** The check does not apply, e.g. the feature is disabled. */
  SKIP,

  /** The check could not tell. */
  UNKNOWN;

  /** @return the status as printed: lower case. */
  public String id() {
    return name().toLowerCase(Locale.ROOT);
  }

}
