/*
 * Health check of the logging system itself: the errors and warnings that logback recorded in
 * its status manager during the last 24 hours (e.g. a log file that cannot be written).
 */
package com.obvavik.base.logback;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Checks that logging works without errors.
 */
public final class LoggingErrorsCheck implements HealthCheckAction {

  /**
   * The window is 24 hours in milliseconds (24 × 3,600,000 = 86,400,000). Statuses stamped before
   * now minus this value are ignored.
   */
  private static final long PERIOD = 24 * 3_600_000L;

  /**
   * This caps how many messages the result carries. With 8 matching statuses, only the last 5 are
   * attached.
   */
  private static final int MAX_DETAILS = 5;

  /**
   * This is null when slf4j is not bound to logback, and execute then skips the check.
   */
  private final @Nullable StatusManager statuses;

  private LoggingErrorsCheck(@Nullable StatusManager statuses) {
    this.statuses = statuses;
  }

  /** @return the check of the logback context in use */
  public static LoggingErrorsCheck fromContext() {
    // Only a logback LoggerContext has a status manager, so any other slf4j binding gives null
    // here.
    return new LoggingErrorsCheck(LoggerFactory.getILoggerFactory() instanceof LoggerContext context
        ? context.getStatusManager() : null);
  }

  @Override
  public String id() { return "logs-errors"; }

  @Override
  public String title() { return "Logging errors"; }

  @Override
  public String category() { return "logs"; }

  @Override
  public String target() { return "logback"; }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (this.statuses == null) return skip(HealthLevel.BASIC, "Logging does not use logback");
    // Each run computes its own cutoff, so the window slides with every execution.
    long since = System.currentTimeMillis() - PERIOD;
    int errors = 0;
    int warnings = 0;
    List<HealthDetail> details = new ArrayList<>();
    for (Status s : this.statuses.getCopyOfStatusList()) {
      // INFO statuses and statuses older than the cutoff are skipped. Any remaining level other
      // than ERROR is counted as a warning.
      if (s.getTimestamp() < since || s.getLevel() == Status.INFO) continue;
      if (s.getLevel() == Status.ERROR) errors++;
      else warnings++;
      // When there is a throwable, its toString is appended after ": ".
      details.add(HealthDetail.of(s.getMessage() + (s.getThrowable() != null ? ": " + s.getThrowable() : "")));
    }
    // This is a view on the last MAX_DETAILS entries of details. With 3 details, Math.max gives 0
    // and all 3 are kept.
    List<HealthDetail> last = details.subList(Math.max(0, details.size() - MAX_DETAILS), details.size());
    // One error is enough to fail, and the warning count is then only reported in the message.
    // Warnings alone give a warning result.
    if (errors > 0) {
      return fail(HealthLevel.BASIC, errors + " logging errors and " + warnings + " warnings in the last 24 hours")
          .withRemediation("Check the log settings and that the log files can be written.").withDetails(last);
    }
    if (warnings > 0) {
      return warn(HealthLevel.BASIC, warnings + " logging warnings in the last 24 hours").withDetails(last);
    }
    return pass(HealthLevel.BASIC, "No logging error in the last 24 hours");
  }

}
