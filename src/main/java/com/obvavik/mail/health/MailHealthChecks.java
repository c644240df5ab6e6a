/*
 * Wires the mail health checks into a HealthCheckHelper. It reads the timeout and budget settings
 * and the outgoing SMTP settings once, then registers three checks. Two of those checks share the
 * same OutgoingSettings instance.
 */
package com.obvavik.mail.health;

import com.obvavik.base.health.HealthCheckHelper;

/**
 * The health checks related to outgoing and incoming mail.
 *
 * <p>Parameters:
 * <ul>
 *  <li>The outgoing SMTP parameters used for production are read from the GlobalSettings
 *  (<code>smtpServerAddress</code>, <code>smtpServerPort</code>, ...).</li>
 *  <li><code>mailHealthTimeout</code> (optional) - The timeout, in milliseconds, applied to the
 *  checks connecting to the mail servers. Default <code>5000</code>.</li>
 *  <li><code>mailHealthBudget</code> (optional) - The total time budget, in milliseconds, of all
 *  the checks related to mail. Once exhausted, the remaining checks which require a connection are
 *  reported as <b>unknown</b> instead of being executed. Default <code>15000</code>.</li>
 * </ul>
 */
public final class MailHealthChecks {

  /**
   * Static utility with a private constructor, so it is never instantiated.
   */
  private MailHealthChecks() {
  }

  /**
   * Register the mail health checks against the specified service.
   *
   * <p>The parameters are read from the GlobalSettings, see the type documentation.
   *
   * @param service The service to register the checks against.
   */
  public static void register(HealthCheckHelper service) {
    MailHealthSettings settings = MailHealthSettings.fromSettings();
    // The budget's deadline is fixed here, so its clock runs from registration, not from the first
    // check; the same instance is handed to the connecting check.
    ProbeBudget budget = ProbeBudget.of(settings.budget());

    // Read once and passed to both outgoing checks, so both judge exactly the same values.
    OutgoingSettings outgoing = OutgoingSettings.fromSettings();
    service.register(new OutgoingConfigCheck(outgoing));
    service.register(new OutgoingConnectCheck(outgoing, settings.timeout(), budget));

    // The incoming settings are read at registration time, like the outgoing ones.
    service.register(new ReceiverStateCheck(ReceiverSettings.fromSettings()));
  }

}
