/*
 * Applies the log settings to logback: "logLevel" sets the level of the root logger (default
 * INFO), "logLevel.<logger>" the level of one logger, and "logFolder" makes the root logger also
 * write to server.log in that folder. reloadIfChanged applies them again after the settings were
 * reloaded, only when they differ from the ones read before.
 */
package com.obvavik.base.logback;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Configures logback from the global settings.
 */
public final class XLogConfigurator {

  private static final String LEVEL = "logLevel";
  private static final String FOLDER = "logFolder";
  private static final String FILE_APPENDER = "FILE";

  private XLogConfigurator() {
  }

  /** @return the current log settings, by key */
  public static Map<String, String> getLogSettings() {
    Set<String> keys = Settings.keySet(SettingsFile.GLOBAL);
    keys.addAll(Settings.keySet(SettingsFile.GLOBAL_DEFAULT));
    Map<String, String> settings = new TreeMap<>();
    for (String key : keys) {
      String value = GlobalSettings.get(key);
      if (value != null && (key.equals(FOLDER) || key.equals(LEVEL) || key.startsWith(LEVEL + "."))) {
        settings.put(key, value.trim());
      }
    }
    return settings;
  }

  /**
   * Applies the current log settings if they differ from the specified previous ones.
   */
  public static void reloadIfChanged(Map<String, String> previous) {
    Map<String, String> current = getLogSettings();
    if (current.equals(previous) || !(LoggerFactory.getILoggerFactory() instanceof LoggerContext context)) return;
    // Loggers whose level is no longer set follow their parent again
    for (String key : previous.keySet()) {
      if (key.startsWith(LEVEL + ".")) context.getLogger(key.substring(LEVEL.length() + 1)).setLevel(null);
    }
    ch.qos.logback.classic.Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    root.setLevel(Level.toLevel(current.get(LEVEL), Level.INFO));
    for (Map.Entry<String, String> e : current.entrySet()) {
      if (e.getKey().startsWith(LEVEL + ".")) {
        context.getLogger(e.getKey().substring(LEVEL.length() + 1)).setLevel(Level.toLevel(e.getValue(), null));
      }
    }
    if (!current.getOrDefault(FOLDER, "").equals(previous.getOrDefault(FOLDER, ""))) {
      var old = root.getAppender(FILE_APPENDER);
      if (old != null) {
        root.detachAppender(old);
        old.stop();
      }
      Path folder = logFolder();
      if (folder != null) root.addAppender(fileAppender(context, folder));
    }
    root.info("Log settings applied: {}", current);
  }

  /** @return the folder of the log files, <code>null</code> when logs are not written to files */
  static @Nullable Path logFolder() {
    String folder = GlobalSettings.getString(FOLDER, "").trim();
    return folder.isEmpty() ? null : Path.of(folder);
  }

  private static FileAppender<ILoggingEvent> fileAppender(LoggerContext context, Path folder) {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(context);
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
    encoder.start();
    FileAppender<ILoggingEvent> appender = new FileAppender<>();
    appender.setContext(context);
    appender.setName(FILE_APPENDER);
    appender.setFile(folder.resolve("server.log").toString());
    appender.setEncoder(encoder);
    appender.start();
    return appender;
  }

}
