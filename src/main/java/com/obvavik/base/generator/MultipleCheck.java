/*
 * A generator whose request needs several permission checks.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.util.List;

/**
 * The dispatcher runs every check returned here, all must pass, before {@link Generator#process}.
 */
public interface MultipleCheck {

  /**
   * @param req the request
   * @return the permission checks that the request must all pass
   */
  List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException;

}
