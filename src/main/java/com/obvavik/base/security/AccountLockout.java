/*
 * Counts failed sign-ins and password reset attempts per identifier and locks after too many.
 */
package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * In-memory lockout of usernames and emails: after "lockoutMaxAttempts" failures (default 5)
 * within "lockoutMinutes" (default 15) the identifier is locked for that many minutes.
 */
public final class AccountLockout {

  private record Failures(int count, long since) {}

  private static final Map<String, Failures> LOGIN = new ConcurrentHashMap<>();

  private static final Map<String, Failures> RESET = new ConcurrentHashMap<>();

  private static volatile int maxAttempts = 5;

  private static volatile long windowMillis = 15 * 60_000L;

  static {
    retrieveSettings();
  }

  private AccountLockout() {}

  /** Reads the lockout settings again. */
  public static void retrieveSettings() {
    maxAttempts = Math.max(1, GlobalSettings.getInt("lockoutMaxAttempts", 5));
    windowMillis = Math.max(1, GlobalSettings.getInt("lockoutMinutes", 15)) * 60_000L;
  }

  private static void bad(Map<String, Failures> map, @Nullable String id) {
    if (id == null || id.isEmpty()) return;
    long now = System.currentTimeMillis();
    map.compute(id.toLowerCase(), (k, f) -> f == null || now - f.since() > windowMillis
        ? new Failures(1, now) : new Failures(f.count() + 1, f.since()));
  }

  private static boolean locked(Map<String, Failures> map, @Nullable String id) {
    if (id == null || id.isEmpty()) return false;
    Failures f = map.get(id.toLowerCase());
    if (f == null) return false;
    if (System.currentTimeMillis() - f.since() > windowMillis) {
      map.remove(id.toLowerCase());
      return false;
    }
    return f.count() >= maxAttempts;
  }

  /** Records a failed sign-in for the username or email. */
  public static void badLogin(@Nullable String id) {
    bad(LOGIN, id);
  }

  /** @return <code>true</code> if sign-in is locked for the username or email. */
  public static boolean isLoginLocked(@Nullable String id) {
    return locked(LOGIN, id);
  }

  /** Clears the failed sign-ins of the username or email. */
  public static void unlockLogin(@Nullable String id) {
    if (id != null) LOGIN.remove(id.toLowerCase());
  }

  /** Records a password reset with an unknown token for the username or email. */
  public static void badResetPassword(@Nullable String id) {
    bad(RESET, id);
  }

  /** @return <code>true</code> if password resets are locked for the username or email. */
  public static boolean isResetPasswordLocked(@Nullable String id) {
    return locked(RESET, id);
  }

}
