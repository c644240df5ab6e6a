/*
 * Lets no caller through.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

/**
 * Lets no caller through.
 */
public final class ForbiddenCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return false;
  }

}
