/*
 * The roles that the members of a subgroup get in the group that holds it.
 */
package com.obvavik.base.rule;

import org.jspecify.annotations.Nullable;

/**
 * A subgroup role, stored as the role flags of the group-for-group link.
 */
public enum SubGroupRole {

  REVIEWER("reviewer", "r"), CONTRIBUTOR("contributor", "c"), APPROVER("approver", "a");

  private final String attribute;

  private final String flags;

  SubGroupRole(String attribute, String flags) {
    this.attribute = attribute;
    this.flags = flags;
  }

  public String attribute() {
    return this.attribute;
  }

  public String groupForGroupFlags() {
    return this.flags;
  }

  public static @Nullable SubGroupRole forAttribute(@Nullable String attribute) {
    for (SubGroupRole role : values()) {
      if (role.attribute.equals(attribute)) return role;
    }
    return null;
  }

  public static @Nullable SubGroupRole forGroupForGroupFlags(@Nullable String flags) {
    for (SubGroupRole role : values()) {
      if (role.flags.equals(flags)) return role;
    }
    return null;
  }

}
