/*
 * The base of the favicon images that are served and kept in the persistent cache.
 */
package com.obvavik.url;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A favicon with its last modification time and entity tag, answering conditional requests with
 * "304 Not Modified".
 */
public abstract class FaviconImage implements Serializable {

  private static final long serialVersionUID = 20261204L;

  private final long lastModified;
  private final String etag;

  protected FaviconImage(long lastModified, String etag) {
    this.lastModified = lastModified;
    this.etag = etag;
  }

  /** @return when the image was last modified, in milliseconds since the epoch */
  public long getLastModified() {
    return this.lastModified;
  }

  /** @return the quoted entity tag of the image */
  public String getETag() {
    return this.etag;
  }

  /** Writes the whole image, with its headers, to the response. */
  public abstract void write(HttpServletResponse res) throws IOException;

  /**
   * Answers "304 Not Modified" when the request's If-None-Match names this image's tag or, without
   * it, when If-Modified-Since is not older than the image; otherwise writes the content.
   */
  public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String match = req.getHeader("If-None-Match");
    boolean notModified;
    if (match != null) {
      notModified = match.contains(this.etag) || "*".equals(match.trim());
    } else {
      long since;
      try {
        since = req.getDateHeader("If-Modified-Since");
      } catch (IllegalArgumentException ex) {
        since = -1;
      }
      // HTTP dates have whole seconds.
      notModified = since >= 0 && this.lastModified / 1000 <= since / 1000;
    }
    if (notModified) {
      writeCommonHeaders(res);
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    } else {
      writeContent(req, res);
    }
  }

  /** Writes the content for the request; by default the same as {@link #write(HttpServletResponse)}. */
  protected void writeContent(HttpServletRequest req, HttpServletResponse res) throws IOException {
    write(res);
  }

  /** Sets the headers sent both with the content and with "304 Not Modified". */
  protected void writeCommonHeaders(HttpServletResponse res) {
    res.setHeader("ETag", this.etag);
  }

}
