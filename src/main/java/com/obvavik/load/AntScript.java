/*
 * Stand-in for running an Ant build script over the loading zone: no Ant engine is part of this
 * program, so the step runs nothing and fails with a message saying so.
 */
package com.obvavik.load;

import java.util.List;

/**
 * The Ant script step of a loading thread; a cancellable step (see the thread cancel generator).
 */
public final class AntScript implements LoadingThreadAction {

  @Override
  public String description() {
    return "Running Ant script";
  }

  @Override
  public String run(LoadingThread thread, List<IncomingFile> files) {
    return "Ant scripts cannot run on this server";
  }
}
