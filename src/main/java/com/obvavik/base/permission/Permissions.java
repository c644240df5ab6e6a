/*
 * Who is calling a service, as found by the permission manager.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

/**
 * The caller of a service: filled in by {@link PermissionManager#check}.
 */
public final class Permissions {

  @Nullable UserDetails userDetails;

  public boolean isLoggedIn() {
    return this.userDetails != null;
  }

  public @Nullable UserDetails getUserDetails() {
    return this.userDetails;
  }

  public @Nullable Long getMemberId() {
    return this.userDetails != null ? this.userDetails.memberId() : null;
  }

  /** @return whether the caller may add and edit links (comments) of the documents they load */
  public boolean getAddEditXLinks() {
    return isLoggedIn();
  }

  /**
   * @return the caller's membership of the group, or <code>null</code>
   */
  @Nullable MemberForGroup membership(Database db, @Nullable Group group) throws QueryFailedException {
    if (this.userDetails == null || group == null) return null;
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), this.userDetails.memberId());
    return mfg == null || mfg.getEditorFlags() != null && mfg.getEditorFlags().matches(".*[dns].*") ? null : mfg;
  }

  boolean isAdministrator() {
    return this.userDetails != null && this.userDetails.flags().indexOf('a') != -1;
  }

}
