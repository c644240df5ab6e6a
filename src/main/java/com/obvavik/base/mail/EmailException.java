/*
 * Raised when an email cannot be built or sent.
 */
package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;

/**
 * Thrown by {@link Emails} when a message cannot be built or handed to the SMTP relay.
 */
public final class EmailException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public EmailException(String message) {
    super(message);
  }

  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

}
