/*
 * A failed upload of one part, carrying the HTTP status to answer with.
 */
package com.obvavik.load.servlets;

/**
 * Thrown while saving the parts of a multipart upload; the handler sends httpCode() and the
 * message.
 */
public final class UploadException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int httpCode;

  public UploadException(int httpCode, String message) {
    super(message);
    this.httpCode = httpCode;
  }

  /** @return the HTTP status code for the response */
  public int httpCode() {
    return this.httpCode;
  }
}
