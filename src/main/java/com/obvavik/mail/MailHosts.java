/*
 * The host names that mail treats as internal, i.e. the hosts of the database that are not
 * external. They are cached, and the cache is cleared whenever a host is created, renamed or set
 * internal or external.
 */
package com.obvavik.mail;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The cache of internal mail hosts.
 */
public final class MailHosts {

  /** The names of the internal hosts; <code>null</code> until loaded, or after a clear. */
  private static volatile @Nullable Set<String> internalHosts;

  private MailHosts() {
  }

  /**
   * Clears the cached internal hosts, so they are read again from the database on next use.
   */
  public static void clearInternalHosts() {
    internalHosts = null;
  }

}
