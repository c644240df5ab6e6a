/*
 * The identity of an error that a generator or servlet reports.
 */
package com.obvavik.base.generator;

import java.util.Locale;

/**
 * An error ID, usually an enum constant: its id is the constant name in lower case with hyphens,
 * e.g. MEMBER_NOT_FOUND gives "member-not-found".
 */
public interface ErrorID {

  /** The constant name (enums provide it). */
  String name();

  /** The id written in error output. */
  default String id() {
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

}
