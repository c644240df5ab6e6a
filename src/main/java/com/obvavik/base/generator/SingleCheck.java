/*
 * A generator whose request needs one permission check.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * The dispatcher runs the check returned here before {@link Generator#process}.
 */
public interface SingleCheck {

  /**
   * @param req the request
   * @return the permission check that the request must pass
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
