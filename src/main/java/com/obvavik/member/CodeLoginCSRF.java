package com.obvavik.member;

import com.obvavik.base.rule.HostRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/// Checks that a code login request comes from the same origin as the target host.
///
/// The target must be the website address or a known non-external host.
/// A present `Sec-Fetch-Site` header must be `same-origin`.
///
/// A present `Origin` must match the target origin; a `null` origin is rejected.
/// A referrer is checked only without an `Origin`.
///
/// Without `Origin` or `Referer`, the request is trusted only if `Sec-Fetch-Site` is `same-origin`.
final class CodeLoginCSRF {

  private static final String FETCH_SITE = "Sec-Fetch-Site";

  private CodeLoginCSRF() { }

  static boolean isTrusted(HttpServletRequest request, Database db) throws QueryFailedException {
    String server = request.getServerName();
    if (server == null || server.isBlank()) return false;
    boolean known = server.equalsIgnoreCase(GlobalSettings.getWebsiteAddress());
    if (!known) {
      Host host = HostRule.resolveHost(db, server);
      known = host != null && !host.isExternal();
    }
    return isTrusted(request, GlobalSettings.getWebsiteScheme(), GlobalSettings.getWebsitePort(), known);
  }

  static boolean isTrusted(HttpServletRequest request, String scheme, int port, boolean knownHost) {
    if (!knownHost) return false;
    String site = request.getHeader(FETCH_SITE);
    if (site != null && !"same-origin".equals(site)) return false;
    Origin expected = Origin.target(scheme, request.getServerName(), port);
    if (expected == null) return false;

    String origin = request.getHeader("Origin");
    if (origin != null) return expected.equals(Origin.parse(origin, true));
    String referrer = request.getHeader("Referer");
    if (referrer != null) return expected.equals(Origin.parse(referrer, false));
    return "same-origin".equals(site);
  }

  private record Origin(String scheme, String host, int port) {

    static Origin target(String scheme, String host, int port) {
      if (scheme == null || host == null || host.isBlank()) return null;
      String normalisedScheme = scheme.toLowerCase(Locale.ROOT);
      if (!"http".equals(normalisedScheme) && !"https".equals(normalisedScheme)) return null;
      if (port < 1 || port > 65535) return null;
      return new Origin(normalisedScheme, host.toLowerCase(Locale.ROOT), port);
    }

    static Origin parse(String raw, boolean requireBareOrigin) {
      try {
        URI uri = new URI(raw);
        if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) return null;
        if (requireBareOrigin && ((uri.getRawQuery() != null) ||
            (uri.getRawPath() != null && !uri.getRawPath().isEmpty()))) return null;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return null;
        int port = uri.getPort();
        if (port == -1) port = "https".equalsIgnoreCase(scheme) ? 443 : 80;
        return target(scheme, host, port);
      } catch (URISyntaxException ex) {
        return null;
      }
    }
  }
}
