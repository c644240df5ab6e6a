/*
 * The settings of the AI service, read from the global settings: "aiEndpoint", the URL requests
 * are sent to (AI is disabled when it is empty), "aiModel", the model asked for, and whether an
 * API key ("aiApiKey") is set. The key itself is not kept here.
 */
package com.obvavik.ai.config;

import com.obvavik.common.properties.GlobalSettings;

/**
 * The AI configuration.
 *
 * @param endpoint  The URL of the AI service, empty when AI is disabled
 * @param model     The model asked for, possibly empty
 * @param hasApiKey Whether an API key is set
 */
public record AIConfig(String endpoint, String model, boolean hasApiKey) {

  /** @return the configuration of the current settings */
  public static AIConfig getInstance() {
    return new AIConfig(GlobalSettings.getString("aiEndpoint", "").trim(),
        GlobalSettings.getString("aiModel", "").trim(), !GlobalSettings.getString("aiApiKey", "").isBlank());
  }

  /** @return <code>true</code> if an endpoint is set */
  public boolean isEnabled() {
    return !this.endpoint.isEmpty();
  }

}
