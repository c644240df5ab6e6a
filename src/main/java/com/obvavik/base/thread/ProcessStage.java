/*
 * The state of a process thread at one moment: a status and an optional message.
 */
package com.obvavik.base.thread;

import org.jspecify.annotations.Nullable;

/**
 * An immutable snapshot of where a process thread stands.
 */
public final class ProcessStage {

  /** The life of a process: waiting to start, running, then completed, failed or cancelled. */
  public enum Status { WAITING, RUNNING, COMPLETED, FAILED, CANCELLED }

  private final Status status;
  private final @Nullable String message;

  public ProcessStage(Status status, @Nullable String message) {
    this.status = status;
    this.message = message;
  }

  public Status getStatus() {
    return this.status;
  }

  /** @return a text or XML message describing the stage, or null */
  public @Nullable String getMessage() {
    return this.message;
  }
}
