/*
 * Lets every caller through.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

/**
 * Lets every caller through.
 */
public final class NoCheck implements PermissionCheck {

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return true;
  }

}
