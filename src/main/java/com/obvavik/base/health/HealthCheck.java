/*
 * The result of one health check: what was checked, at what level, the status, a message and,
 * optionally, a remediation and details. withRemediation and withDetails fill in the optional
 * parts and return the same result so calls can be chained.
 */
package com.obvavik.base.health;

import com.obvavik.base.serial.OutputPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The result of a health check.
 */
public final class HealthCheck {

  private final String id;
  private final String title;
  private final String category;
  private final String target;
  private final HealthLevel level;
  private final HealthStatus status;
  private final String message;
  private @Nullable String remediation;
  private final List<HealthDetail> details = new ArrayList<>();

  public HealthCheck(String id, String title, String category, String target, HealthLevel level,
      HealthStatus status, String message) {
    this.id = id;
    this.title = title;
    this.category = category;
    this.target = target;
    this.level = level;
    this.status = status;
    this.message = message;
  }

  public String id() { return this.id; }

  public String title() { return this.title; }

  public String category() { return this.category; }

  public String target() { return this.target; }

  public HealthLevel level() { return this.level; }

  public HealthStatus status() { return this.status; }

  public String message() { return this.message; }

  public @Nullable String remediation() { return this.remediation; }

  public List<HealthDetail> details() { return this.details; }

  /** Sets what to do about the problem reported; returns this result. */
  public HealthCheck withRemediation(String remediation) {
    this.remediation = remediation;
    return this;
  }

  /** Adds the specified details; returns this result. */
  public HealthCheck withDetails(List<HealthDetail> details) {
    this.details.addAll(details);
    return this;
  }

  /** Prints this result as a "check" object. */
  public void print(OutputPrinter out) {
    out.startObject("check");
    out.field("id", this.id);
    out.field("title", this.title);
    out.field("category", this.category);
    out.field("target", this.target);
    out.field("level", this.level.name().toLowerCase(Locale.ROOT));
    out.field("status", this.status.id());
    out.field("message", this.message);
    if (this.remediation != null) out.field("remediation", this.remediation);
    if (!this.details.isEmpty()) {
      out.startCollection("details", OutputPrinter.CollectionOption.JSON_ONLY);
      for (HealthDetail d : this.details) d.print(out);
      out.endCollection();
    }
    out.endObject();
  }

  @Override
  public String toString() {
    return this.id + " [" + this.status.id() + "] " + this.message;
  }

}
