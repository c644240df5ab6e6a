/*
 * The checked exception of the program's foundation classes.
 */
package com.obvavik.base;

/**
 * Thrown by foundation code (security, mail, rules) when an operation cannot complete.
 */
public class FoundationException extends Exception {

  private static final long serialVersionUID = 1L;

  public FoundationException(String message) {
    super(message);
  }

  public FoundationException(String message, Throwable cause) {
    super(message, cause);
  }

}
