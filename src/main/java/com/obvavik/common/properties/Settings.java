/*
 * All the settings files, loaded together and reloaded on request.
 */
package com.obvavik.common.properties;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the {@link SettingsFile}s as properties, read as UTF-8. The global file is the one given to
 * {@link GlobalSettings#init(Path)}; the others are read from its folder when they exist.
 */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /** The global settings file; null until loaded. */
  private static volatile @Nullable Path global;

  /** The loaded files; a reload replaces the whole map. */
  private static volatile Map<SettingsFile, Properties> files = new EnumMap<>(SettingsFile.class);

  /** The web application folder of the servlet context, when it has one on disk. */
  private static volatile @Nullable String contextFolder;

  private Settings() {
  }

  /**
   * Reloads all the settings files from the folder of the global settings file.
   *
   * @param context the servlet context: its folder on disk, if any, becomes the context path
   *                unless the "webapp" setting is given
   * @param required true to fail when the global settings cannot be read; false to log the
   *                 failure and keep the settings loaded before
   * @throws IllegalStateException if required and the settings cannot be read
   */
  public static void init(ServletContext context, boolean required) {
    String real = context.getRealPath("/");
    if (real != null) contextFolder = real;
    Path file = global;
    try {
      if (file == null) throw new IOException("No settings file was given at start");
      load(file);
    } catch (IOException ex) {
      if (required) throw new IllegalStateException("Unable to load settings", ex);
      LOGGER.error("Unable to reload settings, keeping the current ones", ex);
    }
  }

  /**
   * Loads the global settings file and the other settings files beside it.
   *
   * @throws IOException if the global settings file cannot be read
   */
  static synchronized void load(Path file) throws IOException {
    Map<SettingsFile, Properties> loaded = new EnumMap<>(SettingsFile.class);
    Path folder = file.toAbsolutePath().getParent();
    for (SettingsFile f : SettingsFile.values()) {
      String name = f.filename();
      if (name != null && Files.isRegularFile(folder.resolve(name))) loaded.put(f, read(folder.resolve(name), null));
    }
    loaded.put(SettingsFile.GLOBAL, read(file, loaded.get(SettingsFile.GLOBAL_DEFAULT)));
    files = loaded;
    global = file;
    LOGGER.info("Loaded settings {} and {}", file, loaded.keySet());
  }

  private static Properties read(Path file, @Nullable Properties defaults) throws IOException {
    Properties properties = new Properties(defaults);
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    return properties;
  }

  /** @return true when the file was loaded */
  public static boolean isDefined(SettingsFile file) {
    return files.containsKey(file);
  }

  /** @return a sorted copy of the keys set in the file itself (not its defaults); empty if not loaded */
  public static Set<String> keySet(SettingsFile file) {
    Set<String> keys = new TreeSet<>();
    Properties properties = files.get(file);
    if (properties != null) properties.keySet().forEach(key -> keys.add(key.toString()));
    return keys;
  }

  /**
   * @return the value of the key in the file, or in the global defaults for GLOBAL; the default
   *         value when it is not set
   */
  public static @Nullable String getString(SettingsFile file, String key, @Nullable String defaultValue) {
    Properties properties = files.get(file);
    return properties == null ? defaultValue : properties.getProperty(key, defaultValue);
  }

  /**
   * @return the absolute path of the web application folder (templates, help files): the
   *         "webapp" setting, else the servlet context's folder, else "webapp" under "appData"
   */
  public static String getContextPath() {
    String folder = getString(SettingsFile.GLOBAL, "webapp", contextFolder);
    if (folder == null) folder = Path.of(getString(SettingsFile.GLOBAL, "appData", "data"), "webapp").toString();
    return Path.of(folder).toAbsolutePath().normalize().toString();
  }

}
