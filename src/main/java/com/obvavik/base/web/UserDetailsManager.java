/*
 * The cache of user details: loaded from the database when first asked, and removed when a
 * member's roles or account change so that the next request sees the change.
 */
package com.obvavik.base.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

/**
 * Gives and forgets the cached details of members; their flags are described in MemberRule.
 */
public final class UserDetailsManager {

  private static final Map<Long, UserDetails> CACHE = new ConcurrentHashMap<>();

  /**
   * @return the details of the member, or <code>null</code> when there is no such member
   */
  public @Nullable UserDetails get(Database db, Long memberId) throws QueryFailedException {
    UserDetails details = CACHE.get(memberId);
    if (details != null) return details;
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) return null;
    StringBuilder flags = new StringBuilder(MemberRule.isAdministrator(db, member) ? "a" : "");
    for (Map<String, @Nullable Object> row : db.select("SELECT g.name FROM member_for_group mfg JOIN grp g ON g.id = mfg.group_id"
        + " WHERE mfg.member_id = ? AND mfg.editor_flags LIKE '%m%' AND g.name NOT LIKE '%-%'", memberId)) {
      flags.append('|').append(row.get("name"));
    }
    details = new UserDetails(memberId, member.getUsername(), flags.toString());
    CACHE.put(memberId, details);
    return details;
  }

  public void remove(Long memberId) {
    CACHE.remove(memberId);
  }

  public void removeAll() {
    CACHE.clear();
  }

}
