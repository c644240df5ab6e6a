/*
 * Thrown when a connection to the database cannot be opened.
 */
package com.obvavik.db;

/**
 * Thrown when a connection to the database cannot be opened.
 */
public class OpenDatabaseException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public OpenDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }

}
