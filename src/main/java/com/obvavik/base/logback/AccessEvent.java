/*
 * An access to the server: who asked for which service, with what result and how long it took.
 */
package com.obvavik.base.logback;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes access events to the "access" logger.
 */
public final class AccessEvent {

  /** The permission that the service asks of the caller. */
  public enum Permission { ADMINISTRATOR, MEMBER, PROJECT_MANAGER, PUBLIC }

  private static final Logger LOGGER = LoggerFactory.getLogger("access");

  private AccessEvent() {}

  /**
   * @param path       The path asked for
   * @param status     The HTTP status of the answer
   * @param service    The service that answered
   * @param duration   How long it took, in milliseconds
   * @param permission The permission the service asks
   * @param groupId    The group, if any
   * @param groupName  The name of the group, if any
   */
  public static void log(String path, int status, String service, long duration, Permission permission, @Nullable Long groupId, @Nullable String groupName) {
    LOGGER.info("{} {} {} {}ms {} {}", status, service, path, duration, permission, groupName == null ? "" : groupName + " (" + groupId + ")");
  }

}
