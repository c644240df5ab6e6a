/*
 * Rules on groups and projects.
 */
package com.obvavik.base.rule;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

/**
 * Finds groups and tells projects apart: a project is a group whose name holds no '-', and a
 * group's template (its owner directory) is named after the project it belongs to.
 */
public final class GroupRule {

  private GroupRule() {
  }

  /** @return the group with this ID or name, or <code>null</code> */
  public static @Nullable Group getGroup(Database db, @Nullable String group) throws QueryFailedException {
    if (group == null) return null;
    if (group.matches("\\d{1,18}")) {
      Group byId = DatabaseQuery.getGroupById(db, Long.valueOf(group));
      if (byId != null) return byId;
    }
    return DatabaseQuery.getGroupByName(db, group);
  }

  public static boolean isProject(Group group) {
    return group.getName() != null && group.getName().indexOf('-') == -1;
  }

  /** @return the name of the template of the group, or <code>null</code> */
  public static @Nullable String getTemplate(Group group) {
    return group.getOwnerDirectory();
  }

  /** @return the project that the template of the group is named after, or <code>null</code> */
  public static @Nullable Group getTemplateProject(Database db, Group group) throws QueryFailedException {
    String template = getTemplate(group);
    return template != null ? DatabaseQuery.getGroupByName(db, template) : null;
  }

  /**
   * Deletes the group, its memberships and links (the database cascades), and its loading zone.
   *
   * @throws FoundationException if the folder cannot be deleted
   */
  public static void deleteGroup(Database db, Group group) throws DatabaseException, FoundationException {
    group.delete(db);
    try {
      FileUtils.deleteDirectory(new File(new File(GlobalSettings.getString("appData", "data"), "loading-zone"), group.getName()));
    } catch (IOException ex) {
      throw new FoundationException("Unable to delete the folder of group " + group.getName(), ex);
    }
  }

}
