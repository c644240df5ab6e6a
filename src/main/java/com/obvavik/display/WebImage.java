/*
 * An image that a servlet can write to an HTTP response.
 */
package com.obvavik.display;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An image served over HTTP, with its content type and headers.
 */
public interface WebImage {

  /** Writes the whole image, with its headers, to the response. */
  void write(HttpServletResponse res) throws IOException;

  /** Writes the image for the request, which may allow a "Not Modified" answer instead. */
  void write(HttpServletRequest req, HttpServletResponse res) throws IOException;

}
