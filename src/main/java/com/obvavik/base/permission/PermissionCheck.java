/*
 * A rule that says whether the caller of a service may use it.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

/**
 * A permission check, run by {@link PermissionManager} before a service does its work.
 */
public interface PermissionCheck {

  /**
   * @param perm The caller, as found by the permission manager
   * @param db   The database
   * @return whether the caller may go on
   */
  boolean isAllowed(Permissions perm, Database db) throws QueryFailedException;

}
