/*
 * Runs process threads in the background and finds them again by id, so they can be cancelled.
 */
package com.obvavik.base.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * The single registry of the running process threads; finished ones are dropped when a new one
 * starts.
 */
public final class ProcessManager {

  private static final ProcessManager INSTANCE = new ProcessManager();

  private final Map<String, ProcessThread> threads = new ConcurrentHashMap<>();

  private ProcessManager() {
  }

  public static ProcessManager getInstance() {
    return INSTANCE;
  }

  /** Registers the process and runs it in a new daemon thread. */
  public void start(ProcessThread process) {
    this.threads.values().removeIf(ProcessThread::isFinished);
    this.threads.put(process.getId(), process);
    Thread thread = new Thread(process, "process-" + process.getId());
    thread.setDaemon(true);
    thread.start();
  }

  /** @return the process with this id, or null if there is none */
  public @Nullable ProcessThread getThread(String id) {
    return this.threads.get(id);
  }

  /**
   * Asks the process with this id to stop.
   *
   * @return false if there is no such process
   */
  public boolean cancel(String id) {
    ProcessThread process = this.threads.get(id);
    if (process == null) return false;
    process.cancel();
    return true;
  }
}
