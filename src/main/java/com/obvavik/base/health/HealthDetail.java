/*
 * One line of detail attached to a health check result, optionally about a specific target.
 */
package com.obvavik.base.health;

import com.obvavik.base.serial.OutputPrinter;

import org.jspecify.annotations.Nullable;

/**
 * A detail of a health check result.
 *
 * @param message What was found
 * @param target  What it is about (a setting, a file, an address), if any
 */
public record HealthDetail(String message, @Nullable String target) {

  public static HealthDetail of(String message) {
    return new HealthDetail(message, null);
  }

  public static HealthDetail of(String message, String target) {
    return new HealthDetail(message, target);
  }

  /** Prints this detail as a "detail" object. */
  void print(OutputPrinter out) {
    out.startObject("detail");
    out.field("message", this.message);
    if (this.target != null) out.field("target", this.target);
    out.endObject();
  }

}
