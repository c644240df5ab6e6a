/*
 * Helpers for the URIs of group folders.
 */
package com.obvavik.db.util;

/**
 * Works on group URI strings.
 */
public final class GroupURIs {

  private GroupURIs() {
  }

  /** @return the URI without its trailing slashes, ready for a path to be appended */
  public static String truncatePath(String uri) {
    String path = uri;
    while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    return path;
  }

}
