/*
 * Raised when a phone number cannot be read as an international number.
 */
package com.obvavik.base.mfa.sms;

/**
 * Thrown by {@link PhoneNumber#of(String)} for a number that is not a valid E.164 number.
 */
public final class InvalidPhoneNumber extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidPhoneNumber(String message) {
    super(message);
  }

}
