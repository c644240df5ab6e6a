/*
 * The health checks of the AI service, in the "ai" category: its configuration must name a valid
 * http or https endpoint and a model, and must not send the API key without TLS to another
 * machine. Skipped when AI is disabled.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Registers the AI health checks.
 */
public final class AIHealthChecks {

  private AIHealthChecks() {
  }

  /** Registers the AI checks of the specified configuration against the service. */
  public static void registerAll(HealthCheckHelper service, AIConfig config) {
    service.register(new ConfigCheck(config));
  }

  /** Checks the AI configuration without connecting to the service. */
  private record ConfigCheck(AIConfig config) implements HealthCheckAction {

    @Override
    public String id() { return "ai-config"; }

    @Override
    public String title() { return "AI configuration"; }

    @Override
    public String category() { return "ai"; }

    @Override
    public String target() { return this.config.isEnabled() ? this.config.endpoint() : "aiEndpoint"; }

    @Override
    public HealthCheck execute(HealthLevel level) {
      if (!this.config.isEnabled()) return skip(HealthLevel.BASIC, "AI is disabled: aiEndpoint is not set");
      URI uri;
      try {
        uri = new URI(this.config.endpoint());
      } catch (URISyntaxException ex) {
        uri = null;
      }
      String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      if (uri == null || uri.getHost() == null || !(scheme.equals("http") || scheme.equals("https"))) {
        return fail(HealthLevel.BASIC, "Invalid AI endpoint aiEndpoint=" + this.config.endpoint())
            .withRemediation("Set aiEndpoint to the http or https URL of the AI service.");
      }
      if (this.config.model().isEmpty()) {
        return fail(HealthLevel.BASIC, "aiModel is not set")
            .withRemediation("Set aiModel to the model the AI service should use.");
      }
      String host = uri.getHost().toLowerCase(Locale.ROOT);
      boolean local = host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]");
      if (scheme.equals("http") && !local && this.config.hasApiKey()) {
        return fail(HealthLevel.BASIC, "The AI API key is sent to " + host + " without TLS")
            .withRemediation("Use an https URL in aiEndpoint.");
      }
      return pass(HealthLevel.BASIC, "AI requests are sent to " + host + " using the model " + this.config.model());
    }

  }

}
