/*
 * Holds the health checks registered for one run and executes them. Dependencies run first, and
 * a check whose dependency failed, was skipped or could not tell is reported as skipped instead of
 * executed. A check that throws is reported as unknown. Also shares the small disk-space helpers
 * used by the checks of folders.
 */
package com.obvavik.base.health;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers and executes health checks.
 */
public final class HealthCheckHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckHelper.class);

  /** Below this free space, a folder check fails. */
  public static final long FAIL_FREE_SPACE = 100L * 1024 * 1024;

  /** Below this free space, a folder check warns. */
  public static final long WARN_FREE_SPACE = 1024L * 1024 * 1024;

  /** The checks in registration order, by ID. */
  private final Map<String, HealthCheckAction> checks = new LinkedHashMap<>();

  /**
   * Registers a check; a check with the same ID replaces the previous one.
   */
  public void register(HealthCheckAction check) {
    this.checks.put(check.id(), check);
  }

  /**
   * Executes every registered check included in the specified level, in registration order.
   *
   * @return the results
   */
  public List<HealthCheck> execute(HealthLevel level) {
    Map<String, HealthCheck> done = new HashMap<>();
    List<HealthCheck> results = new ArrayList<>();
    for (HealthCheckAction check : this.checks.values()) {
      if (check.minimumLevel().isIncludedIn(level)) results.add(run(check, level, done));
    }
    return results;
  }

  /**
   * Executes only the check with the specified ID (its dependencies run but are not returned).
   *
   * @return the result, or an empty list if no check has this ID
   */
  public List<HealthCheck> execute(String id, HealthLevel level) {
    HealthCheckAction check = this.checks.get(id);
    if (check == null) return List.of();
    if (!check.minimumLevel().isIncludedIn(level)) {
      return List.of(check.skip(check.minimumLevel(), "Not checked: this check requires the "
          + check.minimumLevel().name().toLowerCase() + " level"));
    }
    return List.of(run(check, level, new HashMap<>()));
  }

  private HealthCheck run(HealthCheckAction check, HealthLevel level, Map<String, HealthCheck> done) {
    HealthCheck result = done.get(check.id());
    if (result != null) return result;
    // Marks the check as running, so a dependency cycle ends instead of recursing
    done.put(check.id(), check.unknown(check.minimumLevel(), "Not checked: dependency cycle"));
    for (String dependency : check.dependencies()) {
      HealthCheckAction d = this.checks.get(dependency);
      if (d == null) continue;
      HealthCheck r = run(d, level, done);
      if (r.status() != HealthStatus.PASS && r.status() != HealthStatus.WARN) {
        result = check.skip(check.minimumLevel(), "Not checked: " + d.title() + " did not pass");
        done.put(check.id(), result);
        return result;
      }
    }
    try {
      result = check.execute(level);
    } catch (RuntimeException ex) {
      LOGGER.warn("Health check {} failed", check.id(), ex);
      result = check.unknown(check.minimumLevel(), "Unable to complete the check: " + ex);
    }
    done.put(check.id(), result);
    return result;
  }

  /**
   * Returns the space usable by this program on the file system of a folder, or of its nearest
   * existing parent when the folder does not exist yet.
   *
   * @return the usable space in bytes, or -1 if it cannot be read
   */
  public static long usableSpace(Path folder) {
    Path p = folder.toAbsolutePath();
    while (p != null && !Files.exists(p)) p = p.getParent();
    if (p == null) return -1;
    try {
      return Files.getFileStore(p).getUsableSpace();
    } catch (IOException ex) {
      return -1;
    }
  }

  /**
   * Checks the free space of a folder: fail below {@link #FAIL_FREE_SPACE}, warn below
   * {@link #WARN_FREE_SPACE}, pass otherwise.
   *
   * @return the result, or <code>null</code> if the space cannot be read
   */
  public static @Nullable HealthCheck checkFreeSpace(HealthCheckAction check, Path folder, String what) {
    long free = usableSpace(folder);
    if (free < 0) return null;
    String message = formatSize(free) + " free for the " + what;
    if (free < FAIL_FREE_SPACE) {
      return check.fail(HealthLevel.BASIC, "Only " + message)
          .withRemediation("Free some disk space on the volume of " + folder.toAbsolutePath() + ".");
    }
    if (free < WARN_FREE_SPACE) {
      return check.warn(HealthLevel.BASIC, "Only " + message)
          .withRemediation("Free some disk space on the volume of " + folder.toAbsolutePath() + ".");
    }
    return check.pass(HealthLevel.BASIC, message);
  }

  /** @return a size in bytes as a short text, e.g. "12.3 MB". */
  public static String formatSize(long bytes) {
    if (bytes < 1024) return bytes + " bytes";
    String[] units = {"KB", "MB", "GB", "TB"};
    double size = bytes;
    int unit = -1;
    while (size >= 1024 && unit < units.length - 1) {
      size /= 1024;
      unit++;
    }
    return String.format(java.util.Locale.ROOT, "%.1f %s", size, units[unit]);
  }

}
