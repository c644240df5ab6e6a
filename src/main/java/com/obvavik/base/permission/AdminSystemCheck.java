/*
 * Lets administrators through: the members of the administrators group.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

/**
 * Lets administrators through: the members of the administrators group.
 */
public final class AdminSystemCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return perm.isAdministrator();
  }

}
