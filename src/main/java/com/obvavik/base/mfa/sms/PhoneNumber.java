/*
 * A phone number normalised to E.164 ("+" then 8 to 15 digits).
 */
package com.obvavik.base.mfa.sms;

/**
 * A phone number in E.164 form; {@link #toString()} returns it, e.g. "+61412345678".
 */
public record PhoneNumber(String e164) {

  /**
   * Parses a number typed by a user: spaces, dots, dashes and brackets are dropped, a leading "00"
   * becomes "+", and the result must be "+" followed by 8 to 15 digits not starting with 0.
   */
  public static PhoneNumber of(String raw) throws InvalidPhoneNumber {
    String s = raw.trim().replaceAll("[\\s.()\\-]", "");
    if (s.startsWith("00")) s = "+" + s.substring(2);
    if (!s.matches("\\+[1-9][0-9]{7,14}")) throw new InvalidPhoneNumber("Not an international phone number: " + raw);
    return new PhoneNumber(s);
  }

  @Override
  public String toString() {
    return e164;
  }

}
