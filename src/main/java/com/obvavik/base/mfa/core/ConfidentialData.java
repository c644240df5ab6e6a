/*
 * Encrypts an authenticator's secret (TOTP key, email, phone, backup codes) at rest.
 */
package com.obvavik.base.mfa.core;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.model.Authenticator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;

/**
 * The authenticator's data is stored AES-GCM encrypted (base64 of IV then ciphertext) under a key
 * derived from the server key.
 */
public final class ConfidentialData {

  private static final SecureRandom RANDOM = new SecureRandom();

  private ConfidentialData() {}

  private static SecretKeySpec key() throws GeneralSecurityException {
    byte[] k = MessageDigest.getInstance("SHA-256").digest(("mfa-data:" + Base64.getEncoder().encodeToString(SecurityUtils.serverKey())).getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(k, "AES");
  }

  /** Encrypts and stores the data in the authenticator. */
  public static void setData(Authenticator authenticator, String data) {
    try {
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
      authenticator.setData(Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array()));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to encrypt authenticator data", ex);
    }
  }

  /** @return The decrypted data, <code>null</code> if there is none or it cannot be read. */
  public static @Nullable String getData(Authenticator authenticator) {
    String stored = authenticator.getData();
    if (stored == null) return null;
    try {
      byte[] raw = Base64.getDecoder().decode(stored);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, 12));
      return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      return null;
    }
  }

}
