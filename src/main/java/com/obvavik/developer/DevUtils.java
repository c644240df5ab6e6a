/*
 * The rules saying which template files of the web application a developer or a project manager
 * may see and change: any file of a default template or of the template of one of their
 * projects may be seen, and only the zones of a project template may be changed.
 */
package com.obvavik.developer;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Access rules for the template resources.
 */
final class DevUtils {

  private DevUtils() {
  }

  /**
   * @param location a file location in the web application
   * @param projects the projects of the caller (null entries are ignored)
   * @return true when the location is in a default template or in the template of one of the
   *         projects
   */
  static boolean allowViewing(@Nullable String location, Collection<Group> projects) {
    Template template = TemplateFactory.forLocation(location);
    return template != null && (template.isDefault() || usesTemplate(projects, template));
  }

  /**
   * @param db       the database
   * @param location a folder location in the web application
   * @param project  the project of a project manager, or null for a developer, who may change
   *                 the template of any project
   * @return true when the folder is in a zone of the template of the project (or of any project)
   * @throws QueryFailedException if the projects cannot be listed
   */
  static boolean allowEditing(Database db, @Nullable String location, @Nullable Group project)
      throws QueryFailedException {
    if (location == null) return false;
    Template template = TemplateFactory.forLocation(location + "/");
    if (template == null || template.isDefault() || TemplateFiles.getZone(template, location + "/") == null) return false;
    Collection<Group> projects = project != null ? List.of(project) : DatabaseQuery.getAllProjects(db);
    return usesTemplate(projects, template);
  }

  private static boolean usesTemplate(Collection<Group> projects, Template template) {
    for (Group project : projects) {
      if (project != null && template.name().equals(GroupRule.getTemplate(project))) return true;
    }
    return false;
  }

}
