/*
 * A servlet request with its response: reads parameters, opens the database and sends errors in
 * the format that the request asks for.
 */
package com.obvavik.base.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;

/**
 * A request to a servlet and its response.
 */
public final class WebRequest {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  private int status = HttpServletResponse.SC_OK;

  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  public HttpServletRequest request() {
    return this.req;
  }

  public HttpServletResponse response() {
    return this.res;
  }

  /** Reads parameters as UTF-8 unless the request names its encoding. */
  public void ensureUtf8Request() {
    if (this.req.getCharacterEncoding() == null) try {
      this.req.setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public @Nullable String getParameter(String name) {
    return this.req.getParameter(name);
  }

  public String getParameter(String name, String defaultValue) {
    String value = this.req.getParameter(name);
    return value != null ? value : defaultValue;
  }

  /**
   * @return the parameter; a required one that is missing or empty sends a 400 and gives null
   */
  public @Nullable String getParameter(String name, boolean required) {
    String value = this.req.getParameter(name);
    if (required && (value == null || value.isEmpty())) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, RequireErrorID.PARAMETER_MISSING, "Parameter '" + name + "' is required");
      return null;
    }
    return value;
  }

  public boolean getBooleanParameter(String name, boolean defaultValue) {
    String value = this.req.getParameter(name);
    return value != null ? "true".equals(value) : defaultValue;
  }

  /** @return the database, or <code>null</code> after sending a 500 */
  public @Nullable Database getDatabase() {
    Database db = getDatabase(this.res);
    if (db == null) this.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    return db;
  }

  /** @return the database, or <code>null</code> after sending a 500 */
  public static @Nullable Database getDatabase(HttpServletResponse res) {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      LoggerFactory.getLogger(WebRequest.class).error("Unable to open the database", ex);
      try {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to open the database");
      } catch (IOException ignore) {
        // the client is gone
      }
      return null;
    }
  }

  /** @return the status sent so far */
  public int getStatus() {
    return this.status;
  }

  public boolean hasError() {
    return this.status >= 400;
  }

  public void sendError(int status, String message) {
    sendError(status, FrameworkErrorID.INVALID_PARAMETER, message);
  }

  public void sendError(int status, ErrorID id) {
    sendError(status, id, null);
  }

  public void sendError(int status, ErrorID id, @Nullable String message) {
    this.status = status;
    sendError(this.req, this.res, status, id, message);
  }

  public void sendError(int status, Exception ex) {
    sendError(status, FrameworkErrorID.EXCEPTION_CAUGHT, ex.getMessage());
  }

  public void sendError(Exception ex) {
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
  }

  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id) {
    sendError(req, res, status, id, null);
  }

  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex) {
    LoggerFactory.getLogger(WebRequest.class).error("Error while answering {}", req.getRequestURI(), ex);
    sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.EXCEPTION_CAUGHT, ex.getMessage());
  }

  /**
   * Answers with an error element (or JSON object) holding the status, the error ID and a message.
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id, @Nullable String message) {
    if (res.isCommitted()) return;
    res.reset();
    res.setStatus(status);
    try {
      UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
      out.startObject("error");
      out.field("status", status);
      out.field("id", id.id());
      out.optionalField("message", message);
      out.endObject();
      out.flush();
    } catch (IOException ex) {
      // the client is gone
    }
  }

}
