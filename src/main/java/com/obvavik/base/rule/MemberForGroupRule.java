/*
 * Rules on memberships.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.MemberForGroup;

/**
 * Tells the state of a membership from its editor flags.
 */
public final class MemberForGroupRule {

  private MemberForGroupRule() {
  }

  /** @return whether the member has left the group (flag 'd', deregistered) */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    return mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('d') != -1;
  }

}
