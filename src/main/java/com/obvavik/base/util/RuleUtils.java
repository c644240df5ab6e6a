/*
 * Small rules shared by the services: generated passwords, file names and extensions.
 */
package com.obvavik.base.util;

import java.security.SecureRandom;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Generates passwords, cleans folder paths and lists the file extensions that may be harmful.
 */
public final class RuleUtils {

  private static final String PASSWORD_CHARACTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  private static final SecureRandom RANDOM = new SecureRandom();

  private static final Set<String> UPLOAD = Set.of("bat", "cmd", "com", "dll", "exe", "jar", "js", "jsp", "msi", "ps1", "scr", "sh", "vbs");

  /** The upload extensions, and the pages and pictures that a browser would run scripts in. */
  private static final Set<String> ATTACHMENT = Stream.concat(UPLOAD.stream(), Stream.of("htm", "html", "svg", "xhtml"))
      .collect(Collectors.toUnmodifiableSet());

  private RuleUtils() {
  }

  /** @return a random password of this length, of letters and digits that cannot be mistaken */
  public static String generatePassword(int length) {
    StringBuilder password = new StringBuilder(length);
    for (int i = 0; i < length; i++) password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
    return password.toString();
  }

  /** @return the path with each character that a folder name may not hold replaced by '_' */
  public static String replaceNonFolderCharsKeepSlashes(String path) {
    return path.replaceAll("[^\\p{L}\\p{N}/._\\- ]", "_");
  }

  /** @return the extensions (lower case) that only administrators may upload */
  public static Set<String> forbiddenUploadExtensions() {
    return UPLOAD;
  }

  /** @return the extensions (lower case) that no comment may have as attachment */
  public static Set<String> forbiddenAttachmentExtensions() {
    return ATTACHMENT;
  }

}
