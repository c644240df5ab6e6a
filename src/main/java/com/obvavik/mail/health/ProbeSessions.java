/*
 * Turns OutgoingSettings into Jakarta Mail sessions for probing. productionProperties maps the
 * settings to the basic mail.smtp keys, and probeProperties layers timeouts and stricter TLS on
 * top. newProbeSession builds a session from them, with an authenticator only when a username is
 * set.
 */
package com.obvavik.mail.health;

import com.obvavik.mail.health.OutgoingSettings.Mode;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;

import java.util.Properties;

/**
 * Build the Jakarta Mail sessions used by the mail health checks.
 *
 * <p>A <code>null</code> authenticator is used when no credentials are configured.
 */
final class ProbeSessions {

  private ProbeSessions() {
  }

  /**
   * Build the properties used by the production sessions.
   *
   * @param settings The outgoing settings.
   *
   * @return The properties.
   */
  public static Properties productionProperties(OutgoingSettings settings) {
    Properties props = new Properties();
    props.put("mail.smtp.host", settings.host());
    props.put("mail.smtp.port", settings.port());
    // Both TLS flags are written independently, so both may be true here even though
    // OutgoingSettings.mode prefers implicit TLS.
    props.put("mail.smtp.ssl.enable", settings.ssl() ? "true" : "false");
    props.put("mail.smtp.starttls.enable", settings.starttls() ? "true" : "false");
    // This key follows the same username rule as the authenticator in newProbeSession, so
    // authentication is requested exactly when credentials can be supplied.
    if (settings.hasAuthentication()) {
      props.put("mail.smtp.auth", "true");
    }
    return props;
  }

  /**
   * Build the properties used by the probe sessions of the health checks: the production
   * properties plus timeouts and strict TLS checks.
   *
   * <p>The timeouts prevent the health service from hanging on a relay which does not respond.
   *
   * @param settings The outgoing settings.
   * @param timeout  The timeout, in milliseconds, applied to the connection and every operation.
   *
   * @return The properties.
   */
  public static Properties probeProperties(OutgoingSettings settings, int timeout) {
    Properties props = productionProperties(settings);
    // One value bounds the connect, each read and each write, so every single operation waits at
    // most timeout milliseconds, rather than the whole probe being bounded.
    String t = Integer.toString(timeout);
    props.put("mail.smtp.connectiontimeout", t);
    props.put("mail.smtp.timeout", t);
    props.put("mail.smtp.writetimeout", t);
    // Check that the server certificate matches the host name of the relay
    props.put("mail.smtp.ssl.checkserveridentity", "true");
    // Set only in STARTTLS mode; with implicit TLS the socket is encrypted from the start.
    if (settings.mode() == Mode.STARTTLS) {
      // The connection is refused if the relay does not advertise STARTTLS, instead of
      // continuing in plaintext
      props.put("mail.smtp.starttls.required", "true");
    }
    return props;
  }

  /**
   * Build a probe session from the specified settings and timeout, without opening the
   * connection.
   *
   * @param settings The outgoing settings.
   * @param timeout  The timeout, in milliseconds, applied to the connection and every operation.
   *
   * @return The session.
   */
  public static Session newProbeSession(OutgoingSettings settings, int timeout) {
    Properties props = probeProperties(settings, timeout);
    if (!settings.hasAuthentication()) {
      // Session.getInstance builds a new session on each call rather than returning the shared
      // default one, so the probe properties stay out of other sessions.
      return Session.getInstance(props, null);
    }
    return Session.getInstance(props, new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        // Credentials are read from settings when the transport asks for them, through the
        // captured record.
        return new PasswordAuthentication(settings.username(), settings.password());
      }
    });
  }

}
