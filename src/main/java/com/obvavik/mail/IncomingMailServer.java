/*
 * The state of the incoming mail server. No mail port is opened here: the server is a stand-in
 * that counts as running when the settings enable it ("mailServer" not "false", "emailDomain" set
 * and a valid "mailPort"), and otherwise reports why it is not running. It remembers the TLS files
 * it started with, so a caller can tell when they changed on disk.
 */
package com.obvavik.mail;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The incoming mail server, started from the global settings on first use.
 */
public final class IncomingMailServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailServer.class);

  private static final IncomingMailServer INSTANCE = new IncomingMailServer();

  /** Why the server is not running; <code>null</code> while it runs. */
  private volatile @Nullable String disabledMessage;

  /** The last modification time of each TLS file when the server started, 0 if missing. */
  private final Map<String, Long> files = new HashMap<>();

  private IncomingMailServer() {
    start();
  }

  public static IncomingMailServer getInstance() {
    return INSTANCE;
  }

  /**
   * Starts the server from the current settings, or records why it cannot run.
   */
  public synchronized void start() {
    this.files.clear();
    for (String key : new String[] {"mailTlsKey", "mailTlsCertificate"}) {
      String path = GlobalSettings.getString(key, "").trim();
      if (!path.isEmpty()) this.files.put(path, new File(path).lastModified());
    }
    String domain = GlobalSettings.getString("emailDomain", "").trim();
    int port = GlobalSettings.getInt("mailPort", 25);
    if ("false".equals(GlobalSettings.getString("mailServer", "true"))) {
      this.disabledMessage = "The incoming mail server is disabled: mailServer=false";
    } else if (domain.isEmpty()) {
      this.disabledMessage = "The incoming mail server is not running: emailDomain is not set";
    } else if (port <= 0 || port > 65535) {
      this.disabledMessage = "The incoming mail server did not start: invalid port mailPort=" + port;
    } else {
      this.disabledMessage = null;
      LOGGER.info("Incoming mail server started on port {} for {}", port, domain);
      return;
    }
    LOGGER.info(this.disabledMessage);
  }

  /**
   * Stops the server.
   */
  public synchronized void stop() {
    this.files.clear();
    this.disabledMessage = "The incoming mail server is stopped";
    LOGGER.info(this.disabledMessage);
  }

  /**
   * @return why the server is not running, <code>null</code> if it runs
   */
  public @Nullable String getDisabledMessage() {
    return this.disabledMessage;
  }

  /**
   * @return <code>true</code> if a TLS file the server started with was changed, created or
   *         deleted since
   */
  public synchronized boolean filesModified() {
    for (Map.Entry<String, Long> e : this.files.entrySet()) {
      if (new File(e.getKey()).lastModified() != e.getValue()) return true;
    }
    return false;
  }

}
