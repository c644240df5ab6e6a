/*
 * Lets account managers through: the administrators.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

/**
 * Lets account managers through: the administrators.
 */
public final class ManageAccountCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return perm.isAdministrator();
  }

}
