/*
 * A membership as it is written out.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;

/**
 * A member's membership of a group, with the role that its editor flags and moderator column give.
 *
 * @param memberForGroup the membership row
 */
public record Membership(MemberForGroup memberForGroup) {

  /** @return the role of the member in the group */
  public Role getRole() {
    String flags = this.memberForGroup.getEditorFlags() != null ? this.memberForGroup.getEditorFlags() : "";
    if (this.memberForGroup.getModerator() != null) return flags.indexOf('a') != -1 ? Role.MODERATOR_AND_APPROVER : Role.MODERATOR;
    if (!Boolean.TRUE.equals(this.memberForGroup.getEditor())) return Role.REVIEWER;
    return flags.indexOf('m') != -1 ? Role.MANAGER : flags.indexOf('a') != -1 ? Role.APPROVER : Role.CONTRIBUTOR;
  }

}
