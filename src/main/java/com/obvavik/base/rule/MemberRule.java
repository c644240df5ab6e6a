/*
 * Rules on members: finding them and reading their state and rights.
 */
package com.obvavik.base.rule;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * Finds members and tells their state. The flags of the cached user details are "a" for an
 * administrator, followed by "|" and the name of each project that the member manages.
 */
public final class MemberRule {

  private MemberRule() {
  }

  /** @return the member with this ID, username or email, or <code>null</code> */
  public static @Nullable Member getMember(Database db, String member) throws QueryFailedException {
    if (member.matches("\\d{1,18}")) {
      Member byId = DatabaseQuery.getMemberById(db, Long.valueOf(member));
      if (byId != null) return byId;
    }
    Member byUsername = DatabaseQuery.getMemberByUsername(db, member);
    return byUsername != null ? byUsername : DatabaseQuery.getMemberByEmail(db, member);
  }

  /** @return whether the member has an email address ("No Email" stands for none) */
  public static boolean hasEmail(Member member) {
    String email = member.getEmail();
    return email != null && !email.isEmpty() && !"No Email".equals(email);
  }

  /** @return whether the member belongs to the administrators group and has not left it */
  public static boolean isAdministrator(Database db, Member member) throws QueryFailedException {
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, DatabaseQuery.getAdminGroup(db).getId(), member.getId());
    return mfg != null && !MemberForGroupRule.isDeletedMember(mfg);
  }

  /** @return whether the user details flags are those of an administrator */
  public static boolean isAdministrator(@Nullable String flags) {
    return flags != null && flags.startsWith("a");
  }

  /** @return whether the user details flags name the member as manager of this project */
  public static boolean isProjectManager(@Nullable String project, @Nullable String flags) {
    return flags != null && project != null && Arrays.asList(flags.split("\\|")).indexOf(project) > 0;
  }

  public static boolean isMemberActivated(Member member) {
    return member.getActivated() != null && !member.hasSubmitPref('u');
  }

  public static boolean isMemberDisabled(Member member) {
    return member.hasSubmitPref('d');
  }

}
