/*
 * The roles a member can have in a group.
 */
package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.util.Flags;

/**
 * A member's role in a group, kept as the editor column and the role flags of the editor flags:
 * 'a' approver, 'm' manager. The other editor flags ('d', 'n', 's') tell the state of the
 * membership and are kept when the role changes.
 */
public enum Role {

  REVIEWER("reviewer", "Reviewer", false, ""),

  CONTRIBUTOR("contributor", "Contributor", true, ""),

  APPROVER("approver", "Approver", true, "a"),

  MANAGER("manager", "Manager", true, "m"),

  MODERATOR("moderator", "Moderator", true, ""),

  MODERATOR_AND_APPROVER("moderator_and_approver", "Moderator and approver", true, "a");

  private final String attribute;

  private final String title;

  private final boolean editor;

  private final String flags;

  Role(String attribute, String title, boolean editor, String flags) {
    this.attribute = attribute;
    this.title = title;
    this.editor = editor;
    this.flags = flags;
  }

  public String attribute() {
    return this.attribute;
  }

  public boolean isEditor() {
    return this.editor;
  }

  /** @return the editor flags with the role flags of this role instead of the previous ones */
  public String updateFlags(@Nullable String flags) {
    return Flags.remove(Flags.remove(flags, 'a'), 'm') + this.flags;
  }

  public static @Nullable Role forAttribute(@Nullable String attribute) {
    for (Role role : values()) {
      if (role.attribute.equals(attribute)) return role;
    }
    return null;
  }

  public static @Nullable Role forTitle(@Nullable String title) {
    for (Role role : values()) {
      if (role.title.equalsIgnoreCase(title)) return role;
    }
    return null;
  }

}
