/*
 * Health check of the folder the log files are written to (setting "logFolder"): it must be a
 * writable folder with enough free disk space. Skipped when logs are not written to files.
 */
package com.obvavik.base.logback;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Checks the storage of the log files.
 */
public final class LogStorageCheck implements HealthCheckAction {

  private final @Nullable Path folder;

  private LogStorageCheck(@Nullable Path folder) {
    this.folder = folder;
  }

  /** @return the check of the log folder currently set */
  public static LogStorageCheck fromSettings() {
    return new LogStorageCheck(XLogConfigurator.logFolder());
  }

  @Override
  public String id() { return "logs-storage"; }

  @Override
  public String title() { return "Log storage"; }

  @Override
  public String category() { return "logs"; }

  @Override
  public String target() { return this.folder != null ? this.folder.toAbsolutePath().toString() : "logFolder"; }

  @Override
  public HealthCheck execute(HealthLevel level) {
    if (this.folder == null) return skip(HealthLevel.BASIC, "Logs are not written to files: logFolder is not set");
    if (Files.exists(this.folder) && !(Files.isDirectory(this.folder) && Files.isWritable(this.folder))) {
      return fail(HealthLevel.BASIC, "The log folder is not a writable folder")
          .withRemediation("Make " + this.folder.toAbsolutePath() + " a folder writable by the program, or change logFolder.");
    }
    HealthCheck result = HealthCheckHelper.checkFreeSpace(this, this.folder, "logs");
    return result != null ? result : unknown(HealthLevel.BASIC, "Unable to read the free disk space of the log folder");
  }

}
