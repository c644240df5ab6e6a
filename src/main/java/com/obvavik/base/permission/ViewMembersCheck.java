/*
 * Lets through those who may see a group's members: administrators and the group's members.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

/**
 * Lets through those who may see a group's members: administrators and the group's members.
 */
public final class ViewMembersCheck implements PermissionCheck {

  private final @Nullable Group group;

  public ViewMembersCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return perm.isAdministrator() || perm.membership(db, this.group) != null;
  }

}
