/*
 * Decides which cross-origin callers may make credentialed requests.
 */
package com.obvavik.base.security;

import com.obvavik.base.rule.HostRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Host;

import java.net.URI;
import java.net.URISyntaxException;

import org.jspecify.annotations.Nullable;

/**
 * Cross-origin rules: an origin is acceptable when its host is the website address, a known
 * non-external host, or listed in the setting "corsOrigins" (comma separated origins).
 */
public final class CORS {

  private CORS() {}

  /**
   * @return <code>true</code> if the origin (e.g. "https://example.org") may send credentialed requests.
   */
  public static boolean isAcceptableOrigin(@Nullable String origin, Database db) throws DatabaseException {
    if (origin == null) return false;
    for (String allowed : GlobalSettings.getString("corsOrigins", "").split(",")) {
      if (!allowed.isBlank() && allowed.trim().equalsIgnoreCase(origin)) return true;
    }
    String host = hostOf(origin);
    if (host == null) return false;
    if (host.equalsIgnoreCase(GlobalSettings.getWebsiteAddress())) return true;
    Host known = HostRule.resolveHost(db, host);
    return known != null && !known.isExternal();
  }

  /** @return The host of an origin or URL, <code>null</code> if it has none. */
  static @Nullable String hostOf(String url) {
    try {
      String scheme = new URI(url).getScheme();
      if (scheme == null || !scheme.toLowerCase().startsWith("http")) return null;
      return new URI(url).getHost();
    } catch (URISyntaxException ex) {
      return null;
    }
  }

}
