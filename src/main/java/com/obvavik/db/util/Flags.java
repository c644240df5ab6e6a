/*
 * Flag strings: a flag is one character in a string, such as the submit preferences of a member.
 */
package com.obvavik.db.util;

import org.jspecify.annotations.Nullable;

/**
 * Adds and removes one-character flags.
 */
public final class Flags {

  private Flags() {
  }

  /** @return the flags with this flag, added at the end when missing */
  public static String add(@Nullable String flags, char flag) {
    String f = flags == null ? "" : flags;
    return f.indexOf(flag) == -1 ? f + flag : f;
  }

  /** @return the flags without this flag */
  public static String remove(@Nullable String flags, char flag) {
    return flags == null ? "" : flags.replace(String.valueOf(flag), "");
  }

}
