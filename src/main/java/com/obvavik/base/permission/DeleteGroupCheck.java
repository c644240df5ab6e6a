/*
 * Lets through those who may delete a group: the administrators, for any group but the administrators group.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

/**
 * Lets through those who may delete a group: the administrators, for any group but the administrators group.
 */
public final class DeleteGroupCheck implements PermissionCheck {

  private final @Nullable Group group;

  public DeleteGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return perm.isAdministrator() && this.group != null && !DatabaseQuery.ADMIN_GROUP.equals(this.group.getName());
  }

}
