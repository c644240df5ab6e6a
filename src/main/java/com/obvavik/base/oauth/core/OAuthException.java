/*
 * Raised when an OAuth operation (code or token) cannot complete.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.base.FoundationException;

/**
 * Thrown by the OAuth model when a code or token cannot be issued.
 */
public final class OAuthException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public OAuthException(String message) {
    super(message);
  }

}
