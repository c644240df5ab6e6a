/*
 * Handles the messages received by the incoming mail server; callers only need its limit on the
 * size of a message, read from the setting "mailMaxMessageSize".
 */
package com.obvavik.mail;

import com.obvavik.common.properties.GlobalSettings;

/**
 * The handler of incoming messages.
 */
public final class IncomingMailHandler {

  /** The limit used when "mailMaxMessageSize" is not a positive number: 10 MB. */
  private static final long DEFAULT_MAX_MESSAGE_SIZE = 10L * 1024 * 1024;

  private IncomingMailHandler() {
  }

  /**
   * @return the maximum size of an incoming message in bytes: "mailMaxMessageSize" when it is
   *         positive, the default limit otherwise
   */
  public static long getMaxMessageSize() {
    long size = GlobalSettings.getLong("mailMaxMessageSize", -1);
    return size > 0 ? size : DEFAULT_MAX_MESSAGE_SIZE;
  }

}
