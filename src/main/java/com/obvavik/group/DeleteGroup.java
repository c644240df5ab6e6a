/*
 * Deletes the request's group or project, together with its folder, once DeleteGroupCheck has
 * passed. A project is refused while any group exists whose name is the project name followed by
 * "-". After the group is deleted, the project's template directory is also removed. On success
 * the code clears all cached user details, commits the request transaction, removes the entry from
 * the changes index and flushes the output, which was written before the deletion. Each failure
 * sets SERVER_ERROR and returns before the commit.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.DeleteGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Service to delete a group or a project.
 */
@Requires(database = true, group = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class DeleteGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The check is built for the group taken from the request.
    return new DeleteGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, QueryFailedException, CommitTransactionException {

    // Check parameters
    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;

    boolean isProject = GroupRule.isProject(group);

    if (isProject) {
      // Can't delete a project with groups/subprojects
      Collection<Group> groups = DatabaseQuery.getGroupsByNameStartsWith(db, group.getName() + "-");
      // Any group matching the prefix blocks the deletion. For example, project "proj" cannot be
      // deleted while "proj-team" exists, but "projx" does not block it.
      if (!groups.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_HAS_GROUPS,
            "Project's groups/subprojects must be deleted or archived before deleting the project.");
        return;
      }
    }

    // The group is serialised while its record still exists. The output is flushed only at the
    // end, after the commit and the changes index update.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-delete");
    out.writeGroup(group);
    out.endObject();

    // The ID and name are captured before deleteGroup runs, because the log entry and the changes
    // index call below need them afterwards.
    Long groupId = group.getId();
    String groupName = group.getName();

    // Delete the group in the database and its folder
    try {
      // Database failures map to DATABASE_ERROR, and folder failures, raised as
      // FoundationException, map to FAILED_DELETE_GROUPURI.
      GroupRule.deleteGroup(db, group);
      SecurityLog.warn(SecurityLog.EventType.DELETION, "{} {} was deleted", isProject ? "Project" : "Group", groupName);
    } catch (DatabaseException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR,
          "Failed to delete the group from the database: " + e.getMessage());
      return;
    } catch (FoundationException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, GroupErrorID.FAILED_DELETE_GROUPURI,
          "Failed to delete group folder: " + e.getMessage());
      return;
    }

    if (isProject) {
      // Delete the project template folder
      File webapp = new File(Settings.getContextPath());
      // The template is named after the project and is resolved under the web application's
      // context path. If no such directory exists, this step is skipped.
      Template template = new Template(groupName);
      File templateDir = TemplateFiles.getTemplateDirectory(template, webapp);
      if (templateDir.exists()) {
        try {
          // deleteDir reports failure as DatabaseException, which is returned to the caller as an
          // IO_ERROR.
          URIRule.deleteDir(templateDir);
        } catch (DatabaseException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.IO_ERROR,
              "Failed to delete project template: " + ex.getMessage());
          return;
        }
      }
    }

    // We need to force the re-log of the members as they might have been affected by this group deletion
    // The cache is cleared for every user, not only for the group's members, so every user's
    // details are rebuilt from the database.
    new UserDetailsManager().removeAll();

    // Commit transaction
    req.getTransaction().commit();

    // Delete the group/project from changes index
    if (isProject) {
      // This runs only after the commit has returned. The project and group variants are chosen by
      // the isProject value computed before the deletion.
      ChangesManager.getInstance().deleteProject(db, groupId, groupName);
    } else {
      ChangesManager.getInstance().deleteGroup(db, groupId, groupName);
    }

    // The group-delete object written before the deletion is sent only now, once all steps have
    // succeeded.
    out.flush();
  }

}
