/*
 * The outcome of checking the response to a multi-factor challenge.
 */
package com.obvavik.base.mfa.core;

/**
 * Result of a challenge check; {@link #id()} is the lower-case name written as status.
 */
public enum ChallengeResult {
  /** The response is right. */
  SUCCESS,
  /** The response is wrong. */
  FAILED,
  /** The challenge is unknown or belongs to another authenticator. */
  INVALID,
  /** The challenge is too old. */
  EXPIRED,
  /** Too many wrong responses: the challenge is void. */
  LOCKED_OUT;

  public String id() {
    return name().toLowerCase().replace('_', '-');
  }

}
