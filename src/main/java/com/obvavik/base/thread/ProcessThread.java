/*
 * A long task run in the background by the process manager, identified by an id and tied to a
 * group, which reports its stage and can be cancelled between steps.
 */
package com.obvavik.base.thread;

import com.obvavik.base.serial.UniversalPrinter;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Base class of the processes: subclasses implement process() and check isCancelled() between
 * their steps; run() records the final stage.
 */
public abstract class ProcessThread implements Runnable {

  private final String id = UUID.randomUUID().toString();
  private final String name;
  private final @Nullable Long groupID;
  private volatile ProcessStage stage = new ProcessStage(ProcessStage.Status.WAITING, null);
  private volatile boolean cancelled = false;
  private volatile boolean finished = false;

  protected ProcessThread(String name, @Nullable Long groupID) {
    this.name = name;
    this.groupID = groupID;
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  /** @return the id of the group the process works for, or null */
  public @Nullable Long getGroupID() {
    return this.groupID;
  }

  public ProcessStage getCurrentStatus() {
    return this.stage;
  }

  public boolean isFinished() {
    return this.finished;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  /** Asks the process to stop at its next step. */
  public void cancel() {
    this.cancelled = true;
  }

  protected void setStage(ProcessStage.Status status, @Nullable String message) {
    this.stage = new ProcessStage(status, message);
  }

  /**
   * Does the work and sets the final stage (COMPLETED, FAILED or CANCELLED).
   */
  protected abstract void process();

  @Override
  public final void run() {
    setStage(ProcessStage.Status.RUNNING, null);
    try {
      process();
    } catch (RuntimeException ex) {
      setStage(ProcessStage.Status.FAILED, "Unexpected error: " + ex.getMessage());
    } finally {
      this.finished = true;
    }
  }

  /** Writes the id, name, group, status and message of the process. */
  public void print(UniversalPrinter out) {
    ProcessStage current = this.stage;
    out.startObject("thread");
    out.field("id", this.id);
    out.field("name", this.name);
    out.optionalField("groupid", this.groupID == null ? null : this.groupID.toString());
    out.field("status", current.getStatus().toString().toLowerCase());
    out.optionalField("message", current.getMessage());
    out.endObject();
  }
}
