/*
 * One-time backup codes of a recovery authenticator.
 */
package com.obvavik.base.mfa.recovery;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of unused backup codes ("xxxx-xxxx" from an unambiguous alphabet), stored comma separated.
 */
public final class BackupCodes {

  private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";

  private static final SecureRandom RANDOM = new SecureRandom();

  private final List<String> codes;

  private BackupCodes(List<String> codes) {
    this.codes = codes;
  }

  /** @return The given number of new random codes. */
  public static BackupCodes newBackupCodes(int count) {
    List<String> codes = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      StringBuilder code = new StringBuilder();
      for (int j = 0; j < 8; j++) {
        if (j == 4) code.append('-');
        code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
      }
      codes.add(code.toString());
    }
    return new BackupCodes(codes);
  }

  /** @return The codes stored by {@link #asData()}. */
  public static BackupCodes fromData(String data) {
    return new BackupCodes(new ArrayList<>(data.isEmpty() ? List.of() : Arrays.asList(data.split(","))));
  }

  public String asData() {
    return String.join(",", this.codes);
  }

  public int remaining() {
    return this.codes.size();
  }

  /** Uses a code (case and dash insensitive): <code>true</code> if it was unused, it is then removed. */
  public boolean use(String code) {
    String typed = code.trim().toLowerCase().replace("-", "");
    return this.codes.removeIf(c -> c.replace("-", "").equals(typed));
  }

}
