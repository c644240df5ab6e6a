/*
 * File helpers that keep paths inside a base folder.
 */
package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Resolves, relativises and copies files, refusing any path that leaves its base folder.
 */
public final class Files {

  private Files() {
  }

  /**
   * Resolves a path under a base folder; ".." segments are allowed only while the result stays
   * inside the base.
   *
   * @param base the base folder
   * @param path the path relative to the base ("/a/b.xml" and "a/b.xml" are the same)
   * @return the file, which may not exist
   * @throws IOException if the path is invalid or leaves the base folder
   */
  public static File descendantFile(File base, String path) throws IOException {
    Path root = normalize(base);
    Path file;
    try {
      file = root.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
    } catch (java.nio.file.InvalidPathException ex) {
      throw new IOException("Invalid path: " + path, ex);
    }
    if (!file.startsWith(root)) throw new IOException("Path outside of the base folder: " + path);
    return file.toFile();
  }

  /** @return true when the file is the folder itself or lies beneath it. */
  public static boolean isDescendantOf(File folder, File file) {
    return normalize(file).startsWith(normalize(folder));
  }

  /**
   * @return the path of the file relative to the base folder, with "/" separators and no leading
   *         slash, e.g. "styles/a.css"
   * @throws IOException if the file is not under the base folder
   */
  public static String path(File base, File file) throws IOException {
    Path root = normalize(base);
    Path target = normalize(file);
    if (!target.startsWith(root)) throw new IOException(file + " is not in " + base);
    return root.relativize(target).toString().replace(File.separatorChar, '/');
  }

  /** Copies all the bytes of the file to the stream, which stays open. */
  public static void copy(File file, OutputStream out) throws IOException {
    java.nio.file.Files.copy(file.toPath(), out);
  }

  private static Path normalize(File file) {
    return file.toPath().toAbsolutePath().normalize();
  }

}
