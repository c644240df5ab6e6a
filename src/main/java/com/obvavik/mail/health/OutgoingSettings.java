/*
 * Immutable snapshot of the SMTP relay settings, with derived views: the disabled state, whether
 * credentials are used, the TLS mode, the parsed port and a host:port label. The raw port string
 * is kept so that messages can quote the value exactly as configured.
 */
package com.obvavik.mail.health;

import com.obvavik.common.properties.GlobalSettings;

/**
 * The settings of the outgoing mail server.
 *
 * <p>The settings are read from the GlobalSettings:
 * <ul>
 *  <li><code>smtpServerAddress</code> (optional) - The host of the SMTP relay. When empty, the
 *  outgoing mail is disabled.</li>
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
public record OutgoingSettings(String host, String port, boolean ssl, boolean starttls,
                               String username, String password) {

  /**
   * The way the connection to the relay is secured.
   */
  public enum Mode {
    /** The connection is not encrypted. */
    NONE,
    /** STARTTLS is requested if it is available. */
    STARTTLS,
    /** An SSL connection is established from the beginning. */
    IMPLICIT
  }

  public static OutgoingSettings fromSettings() {
    // Read with get, which can return null here, and turned into empty strings so the other
    // methods can test isEmpty without null checks.
    String username = GlobalSettings.get("smtpServerUsername");
    String password = GlobalSettings.get("smtpServerPassword");
    return new OutgoingSettings(
        GlobalSettings.getString("smtpServerAddress", "").trim(),
        GlobalSettings.getString("smtpServerPort", "25").trim(),
        GlobalSettings.getBoolean("smtpServerSSL", false),
        GlobalSettings.getBoolean("smtpServerSTARTTLS", false),
        username != null ? username : "",
        password != null ? password : ""
    );
  }

  /**
   * @return <code>true</code> if outgoing mails are disabled (no relay configured).
   */
  public boolean isDisabled() {
    // Only the host matters; a port or credentials on their own do not enable outgoing mail.
    return this.host.isEmpty();
  }

  /**
   * @return <code>true</code> if a username was configured.
   */
  public boolean hasAuthentication() {
    // A username with an empty password still counts as authenticated here.
    return !this.username.isEmpty();
  }

  /**
   * @return The way the connection to the relay is secured.
   */
  public Mode mode() {
    // ssl takes precedence, so ssl=true with starttls=true gives IMPLICIT.
    if (this.ssl) return Mode.IMPLICIT;
    return this.starttls ? Mode.STARTTLS : Mode.NONE;
  }

  /**
   * @return The port as a number, <code>-1</code> if it is invalid.
   */
  public int portNumber() {
    try {
      // parseInt accepts a leading sign, so "+25" parses to 25, while "-25" and "0" fall outside
      // the range and give -1.
      int p = Integer.parseInt(this.port);
      return p > 0 && p <= 65535 ? p : -1;
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /**
   * @return A description of the relay as <code>host:port</code>.
   */
  public String relay() {
    // Uses the raw port string, so an invalid port appears as configured, e.g. "host:abc".
    return this.host+":"+this.port;
  }

  /**
   * Overrides the record default, which would print every component, both username and password
   * among them.
   */
  @Override
  public String toString() {
    // Never include the password
    return "OutgoingSettings["+relay()+", mode="+mode()+", auth="+hasAuthentication()+"]";
  }

}
