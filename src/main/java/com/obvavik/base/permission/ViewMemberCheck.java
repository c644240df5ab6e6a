/*
 * Lets through those who may see a member: the member and the administrators, never for a missing member; with another check, only when that check passes too.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

/**
 * Lets through those who may see a member: the member and the administrators, never for a missing member; with another check, only when that check passes too.
 */
public final class ViewMemberCheck implements PermissionCheck {

  private final @Nullable Member member;

  private final @Nullable PermissionCheck check;

  public ViewMemberCheck(@Nullable Member member) {
    this(member, null);
  }

  public ViewMemberCheck(@Nullable Member member, @Nullable PermissionCheck check) {
    this.member = member;
    this.check = check;
  }

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    if (this.member == null) return false;
    boolean self = this.member.getId().equals(perm.getMemberId());
    return (self || perm.isAdministrator()) && (this.check == null || this.check.isAllowed(perm, db));
  }

}
