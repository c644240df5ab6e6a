/*
 * The security log: sign-ins, account and configuration changes, refused access, each one with
 * its type and the member it concerns.
 */
package com.obvavik.base.logback;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import com.obvavik.db.model.Member;

/**
 * Writes security events to the "security" logger.
 */
public final class SecurityLog {

  /** The kinds of security events. */
  public enum EventType {
    ACCOUNT_CHANGE, AUTHENTICATION, CONFIGURATION_CHANGE, DELETION, EMAIL_CHANGE, FORBIDDEN_ACCESS, MFA, OTHER,
    PASSWORD_CHANGE, USERNAME_CHANGE
  }

  private static final Logger LOGGER = LoggerFactory.getLogger("security");

  private SecurityLog() {}

  /**
   * Names the member of the current thread in the events that follow.
   */
  public static void setupUser(@Nullable Member member) {
    if (member == null) MDC.remove("user"); else MDC.put("user", member.getUsername() + " (" + member.getId() + ")");
  }

  public static void info(EventType type, String format, @Nullable Object... args) {
    LOGGER.info("[" + type + "] " + format, args);
  }

  public static void warn(EventType type, String format, @Nullable Object... args) {
    LOGGER.warn("[" + type + "] " + format, args);
  }

  /**
   * An event that an administrator should see at once.
   */
  public static void alert(EventType type, String format, @Nullable Object... args) {
    LOGGER.error("[" + type + "] " + format, args);
  }

}
