/*
 * A multi-factor challenge issued to a member for one authenticator.
 */
package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.UniversalPrinter;

/**
 * A challenge: its id, the authenticator's public id and type, and when it expires (ms).
 */
public record Challenge(String id, String authenticator, AuthenticatorType type, long expires) {

  /** Writes the challenge as a "challenge" object. */
  public void print(UniversalPrinter out) {
    out.startObject("challenge");
    out.field("id", this.id);
    out.field("authenticator", this.authenticator);
    out.field("type", this.type.id());
    out.field("expires", this.expires);
    out.endObject();
  }

}
