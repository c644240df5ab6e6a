/*
 * Thrown when a transaction cannot be committed.
 */
package com.obvavik.db;

/**
 * Thrown when a transaction cannot be committed.
 */
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public CommitTransactionException(String message, Throwable cause) {
    super(message, cause);
  }

}
