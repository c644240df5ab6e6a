/*
 * Starts and stops the mail of the program: the incoming mail server.
 */
package com.obvavik.lifecycle;

import com.obvavik.mail.IncomingMailServer;

/**
 * The mail module.
 */
public final class MailModule {

  private MailModule() {
  }

  /** Starts the incoming mail server from the current settings. */
  public static void initMail() {
    IncomingMailServer.getInstance().start();
  }

  /** Stops the incoming mail server. */
  public static void stopMail() {
    IncomingMailServer.getInstance().stop();
  }

}
