/*
 * Opens a real SMTP session to the configured relay with the probe properties, then closes it, and
 * reports from what the connection shows or from the exception thrown. execute handles the
 * disabled and over-budget cases before connecting, and after a successful connect it inspects the
 * Angus SMTPTransport. Every MessagingException other than an authentication failure goes to
 * failure, which maps the exception chain to a message. The shared ProbeBudget is only read here,
 * never charged, and each network step is bounded by timeout through the session properties.
 */
package com.obvavik.mail.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.mail.health.OutgoingSettings.Mode;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Transport;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.eclipse.angus.mail.smtp.SMTPTransport;
import org.jspecify.annotations.Nullable;

/**
 * Check that the outgoing mail server is reachable: a connection is established to the relay,
 * upgraded to TLS as configured, and authenticated when credentials are provided.
 *
 * <p>The connection is closed before any message is sent, so this check never sends any mail.
 *
 * <p>This check requires a connection to another server, it is only executed at the {@link
 * HealthLevel#STANDARD STANDARD} level.
 *
 * <p>Parameters:
 * <ul>
 *  <li><code>smtpServerAddress</code> (optional) - The host of the SMTP relay. When empty, the
 *  outgoing mail is disabled and the check is skipped.</li>
 *  <li><code>smtpServerPort</code> (optional) - The port of the SMTP relay. Default is
 *  <code>25</code>.</li>
 *  <li><code>smtpServerSTARTTLS</code> (optional) - Whether STARTTLS is attempted if available.
 *  Default is <code>false</code>.</li>
 *  <li><code>smtpServerSSL</code> (optional) - Whether an SSL connection is established from the
 *  beginning. Default is <code>false</code>.</li>
 *  <li><code>smtpServerUsername</code> (optional) - The username used to authenticate against the
 *  relay.</li>
 *  <li><code>smtpServerPassword</code> (optional) - The password used to authenticate against the
 *  relay.</li>
 * </ul>
 */
public final class OutgoingConnectCheck extends MailCheck {

  public static final String ID = "mail-outgoing-connect";

  private final OutgoingSettings settings;
  /**
   * In milliseconds; it sets the session timeouts and is echoed in the timeout message.
   */
  private final int timeout;
  private final ProbeBudget budget;

  public OutgoingConnectCheck(OutgoingSettings settings, int timeout, ProbeBudget budget) {
    this.settings = settings;
    this.timeout = timeout;
    this.budget = budget;
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String title() {
    return "Outgoing mail connection";
  }

  @Override
  public String target() {
    return settings.relay();
  }

  @Override
  public HealthLevel minimumLevel() {
    return HealthLevel.STANDARD;
  }

  @Override
  public Set<String> dependencies() {
    // Declares the configuration check, by its ID, as a prerequisite.
    return Set.of(OutgoingConfigCheck.ID);
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (settings.isDisabled()) {
      return skip(HealthLevel.STANDARD,
          "Outgoing mail is disabled: smtpServerAddress is not set");
    }
    // Checked before connecting, so an exhausted budget yields unknown instead of a fail; once the
    // connection starts, the budget is not consulted again.
    if (budget.isExhausted()) {
      return unknown(HealthLevel.STANDARD, ProbeBudget.EXCEEDED);
    }

    String relay = settings.relay();
    List<HealthDetail> details = new ArrayList<>();
    // try-with-resources closes the transport on every path, including the early returns below, so
    // the probe never gets as far as sending a message.
    try (Transport transport = ProbeSessions.newProbeSession(settings, timeout).getTransport("smtp")) {
      // With no arguments, connect takes the host and port from the session properties and, when
      // mail.smtp.auth is set, uses the session authenticator.
      transport.connect();
      // The TLS and AUTH tests need Angus-specific methods; with another transport implementation
      // they are skipped and the connection simply passes.
      if (transport instanceof SMTPTransport smtp) {
        String response = smtp.getLastServerResponse();
        if (response != null && !response.isBlank()) {
          details.add(HealthDetail.of("Last response: "+abbreviate(response.trim())));
        }
        // isSSL is true both for implicit TLS and after a completed STARTTLS upgrade, so when TLS
        // is configured a false value means the link stayed in plaintext.
        if (settings.mode() != Mode.NONE && !smtp.isSSL()) {
          return fail(HealthLevel.STANDARD,
              "The connection to "+relay+" is not encrypted although TLS is configured")
            .withRemediation("Check the TLS settings of the relay and of "
                +"smtpServerSSL and smtpServerSTARTTLS.")
            .withDetails(details);
        }
        // A relay that does not advertise AUTH leaves the credentials unused, so connect succeeded
        // without authenticating; this is reported as a warning.
        if (settings.hasAuthentication() && !smtp.supportsExtension("AUTH")) {
          return warn(HealthLevel.STANDARD,
              "Connected to "+relay+" but the relay does not offer authentication, "
              +"so the credentials were not used")
            .withRemediation("Check that smtpServerAddress"
                +" points to the submission service of the relay, or remove "
                +"smtpServerUsername and smtpServerPassword"
                +" if the relay accepts mail from this server without authentication.")
            .withDetails(details);
        }
      }
      String how = switch (settings.mode()) {
        case NONE -> "without TLS";
        case STARTTLS -> "with STARTTLS";
        case IMPLICIT -> "with implicit TLS";
      };
      return pass(HealthLevel.STANDARD,
          "Connected to "+relay+" "+how
          +(settings.hasAuthentication() ? " and authenticated" : "")
          +", no message was sent").withDetails(details);
    } catch (AuthenticationFailedException ex) {
      // This catch must come before the one for its superclass MessagingException, or the code
      // would not compile.
      return fail(HealthLevel.STANDARD, "The relay "+relay+" rejected the credentials")
        .withRemediation("Check smtpServerUsername and "
            +"smtpServerPassword, and that the account is allowed to submit mail.");
    } catch (MessagingException ex) {
      return failure(ex);
    }
  }

  private HealthCheck failure(MessagingException ex) {
    String relay = settings.relay();
    // String.valueOf turns a null message into "null", so the contains test below cannot throw.
    String message = String.valueOf(ex.getMessage());

    // Jakarta Mail refuses the connection when STARTTLS is required but the relay does not advertise it
    if (message.contains("STARTTLS is required")) {
      // This is only a warning because probe sessions set starttls.required while the production
      // properties do not, so production would fall back to plaintext with this relay.
      return warn(HealthLevel.STANDARD,
          "The relay "+relay+" does not advertise STARTTLS, so production sends mail in plaintext")
        .withRemediation("Enable STARTTLS on the relay, "
            +"or use implicit TLS (smtpServerSSL=true) if the relay supports it.");
    }

    // The network cases are decided on the root cause, so a timeout or refusal wrapped inside a
    // MessagingException is recognised only at the bottom of the chain.
    Throwable cause = rootCause(ex);
    if (cause instanceof UnknownHostException) {
      return fail(HealthLevel.STANDARD,
          "The relay host "+settings.host()+" could not be resolved")
        .withRemediation("Check smtpServerAddress"
            +" and the DNS configuration of this server.");
    }
    if (cause instanceof ConnectException) {
      return fail(HealthLevel.STANDARD, "The connection to "+relay+" was refused")
        .withRemediation("Check smtpServerAddress and "
            +"smtpServerPort, and that the relay accepts connections from this server.");
    }
    // Because this test comes before isTLS, a chain that ends in a timeout is reported as a
    // timeout even if it also holds an SSLException.
    if (cause instanceof SocketTimeoutException) {
      return fail(HealthLevel.STANDARD,
          "The relay "+relay+" did not respond within "+timeout+" ms")
        .withRemediation("Check that a firewall does not block outgoing connections to the relay "
            +"on port "+settings.port()+".");
    }
    // Unlike the root-cause tests above, isTLS looks at every link of the chain.
    if (isTLS(ex)) {
      return fail(HealthLevel.STANDARD, "The TLS connection to "+relay
          +" failed: "+abbreviate(describe(cause)))
        .withRemediation("Check that the relay presents a valid certificate for "+settings.host()
            +" and that the TLS mode matches the port (implicit TLS is usually on port 465, "
            +"STARTTLS on port 587).");
    }
    // Anything unrecognised is reported as unknown rather than fail, since the cause of the error
    // was not identified.
    return unknown(HealthLevel.STANDARD,
        "Unable to connect to "+relay+": "+abbreviate(describe(cause)))
      .withRemediation("Check the SMTP settings and the logs of the relay.");
  }

  private static boolean isTLS(Throwable ex) {
    // Walks from the exception down to its root, stopping at a null cause or a cause that refers
    // to itself.
    for (Throwable t = ex; t != null; t = t.getCause()) {
      if (t instanceof SSLException || t instanceof CertificateException) {
        return true;
      }
      String message = t.getMessage();
      // e.g. "Could not convert socket to TLS (check for timeout, and the identity of server)"
      if (message != null && message.toLowerCase(Locale.ROOT).contains("identity of server")) {
        return true;
      }
      if (t.getCause() == t) {
        break;
      }
    }
    return false;
  }

  private static Throwable rootCause(Throwable ex) {
    Throwable cause = ex;
    // The self-cause test stops a throwable that names itself as its cause from looping forever.
    while (cause.getCause() != null && cause.getCause() != cause) {
      cause = cause.getCause();
    }
    return cause;
  }

  private static String describe(Throwable t) {
    String message = t.getMessage();
    // Falls back to the simple class name, e.g. "SSLHandshakeException", when there is no message.
    return message != null ? message : t.getClass().getSimpleName();
  }

  private static String abbreviate(@Nullable String s) {
    if (s == null) return "";
    // Runs of whitespace, including the line breaks of multi-line SMTP replies, collapse to one
    // space. Over 160 characters keeps the first 157 plus "...", so a 200-character reply becomes
    // exactly 160.
    String t = s.replaceAll("\\s+", " ");
    return t.length() > 160 ? t.substring(0, 157)+"..." : t;
  }

}
