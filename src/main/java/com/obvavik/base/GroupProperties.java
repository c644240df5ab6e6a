/*
 * The properties that a group or project sets over the defaults of the settings files
 * group.properties and project-default.properties. They are kept on disk, one properties file per
 * group under "appData"/groups, and cached in memory.
 */
package com.obvavik.base;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the overwritten properties of groups.
 */
public final class GroupProperties {

  /** Group ID to its overwritten properties, as last read or written. */
  private static final Map<Long, Properties> CACHE = new ConcurrentHashMap<>();

  private GroupProperties() {
  }

  /**
   * @param db    The database of the request.
   * @param group The group or project.
   *
   * @return a copy of the properties the group sets itself (empty when it sets none).
   *
   * @throws IOException If the group's properties file cannot be read.
   */
  public static Properties getOverwritten(Database db, Group group) throws IOException {
    Properties stored = CACHE.get(group.getId());
    if (stored == null) {
      stored = new Properties();
      Path file = file(group);
      if (Files.isRegularFile(file)) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
          stored.load(reader);
        }
      }
      CACHE.put(group.getId(), stored);
    }
    Properties copy = new Properties();
    copy.putAll(stored);
    return copy;
  }

  /**
   * Replaces the properties the group sets itself; with none, its file is removed.
   *
   * @throws IOException If the file cannot be written or removed.
   */
  public static void setOverwritten(Group group, Properties properties) throws IOException {
    Path file = file(group);
    CACHE.remove(group.getId());
    if (properties.isEmpty()) {
      Files.deleteIfExists(file);
      return;
    }
    Files.createDirectories(file.getParent());
    try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
      properties.store(writer, "Properties of group " + group.getName());
    }
  }

  /** Forgets the cached properties, so that they are read again from disk. */
  public static void clearCache() {
    CACHE.clear();
  }

  private static Path file(Group group) {
    return Path.of(GlobalSettings.getString("appData", "data"), "groups", group.getId() + ".properties");
  }

}
