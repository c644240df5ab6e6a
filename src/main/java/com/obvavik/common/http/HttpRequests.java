/*
 * Helpers for HTTP requests and responses.
 */
package com.obvavik.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for servlets: header values, request bodies, content length and compression.
 */
public final class HttpRequests {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequests.class);

  private HttpRequests() {
  }

  /**
   * Makes a value safe for a response header: control characters, which could end the header
   * and start another, are removed.
   */
  public static String toSafeHeader(String value) {
    StringBuilder safe = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c >= 0x20 && c != 0x7F) safe.append(c);
    }
    return safe.toString();
  }

  /**
   * Reads and drops the request body, at most <code>max</code> bytes, so that the client can
   * read the response of a refused request; a read error only ends the reading.
   */
  public static void consumeInputStream(HttpServletRequest req, long max) {
    try (InputStream in = req.getInputStream()) {
      byte[] buffer = new byte[8192];
      long left = max;
      while (left > 0) {
        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (n < 0) break;
        left -= n;
      }
    } catch (IOException ex) {
      LOGGER.debug("Unable to consume request body", ex);
    }
  }

  /** Sets the Content-Length header, unless the length is unknown (negative). */
  public static void setContentLength(HttpServletResponse res, long length) {
    if (length >= 0) res.setContentLengthLong(length);
  }

  /**
   * @return true for text, XML, JSON, JavaScript and SVG media types, which gain from GZip; false
   *         for null or other types
   */
  public static boolean isCompressible(@Nullable String mediaType) {
    if (mediaType == null) return false;
    String type = mediaType.toLowerCase(Locale.ROOT);
    int semicolon = type.indexOf(';');
    if (semicolon >= 0) type = type.substring(0, semicolon).trim();
    return type.startsWith("text/") || type.endsWith("xml") || type.endsWith("json")
        || type.endsWith("javascript");
  }

  /**
   * @return true when an Accept-Encoding header of the request accepts gzip (or any coding
   *         with "*") with a quality above 0
   */
  public static boolean acceptsGZipCompression(HttpServletRequest req) {
    for (String header : Collections.list(req.getHeaders("Accept-Encoding"))) {
      for (String coding : header.split(",")) {
        String[] parts = coding.split(";");
        String name = parts[0].trim().toLowerCase(Locale.ROOT);
        if (!"gzip".equals(name) && !"*".equals(name)) continue;
        boolean accepted = true;
        for (int i = 1; i < parts.length; i++) {
          String param = parts[i].trim().toLowerCase(Locale.ROOT);
          if (param.startsWith("q=")) {
            try {
              accepted = Double.parseDouble(param.substring(2)) > 0;
            } catch (NumberFormatException ex) {
              accepted = false;
            }
          }
        }
        if (accepted) return true;
      }
    }
    return false;
  }

}
