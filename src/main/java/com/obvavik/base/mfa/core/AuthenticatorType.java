/*
 * The kinds of second factor a member can register.
 */
package com.obvavik.base.mfa.core;

import org.jspecify.annotations.Nullable;

/**
 * An authenticator type, stored by its id (e.g. "totp") in the authenticator's type.
 */
public enum AuthenticatorType {
  TOTP("totp"),
  EMAIL_OTP("email-otp"),
  SMS_OTP("sms-otp"),
  WEBAUTHN("webauthn"),
  RECOVERY("recovery");

  private final String id;

  AuthenticatorType(String id) {
    this.id = id;
  }

  public String id() {
    return this.id;
  }

  /** @return The type with this id, <code>null</code> if none. */
  public static @Nullable AuthenticatorType fromId(@Nullable String id) {
    for (AuthenticatorType t : values()) {
      if (t.id.equals(id)) return t;
    }
    return null;
  }

}
