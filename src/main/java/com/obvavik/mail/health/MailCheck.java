/*
 * Base for the mail checks: it fixes the category to "mail" for every subclass, and result
 * assembles a HealthCheck from the subclass's own id, title and target.
 */
package com.obvavik.mail.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.health.HealthStatus;

/**
 * The common part of the health checks related to mail.
 */
abstract class MailCheck implements HealthCheckAction {

  /** The category shared by all the mail health checks. */
  public static final String CATEGORY = "mail";

  @Override
  public final String category() { return CATEGORY; }

  /** Build the result of this check using its ID, title, target and category. */
  protected final HealthCheck result(HealthStatus status, HealthLevel level, String message) {
    // The arguments arrive as status then level, but the constructor takes level before status.
    return new HealthCheck(id(), title(), category(), target(), level, status, message);
  }

}
