/*
 * Thrown when the database cannot be reached or used.
 */
package com.obvavik.db;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the database cannot be reached or used.
 */
public class DatabaseException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }

}
