/*
 * MD5 digest of a string, as lowercase hexadecimal.
 */
package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Computes MD5 hashes, used for ETags and identifiers, never for security.
 */
public final class MD5 {

  private MD5() {
  }

  /**
   * @param text the text to hash, encoded as UTF-8
   * @return the 32 lowercase hexadecimal digits of its MD5 digest
   */
  public static String hash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide MD5
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @param data the bytes to hash
   * @return the 32 lowercase hexadecimal digits of their MD5 digest
   */
  public static String hash(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide MD5
      throw new IllegalStateException(ex);
    }
  }

}
