/*
 * The kinds of email notification a membership can ask for.
 */
package com.obvavik.base.rule;

import org.jspecify.annotations.Nullable;

/**
 * A notification setting; its type is what the database stores.
 */
public enum Notification {

  IMMEDIATE("Immediate"), DAILY("Daily"), WEEKLY("Weekly"), NONE("None");

  private final String type;

  Notification(String type) {
    this.type = type;
  }

  public String type() {
    return this.type;
  }

  /** @return the notification of this type, in any letter case, or <code>null</code> */
  public static @Nullable Notification forType(@Nullable String type) {
    for (Notification notification : values()) {
      if (notification.type.equalsIgnoreCase(type)) return notification;
    }
    return null;
  }

}
