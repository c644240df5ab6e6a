/*
 * Runs an inspection-only health check of the incoming mail listener. It walks a fixed sequence of
 * conditions on a ReceiverSettings object and returns at the first one that decides the outcome.
 * Disabled mail or a missing email domain gives a skip. A bad port, half-configured or missing TLS
 * files, or a recorded start-up failure gives a fail with remediation text. Only when all of those
 * pass does it describe the running listener and inspect the size and connection limits, returning
 * a warn if any limit is ignored or capped and a pass otherwise; every result is reported at
 * HealthLevel.BASIC.
 */
package com.obvavik.mail.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Health check verifying the state of the incoming mail listener.
 *
 * <p>The check is purely inspectional: it reads the listener's start-up state and the mail
 * settings, it never opens the incoming mail port.
 */
public final class ReceiverStateCheck extends MailCheck {

  /**
   * The check ID, see {@link #id()}.
   */
  public static final String ID = "mail-receiver-state";

  /**
   * The maximum number of connections per source accepted by the listener.
   */
  static final int MAX_CONNECTIONS = 20;

  /**
   * The mail settings for this listener.
   */
  private final ReceiverSettings settings;

  /**
   * Creates a new receiver state check.
   *
   * @param settings the settings of the incoming mail listener to check
   */
  public ReceiverStateCheck(ReceiverSettings settings) {
    this.settings = settings;
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String title() {
    return "Incoming mail listener";
  }

  @Override
  public String target() {
    // The listener string from the settings is the reported target and also opens the detail line
    // built for a started listener.
    return this.settings.listener();
  }

  /**
   * Checks run in a fixed order and the first decisive one returns, so a run reports at most one
   * skip or failure: with mailServer disabled and an invalid port, only the skip comes back.
   */
  public HealthCheck execute(HealthLevel level) {
    if (!this.settings.enabled()) {
      return skip(HealthLevel.BASIC, "Incoming mail is disabled: mailServer=false");
    }

    // Without an email domain, incoming mail is disabled
    if (this.settings.emailDomain().isEmpty()) {
      return skip(HealthLevel.BASIC, "Incoming mail is disabled: emailDomain is not set");
    }

    // The port must be a valid TCP port
    int port = this.settings.port();
    // Accepts 1 to 65535 inclusive; for example 0, a negative port or 70000 fails here.
    if (port <= 0 || port > 65535) {
      return fail(HealthLevel.BASIC, "Invalid incoming mail port mailPort=" + port)
          .withRemediation("Set mailPort to the port the listener should use, usually 25, "
              + "or set mailServer=false if ObvaVik does not receive mail.");
    }

    // With only one of the TLS files set, the listener runs without TLS
    if (this.settings.tlsKey().isEmpty() != this.settings.tlsCertificate().isEmpty()) {
      // Reached only when exactly one of the two values is empty, so the empty one is the missing
      // one: key set and certificate empty gives "mailTlsCertificate".
      String missing = this.settings.tlsKey().isEmpty() ? "mailTlsKey" : "mailTlsCertificate";
      return fail(HealthLevel.BASIC,
              "Only one of mailTlsKey and mailTlsCertificate is set, "
                  + "so the listener runs without TLS")
          .withRemediation("Set " + missing
              + " to enable STARTTLS on the listener, or remove both settings.");
    }

    // Both TLS files must exist
    if (this.settings.hasTLS()) {
      for (String path : List.of(this.settings.tlsKey(), this.settings.tlsCertificate())) {
        // isFile is false both for a missing path and for a directory; the message carries only
        // the file name, not its full path, and the first missing file ends the loop.
        if (!new File(path).isFile()) {
          return fail(HealthLevel.BASIC,
                  "The inbound TLS file " + new File(path).getName() + " does not exist")
              .withRemediation("Check the paths in mailTlsKey and mailTlsCertificate.");
        }
      }
    }

    // The listener records a failure to start, fail with this message
    if (this.settings.disabledMessage() != null) {
      // The stored start-up message itself becomes the failure summary, so its wording reaches the
      // health report unchanged.
      return fail(HealthLevel.BASIC, this.settings.disabledMessage())
          .withRemediation("Fix the mail settings, then restart ObvaVik or reload "
              + "the global settings to start the listener, or set mailServer=false "
              + "if ObvaVik does not receive mail.");
    }

    // The listener started, collect its running state and any limit the listener ignores
    List<HealthDetail> details = new ArrayList<>();
    // The detail reads "Listener <listener> for <domain>" followed by " with STARTTLS", " with
    // STARTTLS required" or " without TLS", depending on hasTLS and tlsRequired.
    details.add(HealthDetail.of("Listener "
        + this.settings.listener()
        + " for "
        + this.settings.emailDomain()
        + (this.settings.hasTLS() ? " with STARTTLS" + (this.settings.tlsRequired() ? " required" : "") : " without TLS")));

    List<String> warnings = new ArrayList<>();
    // -1 and any positive size pass without a warning; 0 and values below -1, such as -5, are
    // reported as ignored.
    if (this.settings.maxMessageSize() == 0L || this.settings.maxMessageSize() < -1L) {
      warnings.add("mailMaxMessageSize=" + this.settings.maxMessageSize() + " is ignored, the default limit is used");
    }
    int connections = this.settings.maxConnectionsPerSource();
    // Same rule as the message size plus an upper bound: 25 gives "capped at 20", while 20 itself
    // and -1 pass without a warning.
    if (connections == 0 || connections < -1) {
      warnings.add("mailMaxConnectionsPerSource=" + connections + " is ignored, the default limit is used");
    } else if (connections > MAX_CONNECTIONS) {
      warnings.add("mailMaxConnectionsPerSource=" + connections + " is capped at " + MAX_CONNECTIONS);
    }
    if (!warnings.isEmpty()) {
      // Each warning becomes its own detail after the listener description, so the warn result
      // carries that description plus one line per ignored or capped limit.
      warnings.forEach(w -> details.add(HealthDetail.of(w)));
      return warn(HealthLevel.BASIC, "The incoming mail listener started, but some limits are ignored")
          .withRemediation("Use positive values for mailMaxMessageSize and mailMaxConnectionsPerSource (at most " + MAX_CONNECTIONS + "), or remove them to use the defaults.")
          .withDetails(details);
    }
    return pass(HealthLevel.BASIC, "The incoming mail listener started without error")
        .withDetails(details);
  }

}
