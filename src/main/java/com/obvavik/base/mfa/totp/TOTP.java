/*
 * Time-based one-time passwords (RFC 6238 over RFC 4226 HOTP) with base32 secrets.
 */
package com.obvavik.base.mfa.totp;

import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.model.Authenticator;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * TOTP with 30 second steps. The secret (base32, in the authenticator's confidential data) and the
 * "digits" (6 to 8) and "algorithm" (sha1, sha256, sha512) parameters define the codes.
 */
public final class TOTP {

  /**
   * Each character's index in this RFC 4648 alphabet is its 5-bit value, so base32 and unbase32
   * must keep using the same string.
   */
  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  /**
   * The same value sets the step in verify and the period written into the otpauth URL, so apps
   * and the server count steps alike.
   */
  private static final long STEP_SECONDS = 30;

  private TOTP() {}

  public static boolean isValidCodeLength(int digits) {
    return digits >= 6 && digits <= 8;
  }

  public static boolean isValidAlgorithm(String algorithm) {
    return switch (algorithm.toLowerCase(Locale.ROOT)) {
      case "sha1", "sha256", "sha512" -> true;
      default -> false;
    };
  }

  /** @return A new random 160-bit secret in base32. */
  public static String newSecret() {
    // 20 bytes are 160 bits, which base32 turns into exactly 32 characters with no leftover bits.
    byte[] key = new byte[20];
    new SecureRandom().nextBytes(key);
    return base32(key);
  }

  /** Records the code length and algorithm on the authenticator. */
  public static void setParameters(Authenticator authenticator, int digits, String algorithm) {
    authenticator.putParameter("digits", Integer.toString(digits));
    authenticator.putParameter("algorithm", algorithm.toLowerCase(Locale.ROOT));
  }

  private static int digits(Authenticator authenticator) {
    String d = authenticator.getParameter("digits");
    // An absent parameter falls back to 6 digits; a stored value that is not a number makes
    // Integer.parseInt throw NumberFormatException.
    return d == null ? 6 : Integer.parseInt(d);
  }

  private static String algorithm(Authenticator authenticator) {
    String a = authenticator.getParameter("algorithm");
    return a == null ? "sha1" : a;
  }

  /** @return The otpauth URL that authenticator apps read from a QR code. */
  public static String getAuthenticatorOTPAuthURL(Authenticator authenticator, String account, String issuer) {
    String secret = ConfidentialData.getData(authenticator);
    return "otpauth://totp/" + encode(issuer) + ":" + encode(account)
        + "?secret=" + secret + "&issuer=" + encode(issuer)
        + "&algorithm=" + algorithm(authenticator).toUpperCase(Locale.ROOT)
        + "&digits=" + digits(authenticator) + "&period=" + STEP_SECONDS;
  }

  /** @return <code>true</code> if the code is the one of the current, previous or next step. */
  public static boolean verify(Authenticator authenticator, String code) {
    String secret = ConfidentialData.getData(authenticator);
    // The code is trimmed and must be 6 to 8 digits before any HMAC is computed; an unreadable
    // secret refuses every code.
    if (secret == null || !code.trim().matches("[0-9]{6,8}")) return false;
    // For example, 1,700,000,000 seconds divided by 30 gives step 56,666,666.
    long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
    boolean ok = false;
    // The loop runs all three steps without stopping early, and MessageDigest.isEqual returns
    // false for codes of different length.
    for (long s = step - 1; s <= step + 1; s++) {
      String expected = code(secret, s, digits(authenticator), algorithm(authenticator));
      ok |= MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), code.trim().getBytes(StandardCharsets.US_ASCII));
    }
    return ok;
  }

  /** @return The code of a time step (RFC 4226 dynamic truncation). */
  public static String code(String secret, long step, int digits, String algorithm) {
    try {
      // For example, "sha256" becomes the JCA name "HmacSHA256" and "sha1" becomes "HmacSHA1".
      String name = "Hmac" + algorithm.toUpperCase(Locale.ROOT);
      Mac mac = Mac.getInstance(name);
      mac.init(new SecretKeySpec(unbase32(secret), name));
      // The step is the 8-byte big-endian counter that RFC 4226 feeds to the HMAC.
      byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
      // The offset ranges from 0 to 15, so reading offset + 3 stays inside even the 20-byte SHA-1
      // output.
      int offset = h[h.length - 1] & 0x0f;
      // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value is never
      // negative.
      int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16) | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
      String otp = Integer.toString(binary % (int) Math.pow(10, digits));
      // For example, with 6 digits, 1,234,567 becomes 234567, and a remainder of 4567 is padded to
      // "004567".
      return "0".repeat(digits - otp.length()) + otp;
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static String encode(String s) {
    // URLEncoder turns spaces into "+", which the URL needs as %20; a literal "+" is already %2B
    // at this point.
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  static String base32(byte[] data) {
    StringBuilder out = new StringBuilder();
    int buffer = 0, bits = 0;
    for (byte b : data) {
      buffer = (buffer << 8) | (b & 0xff);
      bits += 8;
      while (bits >= 5) {
        out.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
        bits -= 5;
      }
    }
    // Leftover bits are padded with zeros on the right, and no "=" padding is added; one byte
    // gives two characters.
    if (bits > 0) out.append(BASE32.charAt((buffer << (5 - bits)) & 31));
    return out.toString();
  }

  static byte[] unbase32(String text) {
    String s = text.replace("=", "").replace(" ", "").toUpperCase(Locale.ROOT);
    // The buffer holds floor(5n/8) bytes, so 32 characters give 20 bytes, and trailing bits that
    // don't fill a byte are dropped.
    ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
    int buffer = 0, bits = 0;
    for (char c : s.toCharArray()) {
      int v = BASE32.indexOf(c);
      // This IllegalArgumentException is not a GeneralSecurityException, so it passes through
      // code() uncaught.
      if (v < 0) throw new IllegalArgumentException("Invalid base32 character " + c);
      buffer = (buffer << 5) | v;
      bits += 5;
      if (bits >= 8) {
        out.put((byte) (buffer >> (bits - 8)));
        bits -= 8;
      }
    }
    return out.array();
  }

}
