/*
 * Lets any signed-in member through.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

/**
 * Lets any signed-in member through.
 */
public final class AuthenticatedInternalCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return perm.isLoggedIn();
  }

}
