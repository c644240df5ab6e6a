/*
 * The settings files of the program.
 */
package com.obvavik.common.properties;

import org.jspecify.annotations.Nullable;

/**
 * The settings files: GLOBAL is the file given at start; each other one is an optional file of
 * that name in the same folder.
 */
public enum SettingsFile {

  /** The program's settings, read by {@link GlobalSettings}. */
  GLOBAL(null),

  /** Default values for the global settings, used for a key that GLOBAL does not set. */
  GLOBAL_DEFAULT("global-default.properties"),

  /** Database settings. */
  DATABASE("database.properties"),

  /** Persistence settings. */
  JDO("jdo.properties"),

  /** Media types by file extension. */
  MIME("mime.properties"),

  /** Default group properties. */
  GROUP("group.properties"),

  /** Default project properties. */
  PROJECT_DEFAULT("project-default.properties");

  private final @Nullable String filename;

  SettingsFile(@Nullable String filename) {
    this.filename = filename;
  }

  /** @return the file name beside the global settings file, null for GLOBAL itself */
  @Nullable String filename() {
    return this.filename;
  }

}
