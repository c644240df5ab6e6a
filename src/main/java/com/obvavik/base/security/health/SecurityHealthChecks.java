/*
 * The health checks of the security settings, in the "security" category: the website is served
 * over HTTPS unless it is local, multi-factor authentication is enabled, and the secret of the ID
 * tokens, when set, is long enough for HS256.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.mfa.MFA;
import com.obvavik.common.properties.GlobalSettings;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

/**
 * Registers the security health checks.
 */
public final class SecurityHealthChecks {

  /** The shortest ID token secret accepted, in bytes: the size of an HS256 hash. */
  private static final int MIN_SECRET_BYTES = 32;

  private SecurityHealthChecks() {
  }

  /** Registers the security checks against the service. */
  public static void registerAll(HealthCheckHelper service) {
    service.register(new Check("security-https", "Website over HTTPS", "webSiteScheme", SecurityHealthChecks::https));
    service.register(new Check("security-mfa", "Multi-factor authentication", "mfaEnabled", SecurityHealthChecks::mfa));
    service.register(new Check("security-id-token", "ID token secret", "idTokenSecret", SecurityHealthChecks::idToken));
  }

  private static HealthCheck https(HealthCheckAction check) {
    String host = GlobalSettings.getWebsiteAddress().toLowerCase(Locale.ROOT);
    if ("https".equalsIgnoreCase(GlobalSettings.getWebsiteScheme())) {
      return check.pass(HealthLevel.BASIC, "The website " + host + " is served over HTTPS");
    }
    if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
      return check.pass(HealthLevel.BASIC, "The website is served over HTTP on the local machine only");
    }
    return check.fail(HealthLevel.BASIC, "Passwords and session cookies are sent to " + host + " without TLS")
        .withRemediation("Serve the website over HTTPS and set webSiteScheme=https.");
  }

  private static HealthCheck mfa(HealthCheckAction check) {
    if (MFA.isEnabled()) {
      return check.pass(HealthLevel.BASIC, "Members can use multi-factor authentication");
    }
    return check.warn(HealthLevel.BASIC, "Multi-factor authentication is disabled: mfaEnabled=false")
        .withRemediation("Set mfaEnabled=true so that members can protect their accounts with a second factor.");
  }

  private static HealthCheck idToken(HealthCheckAction check) {
    String secret = GlobalSettings.getString("idTokenSecret", "");
    if (secret.isEmpty()) return check.skip(HealthLevel.BASIC, "ID tokens are disabled: idTokenSecret is not set");
    int bytes = secret.getBytes(StandardCharsets.UTF_8).length;
    if (bytes < MIN_SECRET_BYTES) {
      return check.fail(HealthLevel.BASIC, "idTokenSecret is only " + bytes + " bytes long")
          .withRemediation("Set idTokenSecret to a random secret of at least " + MIN_SECRET_BYTES + " bytes.");
    }
    return check.pass(HealthLevel.BASIC, "ID tokens are signed with a secret of " + bytes + " bytes");
  }

  /** A security check: its names and the function that builds its result. */
  private record Check(String id, String title, String target, Function<HealthCheckAction, HealthCheck> run)
      implements HealthCheckAction {

    @Override
    public String category() { return "security"; }

    @Override
    public HealthCheck execute(HealthLevel level) {
      return this.run.apply(this);
    }

  }

}
