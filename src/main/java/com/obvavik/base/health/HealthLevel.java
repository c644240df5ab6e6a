/*
 * The depth of a health check run, from the cheapest checks to the slowest ones.
 */
package com.obvavik.base.health;

/**
 * The level of the health checks: a run at one level executes the checks of that level and below.
 */
public enum HealthLevel {

  /** Quick checks of the configuration and local state only. */
  BASIC,

  /** Adds the checks which connect to other servers. */
  STANDARD,

  /** Every check, including the slowest ones. */
  DEEP;

  /**
   * @return <code>true</code> if a check of this level runs in a run at the specified level.
   */
  public boolean isIncludedIn(HealthLevel run) {
    return ordinal() <= run.ordinal();
  }

}
