/*
 * The program's settings, from the properties file given at start.
 */
package com.obvavik.common.properties;

import java.io.IOException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the global settings (see {@link Settings} and {@link SettingsFile#GLOBAL}). A value that
 * is missing or cannot be parsed gives the default value that the caller passes.
 */
public final class GlobalSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSettings.class);

  private GlobalSettings() {
  }

  /**
   * Loads the settings file, and the other settings files in its folder, at start.
   *
   * @throws IOException if the file cannot be read
   */
  public static void init(Path file) throws IOException {
    Settings.load(file);
  }

  /** @return the value of the key, null when it is not set */
  public static @Nullable String get(String key) {
    return Settings.getString(SettingsFile.GLOBAL, key, null);
  }

  /** @return the value of the key, null when it is not set */
  public static @Nullable String getString(String key) {
    return get(key);
  }

  /** @return the value of the key, or the default value when it is not set */
  public static String getString(String key, String defaultValue) {
    String value = get(key);
    return value == null ? defaultValue : value;
  }

  /** @return the value of the key as an int, or the default value */
  public static int getInt(String key, int defaultValue) {
    long value = getLong(key, defaultValue);
    return value == (int) value ? (int) value : defaultValue;
  }

  /** @return the value of the key as a long, or the default value */
  public static long getLong(String key, long defaultValue) {
    String value = get(key);
    if (value == null || value.isBlank()) return defaultValue;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      LOGGER.warn("Setting {} is not a number: '{}', using {}", key, value, defaultValue);
      return defaultValue;
    }
  }

  /** @return true for "true" and false for "false" (any case), else the default value */
  public static boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key);
    if (value != null && value.trim().equalsIgnoreCase("true")) return true;
    if (value != null && value.trim().equalsIgnoreCase("false")) return false;
    return defaultValue;
  }

  /** @return the host name of the website, "webSiteAddress" (default "localhost") */
  public static String getWebsiteAddress() {
    return getString("webSiteAddress", "localhost").trim();
  }

  /** @return the scheme of the website, "webSiteScheme" (default "http") */
  public static String getWebsiteScheme() {
    return getString("webSiteScheme", "http").trim();
  }

  /**
   * @return the port of the website, "webSitePort", by default the port the program listens on
   *         ("http.port", default 8080)
   */
  public static int getWebsitePort() {
    return getInt("webSitePort", getInt("http.port", 8080));
  }

}
