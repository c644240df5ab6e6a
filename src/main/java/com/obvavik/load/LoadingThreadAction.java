/*
 * One step of a loading thread, run over the files of the loading zone.
 */
package com.obvavik.load;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A step of {@link LoadingThread}; a long step checks {@link LoadingThread#isCancelled()} between
 * files.
 */
public interface LoadingThreadAction {

  /** @return what the step does, the thread's message while it runs */
  String description();

  /**
   * @param thread The thread running the step
   * @param files  The files to load
   *
   * @return null when loading may go on, otherwise why it failed
   * @throws IOException if a file cannot be read
   */
  @Nullable String run(LoadingThread thread, List<IncomingFile> files) throws IOException;
}
