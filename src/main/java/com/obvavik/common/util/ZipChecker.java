/*
 * Checks a ZIP file before it is unpacked.
 */
package com.obvavik.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;

/**
 * Checks that a ZIP file can be read, uses only stored or deflated entries, holds no entry path
 * leaving its folder, and does not expand to far more than its own size (a ZIP bomb).
 *
 * <p>Call {@link #check()}, then {@link #hasError()} and {@link #getError()}.
 */
public final class ZipChecker {

  /** The most entries allowed. */
  private static final int MAX_ENTRIES = 100_000;

  /** Expanded data above this size must not exceed {@link #MAX_RATIO} times the file size. */
  private static final long RATIO_THRESHOLD = 100_000_000L;

  private static final long MAX_RATIO = 100;

  private final File file;

  private @Nullable String error;

  public ZipChecker(File file) {
    this.file = file;
  }

  /**
   * Reads the whole file, inflating every entry, and records the first problem found.
   */
  public void check() {
    this.error = null;
    long limit = Math.max(RATIO_THRESHOLD, this.file.length() * MAX_RATIO);
    try (ZipFile zip = new ZipFile(this.file)) {
      if (zip.size() > MAX_ENTRIES) {
        this.error = "Too many entries: " + zip.size();
        return;
      }
      long total = 0;
      byte[] buffer = new byte[8192];
      for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement();
        if (entry.getMethod() != ZipEntry.STORED && entry.getMethod() != ZipEntry.DEFLATED) {
          this.error = "Unsupported compression method " + entry.getMethod() + " for " + entry.getName();
          return;
        }
        if (!isSafePath(entry.getName())) {
          this.error = "Unsafe entry path " + entry.getName();
          return;
        }
        // The declared sizes may lie, so the bytes are counted as they are inflated
        try (InputStream in = zip.getInputStream(entry)) {
          for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            total += n;
            if (total > limit) {
              this.error = "Expanded size exceeds " + limit + " bytes";
              return;
            }
          }
        }
      }
    } catch (IOException ex) {
      this.error = "Unreadable ZIP file: " + ex.getMessage();
    }
  }

  /** @return true when the last check found a problem. */
  public boolean hasError() {
    return this.error != null;
  }

  /** @return the problem found by the last check, or null. */
  public @Nullable String getError() {
    return this.error;
  }

  private static boolean isSafePath(String name) {
    String path = name.replace('\\', '/');
    if (path.startsWith("/") || path.matches("^[A-Za-z]:.*")) return false;
    for (String segment : path.split("/")) {
      if ("..".equals(segment)) return false;
    }
    return true;
  }

}
