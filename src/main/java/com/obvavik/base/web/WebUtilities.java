/*
 * Helpers of the servlets: the printer for the answer, the access log and the redirect from
 * deprecated paths.
 */
package com.obvavik.base.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

/**
 * Helpers shared by the servlets.
 */
public final class WebUtilities {

  private WebUtilities() {}

  /**
   * @return the output type a request asks for: JSON when its "format" parameter or its Accept
   *         header says so, else XML
   */
  public static OutputType getOutputType(HttpServletRequest req) {
    String format = req.getParameter("format");
    if (format != null) return "json".equalsIgnoreCase(format) ? OutputType.JSON : OutputType.XML;
    String accept = req.getHeader("Accept");
    return accept != null && accept.contains("application/json") && !accept.contains("xml") ? OutputType.JSON : OutputType.XML;
  }

  /**
   * @return a printer that writes the answer to the response when flushed, its content type set
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) throws IOException {
    OutputType type = getOutputType(req);
    res.setContentType(type.mediaType() + ";charset=utf-8");
    return UniversalPrinter.newWriter(type, res.getWriter());
  }

  /**
   * Redirects a request that reached a servlet through a path other than the current one.
   *
   * @param current The current path of the servlet, such as "/api/member-data/*"
   * @return <code>true</code> if the request was redirected
   */
  public static boolean checkDeprecatedServlet(HttpServletRequest req, HttpServletResponse res, String current) {
    String base = current.endsWith("/*") ? current.substring(0, current.length() - 2) : current;
    if (base.equals(req.getServletPath())) return false;
    String path = req.getPathInfo() != null ? req.getPathInfo() : "";
    String query = req.getQueryString() != null ? "?" + req.getQueryString() : "";
    res.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
    res.setHeader("Location", req.getContextPath() + base + path + query);
    return true;
  }

  public static void logAccess(HttpServletRequest req, int status, String service, long start, AccessEvent.Permission permission) {
    logAccess(req, status, service, start, permission, null, null);
  }

  public static void logAccess(HttpServletRequest req, int status, String service, long start, AccessEvent.Permission permission,
      @Nullable Long groupId, @Nullable String groupName) {
    AccessEvent.log(req.getRequestURI(), status, service, System.currentTimeMillis() - start, permission, groupId, groupName);
  }

}
