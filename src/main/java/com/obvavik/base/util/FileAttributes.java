/*
 * Attributes found when a file of a loading zone was inspected, kept in a properties file in a
 * hidden ".attributes" folder beside it.
 */
package com.obvavik.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Reads, saves and clears the stored attributes of a file.
 */
public final class FileAttributes {

  /** The hidden folder holding the attributes of the files of its parent folder. */
  public static final String FOLDER = ".attributes";

  private FileAttributes() {
  }

  private static File store(File file) {
    return new File(new File(file.getParentFile(), FOLDER), file.getName() + ".properties");
  }

  /** @return the stored attributes of the file, empty when there are none */
  public static Properties get(File file) {
    Properties attributes = new Properties();
    File store = store(file);
    if (store.isFile()) {
      try (InputStream in = Files.newInputStream(store.toPath())) {
        attributes.load(in);
      } catch (IOException ex) {
        // Unreadable attributes count as none, the file is inspected again
        attributes.clear();
      }
    }
    return attributes;
  }

  /** Replaces the stored attributes of the file. */
  public static void save(File file, Properties attributes) throws IOException {
    File store = store(file);
    Files.createDirectories(store.getParentFile().toPath());
    try (OutputStream out = Files.newOutputStream(store.toPath())) {
      attributes.store(out, null);
    }
  }

  /** Removes the stored attributes of the file, if any. */
  public static void clear(File file) {
    store(file).delete();
  }
}
