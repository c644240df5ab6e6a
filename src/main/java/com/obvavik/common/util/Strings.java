/*
 * Null-safe helpers for strings.
 */
package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Null-safe string checks and splitting.
 */
public final class Strings {

  private Strings() {
  }

  /** @return true when the value is null or has no character. */
  public static boolean isEmpty(@Nullable String value) {
    return value == null || value.isEmpty();
  }

  /** @return true when both values are null or equal. */
  public static boolean equals(@Nullable String a, @Nullable String b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Splits the value at each separator, trims each part and leaves out the empty ones.
   *
   * @return the parts, e.g. "a, b,,c" gives [a, b, c]
   */
  public static List<String> split(String value, char separator) {
    List<String> parts = new ArrayList<>();
    int start = 0;
    while (start <= value.length()) {
      int end = value.indexOf(separator, start);
      if (end < 0) end = value.length();
      String part = value.substring(start, end).trim();
      if (!part.isEmpty()) parts.add(part);
      start = end + 1;
    }
    return parts;
  }

}
