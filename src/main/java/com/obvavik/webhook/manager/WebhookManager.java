/*
 * Holds the webhook settings: whether webhooks are sent ("webhookEnabled", default true) and how
 * long to wait for an endpoint ("webhookTimeout", in milliseconds, default 10000), read again
 * after the settings are reloaded.
 */
package com.obvavik.webhook.manager;

import com.obvavik.common.properties.GlobalSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the webhooks.
 */
public final class WebhookManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  private static volatile boolean enabled = true;

  private static volatile int timeout = 10_000;

  private WebhookManager() {
  }

  /** Reads the webhook settings again. */
  public static void updateSettings() {
    enabled = GlobalSettings.getBoolean("webhookEnabled", true);
    int t = GlobalSettings.getInt("webhookTimeout", 10_000);
    timeout = t > 0 ? t : 10_000;
    LOGGER.debug("Webhooks {}, timeout {} ms", enabled ? "enabled" : "disabled", timeout);
  }

}
