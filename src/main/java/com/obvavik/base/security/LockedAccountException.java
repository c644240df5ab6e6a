/*
 * Raised when a sign-in is refused because the account is locked out.
 */
package com.obvavik.base.security;

import com.obvavik.base.FoundationException;

/**
 * Thrown by a password check when too many failed attempts locked the account.
 */
public final class LockedAccountException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public LockedAccountException(String message) {
    super(message);
  }

}
