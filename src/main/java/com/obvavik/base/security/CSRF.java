/*
 * Cross-site request forgery checks on requests that carry the browser's ambient cookies.
 */
package com.obvavik.base.security;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * CSRF protection. A session's anti-CSRF token is {@link #getToken(HttpSession)}, sent back in the
 * "X-CSRF-Token" header or the "xcsrf" parameter. Requests without a token are judged by the
 * standard headers: a cross-site Sec-Fetch-Site, or an Origin or Referer of another host, is
 * refused.
 */
public final class CSRF {

  /** The request header carrying the anti-CSRF token. */
  public static final String HEADER = "X-CSRF-Token";

  private CSRF() {}

  /** @return The anti-CSRF token of the session. */
  public static String getToken(HttpSession session) {
    return SecurityUtils.hmac("csrf." + session.getId());
  }

  /**
   * @return <code>true</code> if the request is safe (GET, HEAD, OPTIONS), has no session, carries
   * the session's token, or comes from the same host by its headers.
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    String method = req.getMethod();
    if ("GET".equals(method) || "HEAD".equals(method) || "OPTIONS".equals(method)) return true;
    HttpSession session = req.getSession(false);
    if (session == null) return true;
    String token = req.getHeader(HEADER);
    if (token == null) token = req.getParameter("xcsrf");
    if (token != null) {
      return MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), getToken(session).getBytes(StandardCharsets.UTF_8));
    }
    return isSameSite(req);
  }

  /**
   * @return <code>true</code> unless the request's Sec-Fetch-Site, Origin or Referer shows it comes
   * from a site that is neither this host nor an acceptable CORS origin.
   */
  public static boolean validateOriginReferer(HttpServletRequest req, Database db) throws DatabaseException {
    String origin = req.getHeader("Origin");
    if (origin != null && !isSameSite(req) && CORS.isAcceptableOrigin(origin, db)) return true;
    return isSameSite(req);
  }

  private static boolean isSameSite(HttpServletRequest req) {
    String site = req.getHeader("Sec-Fetch-Site");
    if ("cross-site".equals(site)) return false;
    String source = req.getHeader("Origin");
    if (source == null || "null".equals(source)) source = req.getHeader("Referer");
    if (source == null) return !"null".equals(req.getHeader("Origin"));
    String host = CORS.hostOf(source);
    return host != null && host.equalsIgnoreCase(req.getServerName());
  }

}
