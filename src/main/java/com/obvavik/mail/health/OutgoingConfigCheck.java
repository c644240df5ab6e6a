/*
 * Validates the outgoing SMTP settings without connecting to the relay. It walks a fixed sequence
 * of rules and returns on the first that matches, so a run reports at most one problem. The rules
 * run from a disabled relay, through a bad port and a missing password, to missing TLS,
 * conflicting flags and port/mode mismatches. isLoopback lets a plaintext relay on the local
 * machine pass instead of warn.
 */
package com.obvavik.mail.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthDetail;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.mail.health.OutgoingSettings.Mode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Check that the configuration of the outgoing mail is safe, without connecting to the relay.
 *
 * <p>Parameters:
 * <ul>
 *  <li><code>smtpServerAddress</code> (optional) - The host of the SMTP relay. When empty, the
 *  outgoing mail is disabled and the check is skipped, unless credentials are configured.</li>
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
public final class OutgoingConfigCheck extends MailCheck {

  public static final String ID = "mail-outgoing-config";

  private final OutgoingSettings settings;

  public OutgoingConfigCheck(OutgoingSettings settings) {
    this.settings = settings;
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String title() {
    return "Outgoing mail configuration";
  }

  @Override
  public String target() {
    // When disabled, the relay string would only be a bare ":port", so the name of the missing
    // setting is reported as the target instead.
    return settings.isDisabled() ? "smtpServerAddress" : settings.relay();
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (settings.isDisabled()) {
      // Credentials without a host are treated as a mistake rather than an intentional shutdown,
      // so this fails instead of skipping.
      if (settings.hasAuthentication()) {
        return fail(HealthLevel.BASIC,
            "SMTP credentials are configured but smtpServerAddress is not set, so no mail is sent")
          .withRemediation("Set smtpServerAddress to the host of the SMTP relay, " +
              "or remove smtpServerUsername and "
              +"smtpServerPassword if outgoing mail is meant to be disabled.");
      }
      return skip(HealthLevel.BASIC,
          "Outgoing mail is disabled: smtpServerAddress is not set");
    }

    // portNumber returns -1 for anything non-numeric or outside 1 to 65535, e.g. "abc", "0" or
    // "70000", and all of these fail here.
    int port = settings.portNumber();
    if (port < 0) {
      return fail(HealthLevel.BASIC,
          "Invalid SMTP port smtpServerPort="+settings.port())
        .withRemediation("Set smtpServerPort"
            +" to the port of the SMTP relay, typically 587 for STARTTLS or 465 for implicit TLS.");
    }

    // hasAuthentication looks only at the username, so a username with an empty password is caught
    // here, before any TLS rule.
    if (settings.hasAuthentication() && settings.password().isEmpty()) {
      return fail(HealthLevel.BASIC,
          "smtpServerUsername is set but "
          +"smtpServerPassword is empty")
        .withRemediation("Set smtpServerPassword"
            +", or remove smtpServerUsername"+
            " if the relay does not require authentication.");
    }

    List<HealthDetail> details = new ArrayList<>();
    // The transport detail is built before the TLS rules because every result from here on
    // attaches it.
    details.add(HealthDetail.of("Transport: "+describe(settings.mode())+", "
        +(settings.hasAuthentication() ? "authenticated" : "no authentication"), settings.relay()));

    // Computed once and used both to excuse plaintext and to choose the local-relay pass further
    // down.
    boolean loopback = isLoopback(settings.host());
    // For plaintext to a non-local relay, credentials make this a fail because the password would
    // cross the network unencrypted; without credentials it is only a warning.
    if (settings.mode() == Mode.NONE && !loopback) {
      if (settings.hasAuthentication()) {
        return fail(HealthLevel.BASIC,
            "SMTP credentials are sent to " + settings.relay() + " without TLS")
          .withRemediation("Enable STARTTLS (smtpServerSTARTTLS=true, usually on port 587) " +
            "or implicit TLS (smtpServerSSL=true, usually on port 465) so that the credentials and messages are encrypted.")
          .withDetails(details);
      }
      return warn(HealthLevel.BASIC, "Mail is sent to " + settings.relay() + " without TLS")
        .withRemediation("TLS is strongly recommended: enable STARTTLS (smtpServerSTARTTLS=true) " +
            "or implicit TLS (smtpServerSSL=true) if the relay supports it.")
        .withDetails(details);
    }
    // mode() gives IMPLICIT whenever ssl is set, so with both flags on STARTTLS is ignored; this
    // is only a warning because the connection is still encrypted.
    if (settings.ssl() && settings.starttls()) {
      return warn(HealthLevel.BASIC,
          "Both smtpServerSSL and smtpServerSTARTTLS"
          +" are enabled, only implicit TLS is used")
        .withRemediation("Enable only one: smtpServerSSL=true for implicit TLS "
            +"(usually port 465) or smtpServerSTARTTLS=true for STARTTLS "
            +"(usually port 587).")
        .withDetails(details);
    }
    // The port rules compare against the parsed number, so a configured "0587" is also seen as
    // 587.
    if (settings.mode() == Mode.IMPLICIT && port == 587) {
      return warn(HealthLevel.BASIC,
          "Implicit TLS is enabled on port 587, which normally uses STARTTLS")
        .withRemediation("Check the relay documentation: use smtpServerSTARTTLS"
            +"=true on port 587, or smtpServerSSL=true on port 465.")
        .withDetails(details);
    }
    if (settings.mode() == Mode.STARTTLS && port == 465) {
      return warn(HealthLevel.BASIC,
          "STARTTLS is enabled on port 465, which normally uses implicit TLS")
        .withRemediation("Check the relay documentation: use smtpServerSSL"
            +"=true on port 465, or smtpServerSTARTTLS=true on port 587.")
        .withDetails(details);
    }
    // Reached only for a loopback host in NONE mode, since a non-loopback NONE host has already
    // returned above.
    if (loopback && settings.mode() == Mode.NONE) {
      details.add(HealthDetail.of("The relay is on the loopback interface, so mail does not "
          +"leave this server without TLS"));
      return pass(HealthLevel.BASIC, "Mail is sent through the local relay "+settings.relay())
        .withDetails(details);
    }
    // The STARTTLS pass carries a caveat because this mode only requests the upgrade.
    if (settings.mode() == Mode.STARTTLS) {
      details.add(HealthDetail.of("STARTTLS is opportunistic: ObvaVik sends in plaintext if "
          +"the relay does not advertise STARTTLS"));
    }
    return pass(HealthLevel.BASIC,
        "Mail is sent to "+settings.relay()+" using "+describe(settings.mode()))
      .withDetails(details);
  }

  /**
   * The switch expression covers every Mode constant without a default, so adding a constant to
   * the enum makes this fail to compile until it is handled.
   */
  private static String describe(Mode mode) {
    return switch (mode) {
      case NONE -> "no TLS";
      case STARTTLS -> "STARTTLS";
      case IMPLICIT -> "implicit TLS";
    };
  }

  /**
   * Whether the specified host (IP address literal or name) is a loopback address.
   *
   * <p>IP addresses literals are recognized without resolving them, so no DNS lookup is performed.
   *
   * @param host The host, possibly between <code>[</code> and <code>]</code>.
   *
   * @return <code>true</code> if the host is a loopback address.
   */
  static boolean isLoopback(String host) {
    // Trimming and lower-casing first lets "LOCALHOST " and "[::1]" compare equal to the literal
    // forms below.
    String h = host.trim().toLowerCase(Locale.ROOT);
    if (h.startsWith("[") && h.endsWith("]")) {
      h = h.substring(1, h.length() - 1);
    }
    // Any name under the localhost label counts, e.g. "mail.localhost", and no lookup is done.
    if ("localhost".equals(h) || h.endsWith(".localhost")) {
      return true;
    }
    if (IPV4_LOOPBACK.matcher(h).matches()) {
      return true;
    }
    // Only literal IPv6 addresses are considered, to avoid resolving host names through DNS
    if (!IPV6_LITERAL.matcher(h).matches()) {
      return false;
    }
    // Valid literals such as "::1" or "0:0:0:0:0:0:0:1" yield true, and an UnknownHostException
    // yields false.
    try {
      return InetAddress.getByName(h).isLoopbackAddress();
    } catch (UnknownHostException ex) {
      return false;
    }
  }

  private static final Pattern IPV4_LOOPBACK =
      Pattern.compile("^127(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$");

  /**
   * Accepts any run of hex digits, colons and dots that contains at least one colon, so host names
   * without a colon never reach InetAddress.
   */
  private static final Pattern IPV6_LITERAL =
      Pattern.compile("^[0-9a-f:.]*:[0-9a-f:.]*$");

}
