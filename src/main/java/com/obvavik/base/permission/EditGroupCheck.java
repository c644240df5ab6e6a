/*
 * Lets through those who may edit a group: administrators and the group's moderators.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

/**
 * Lets through those who may edit a group: administrators and the group's moderators.
 */
public final class EditGroupCheck implements PermissionCheck {

  private final @Nullable Group group;

  public EditGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    if (perm.isAdministrator()) return true;
    MemberForGroup mfg = perm.membership(db, this.group);
    return mfg != null && Boolean.TRUE.equals(mfg.getModerator());
  }

}
