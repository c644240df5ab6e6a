/*
 * Thrown when a query or an update fails.
 */
package com.obvavik.db;

/**
 * Thrown when a query or an update fails.
 */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public QueryFailedException(String message, Throwable cause) {
    super(message, cause);
  }

}
