/*
 * Lets through those who may configure a project: the administrators.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

/**
 * Lets through those who may configure a project: the administrators.
 */
public final class ConfigureProjectCheck implements PermissionCheck {

  private final @Nullable Group project;

  public ConfigureProjectCheck(@Nullable Group project) {
    this.project = project;
  }

  @Override
  public boolean isAllowed(Permissions perm, Database db) throws QueryFailedException {
    return perm.isAdministrator() && this.project != null;
  }

}
