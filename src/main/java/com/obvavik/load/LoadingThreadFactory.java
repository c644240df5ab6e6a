/*
 * Creates the loading threads that load the files of a loading zone into a group.
 */
package com.obvavik.load;

import java.util.List;

/**
 * Makes loading threads with the default steps: the files are checked (PSML validation) before
 * they are loaded.
 */
public final class LoadingThreadFactory {

  private LoadingThreadFactory() {
  }

  /**
   * @param username    The member who loads the files, named in the thread's name
   * @param contributor Whether the member may add and edit the links of the documents; the
   *                    documents loaded here carry no links, so the load is the same either way
   * @param groupid     The id of the group the files are loaded into
   * @param groupname   The name of that group
   * @param zone        The zone holding the files
   * @return a new thread, not started
   */
  public static LoadingThread createDefault(String username, boolean contributor, Long groupid, String groupname, LoadingZone zone) {
    return new LoadingThread("Loading files of " + username + " into " + groupname, groupid, zone, List.of(new ValidatePSML()));
  }
}
