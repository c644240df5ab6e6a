/*
 * Snapshot of the incoming mail server configuration read from the GlobalSettings, plus the
 * disabled message reported by the IncomingMailServer instance. hasTLS and listener derive summary
 * values from these fields.
 */
package com.obvavik.mail.health;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.mail.IncomingMailServer;

import org.jspecify.annotations.Nullable;

/**
 * The settings of the incoming mail server, read from the GlobalSettings.
 *
 * <p>Parameters are:
 * <ul>
 *  <li><code>emailDomain</code> (optional) - The domain accepted by the mail server.</li>
 *  <li><code>mailIp</code> (optional) - The IP address the server listens to. When empty, the
 *  server listens to all the interfaces.</li>
 *  <li><code>mailPort</code> (optional) - The port used by the server. Default is
 *  <code>25</code>.</li>
 *  <li><code>mailTlsKey</code> (optional) - The key used to secure the incoming mail.</li>
 *  <li><code>mailTlsCertificate</code> (optional) - The certificate used to secure the
 *  incoming mail.</li>
 *  <li><code>mailTlsRequired</code> (optional) - Whether TLS is required before receiving emails.
 *  Default is <code>false</code>.</li>
 *  <li><code>mailMaxMessageSize</code> (optional) - The maximum message size. Default
 *  <code>-1</code>.</li>
 *  <li><code>mailMaxConnectionsPerSource</code> (optional) - The maximum number of simultaneous
 *  connections accepted from the same source. Default <code>-1</code>.</li>
 *  <li><code>mailServer</code> (optional) - Whether the mail server is enabled. Default is
 *  <code>true</code>.</li>
 * </ul>
 */
public record ReceiverSettings(boolean enabled, String emailDomain, String mailIp, int port,
                               String tlsKey, String tlsCertificate, boolean tlsRequired,
                               long maxMessageSize, int maxConnectionsPerSource,
                               @Nullable String disabledMessage) {

  public static ReceiverSettings fromSettings() {
    // Only the exact lower-case "false" disables the server, so "False" or "no" leave it enabled;
    // mailTlsRequired is true only for exactly "true", and a missing value is false. Strings are
    // trimmed, numbers take their defaults of 25 and -1 when absent, and the disabled message may
    // be null.
    return new ReceiverSettings(
        !"false".equals(GlobalSettings.getString("mailServer", "true")),
        GlobalSettings.getString("emailDomain", "").trim(),
        GlobalSettings.getString("mailIp", "").trim(),
        GlobalSettings.getInt("mailPort", 25),
        GlobalSettings.getString("mailTlsKey", "").trim(),
        GlobalSettings.getString("mailTlsCertificate", "").trim(),
        "true".equals(GlobalSettings.get("mailTlsRequired")),
        GlobalSettings.getLong("mailMaxMessageSize", -1),
        GlobalSettings.getInt("mailMaxConnectionsPerSource", -1),
        IncomingMailServer.getInstance().getDisabledMessage()
    );
  }

  /**
   * @return <code>true</code> if the incoming mail is secured with a TLS key and certificate.
   */
  public boolean hasTLS() {
    // The key and the certificate must both be set; either one alone counts as no TLS.
    return !this.tlsKey.isEmpty() && !this.tlsCertificate.isEmpty();
  }

  /**
   * @return A description of the address and port the server is expected to listen to.
   */
  public String listener() {
    // An empty mailIp is shown as "*" for all interfaces, so the defaults give "*:25".
    return (this.mailIp.isEmpty() ? "*" : this.mailIp)+":"+this.port;
  }

}
