/*
 * A health check that can be registered and executed: it names itself (id, title, category,
 * target), says from which level it runs and which checks must run first, and builds its result.
 * The default methods pass, warn, fail, skip and unknown build a result for this check.
 */
package com.obvavik.base.health;

import java.util.Set;

/**
 * A health check which can be executed by the {@link HealthCheckHelper}.
 */
public interface HealthCheckAction {

  /** @return the unique ID of this check, e.g. "mail-outgoing-config". */
  String id();

  /** @return a short human readable title. */
  String title();

  /** @return the category, e.g. "mail" or "cache". */
  String category();

  /** @return what is checked: a setting, an address, a folder... */
  String target();

  /**
   * Executes the check.
   *
   * @param level The level of the run.
   * @return the result
   */
  HealthCheck execute(HealthLevel level);

  /** @return the lowest level of a run which executes this check; BASIC by default. */
  default HealthLevel minimumLevel() {
    return HealthLevel.BASIC;
  }

  /** @return the IDs of the checks that must pass (or warn) before this one runs; none by default. */
  default Set<String> dependencies() {
    return Set.of();
  }

  default HealthCheck pass(HealthLevel level, String message) {
    return result(level, HealthStatus.PASS, message);
  }

  default HealthCheck warn(HealthLevel level, String message) {
    return result(level, HealthStatus.WARN, message);
  }

  default HealthCheck fail(HealthLevel level, String message) {
    return result(level, HealthStatus.FAIL, message);
  }

  default HealthCheck skip(HealthLevel level, String message) {
    return result(level, HealthStatus.SKIP, message);
  }

  default HealthCheck unknown(HealthLevel level, String message) {
    return result(level, HealthStatus.UNKNOWN, message);
  }

  private HealthCheck result(HealthLevel level, HealthStatus status, String message) {
    return new HealthCheck(id(), title(), category(), target(), level, status, message);
  }

}
