/*
 * Holds the per-connection timeout and the total budget for the mail checks, read from the
 * GlobalSettings with defaults for missing or non-positive values.
 */
package com.obvavik.mail.health;

import com.obvavik.common.properties.GlobalSettings;

/**
 * The settings related to the health of the mail servers, read from the GlobalSettings.
 *
 * <p>Parameters are:
 * <ul>
 *  <li><code>mailHealthTimeout</code> (optional) - The timeout, in milliseconds, applied to the
 *  checks connecting to the mail servers. Default <code>5000</code>.</li>
 *  <li><code>mailHealthBudget</code> (optional) - The total time budget, in milliseconds, of all
 *  the checks related to mail. Once exhausted, the remaining checks which require a connection are
 *  reported as <b>unknown</b> instead of being executed. Default <code>15000</code>.</li>
 * </ul>
 */
record MailHealthSettings(int timeout, long budget) {

  public static final int DEFAULT_TIMEOUT = 5000;
  public static final long DEFAULT_BUDGET = 15000L;

  public static MailHealthSettings fromSettings() {
    int timeout = GlobalSettings.getInt("mailHealthTimeout", DEFAULT_TIMEOUT);
    long budget = GlobalSettings.getLong("mailHealthBudget", DEFAULT_BUDGET);
    // Zero or negative values fall back to the defaults, so mailHealthTimeout=0 gives 5000 ms and
    // mailHealthBudget=-1 gives 15000 ms; the timeout stays an int because ProbeSessions writes it
    // with Integer.toString into the per-operation properties.
    return new MailHealthSettings(timeout > 0 ? timeout : DEFAULT_TIMEOUT,
        budget > 0 ? budget : DEFAULT_BUDGET);
  }

}
