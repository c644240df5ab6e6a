/*
 * Helpers on memberships shared by the membership services.
 */
package com.obvavik.membership;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.rule.Membership;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * Finds memberships and moderators, and logs changes of access. A group has at most one
 * moderator: the membership whose moderator column is set.
 */
public final class Memberships {

  private Memberships() {
  }

  public static @Nullable MemberForGroup getMemberForGroup(Member member, @Nullable Group group) throws QueryFailedException {
    return group == null ? null : DatabaseQuery.getMemberForGroupByGroupIdMemberId(member.getDatabase(), group.getId(), member.getId());
  }

  /** @return the access that the membership gives: its role and its state flags */
  public static String toAccess(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags() != null ? mfg.getEditorFlags().replaceAll("[am]", "") : "";
    return new Membership(mfg).getRole().attribute() + (flags.isEmpty() ? "" : " (" + flags + ")");
  }

  public static @Nullable MemberForGroup findModerator(Group group, Database db) throws QueryFailedException {
    for (MemberForGroup mfg : DatabaseQuery.getMembersForGroupByGroupId(db, group.getId())) {
      if (mfg.getModerator() != null) return mfg;
    }
    return null;
  }

  /** Makes the member moderator; saved with the transaction. */
  public static void setAsModerator(MemberForGroup mfg, Database db) {
    mfg.setModerator(Boolean.TRUE);
  }

  /** Makes the member no longer moderator; saved with the transaction. */
  public static void removeAsModerator(MemberForGroup mfg, Database db) {
    mfg.setModerator(null);
  }

  /** Logs the change of access, if any, since the snapshot taken by {@link #toAccess}. */
  public static void logAccessChange(Member member, Group group, String before, MemberForGroup mfg) {
    String after = toAccess(mfg);
    if (!after.equals(before)) {
      SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Access of member {} ({}) to group {} ({}) changed from {} to {}",
          member.getUsername(), member.getId(), group.getName(), group.getId(), before, after);
    }
  }

}
