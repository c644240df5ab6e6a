/*
 * Applies a partial update to the request's group or project. Each setting parameter present is
 * passed to a GroupMediator, and absent ones leave the stored value as it is. handleProperties
 * adds the "property." parameters and reports whether stored properties change. mediator.edit then
 * applies everything using the caller's administrator and project-manager rights, and the
 * transaction is committed. After the commit the code refreshes the search index if a non-project
 * group's template changed, and records changes in the changes index. It also clears the
 * membership cache and logs any access-setting differences. A FoundationException raised in these
 * steps becomes a BAD_REQUEST.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Can edit a group or a project.
 */
@Requires(member = true, group = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class EditGroup implements Generator, SingleCheck {

  /** Generator needs check. */
  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Edit rights are checked against the group taken from the request.
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // Parameters
    String description  = req.getParameter(StandardParameters.description);
    String title        = req.getParameter(StandardParameters.title);
    String owner        = req.getParameter(StandardParameters.owner);
    String visibility   = req.getParameter(StandardParameters.visibility);
    String template     = req.getParameter(StandardParameters.template);
    String detailstype  = req.getParameter(StandardParameters.detailstype);
    String relatedurl   = req.getParameter(StandardParameters.relatedurl);
    String message      = req.getParameter(StandardParameters.message);
    String access       = req.getParameter(StandardParameters.access);
    String commenting   = req.getParameter(StandardParameters.commenting);
    String moderation   = req.getParameter(StandardParameters.moderation);
    String registration = req.getParameter(StandardParameters.registration);
    String defaultrole  = req.getParameter(StandardParameters.defaultrole);
    String defaultnotify = req.getParameter(StandardParameters.defaultnotify);
    String common       = req.getParameter(StandardParameters.common);
    String editurls     = req.getParameter(StandardParameters.editurls);

    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;
    Member authMember = req.getAuthenticatedMember();
    assert authMember != null;
    // The caller's flags come from the cached user details and decide which settings the mediator
    // may apply.
    UserDetails userdetails = new UserDetailsManager().get(db, authMember.getId());
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    Group templateProj = GroupRule.getTemplateProject(db, group);
    // projectManager is false when the group has no template project or that group is not a
    // project. Otherwise it is true only if the flags name the caller as manager of that project.
    boolean projectManager = templateProj != null && GroupRule.isProject(templateProj) &&
        MemberRule.isProjectManager(templateProj.getName(), userdetails.flags());

    // This snapshot is taken before any change, and logAccessChanges compares it with the settings
    // after the commit.
    Map<String, String> settingsBefore = Groups.toAccessSettings(group);

    // Build and Edit group
    try {
      GroupMediator mediator = new GroupMediator(db);
      if (description != null)
        mediator.setDescription(description);

      if (title != null)
        mediator.setTitle(title);

      if (owner != null)
        mediator.setOwner(owner);

      // Visibility is passed only when it differs from the current control group name, so sending
      // the current value back again changes nothing.
      if (visibility != null && !visibility.equals(group.getControlGroupName()))
        mediator.setVisibility(visibility);

      // The previous template is kept so that a change can be detected after edit has updated the
      // group.
      String oldTemplate = group.getOwnerDirectory();
      if (template != null && !template.equals(group.getOwnerDirectory()))
        mediator.setTemplate(template);

      if (detailstype != null)
        mediator.setDetailstype(detailstype);

      if (relatedurl != null)
        mediator.setRelatedurl(relatedurl);

      if (message != null)
        mediator.setMessage(message);

      if (access != null)
        mediator.setAccess(access);

      if (commenting != null)
        mediator.setCommenting(commenting);

      if (moderation != null)
        mediator.setModeration(moderation);

      if (registration != null)
        mediator.setRegistration(registration);

      if (defaultrole != null)
        mediator.setDefaultrole(defaultrole);

      if (defaultnotify != null)
        mediator.setDefaultnotify(defaultnotify);

      // Boolean.valueOf is true only for "true" in any letter case. Any other value sends false to
      // the mediator.
      if (common != null)
        mediator.setCommon(Boolean.valueOf(common));

      if (editurls != null)
        mediator.setEditURLs(Boolean.valueOf(editurls));

      // Properties must be loaded into the same mediator before edit runs, or they would not be
      // applied.
      boolean editProperties = handleProperties(req, group, mediator, db);

      // edit validates the collected values against the admin and project-manager rights. A
      // refused value surfaces as a FoundationException.
      boolean modified = mediator.edit(group, admin, projectManager, editProperties);

      // The commit comes before the index and changes updates, so these run only for saved data.
      req.getTransaction().commit();

      // Update index only if template changed
      if (template != null && group.getOwnerDirectory() != null && !group.getOwnerDirectory().equals(oldTemplate)) {
        // Only update the template for the searching group if it's not a project
        if (!GroupRule.isProject(group))
          IndexMaster.getInstance().updateIndex(group, db);
      }

      // Without braces the else belongs to the inner if. A group or project change is recorded
      // only when modified is true.
      if (modified)
        if (GroupRule.isProject(group))
          ChangesManager.getInstance().modifyProject(db, group);
        else
          ChangesManager.getInstance().modifyGroup(db, group);

      // Property changes are recorded separately, even when edit reported no other modification.
      if (editProperties) {
        ChangesManager.getInstance().modifyGroupProperties(db, group);
      }
      new MembershipCache().removeAll(); // some users need to be logged again

      // Logged after the commit, so the log shows only saved values.
      logAccessChanges(group, settingsBefore);

    } catch (FoundationException ex) {
      // The exception message is returned as the error detail.
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, ex.getMessage());
      return;
    }

    // Return XML result
    UniversalPrinter out = res.getUniversalWriter();
    // The wrapper element name depends on whether the group is a project.
    out.startObject(GroupRule.isProject(group) ? "project-modification" : "group-modification");
    out.writeGroup(group, true, true, false, db);
    out.endObject();
    out.flush();
  }

  // Builds "key: before -> after" entries for each access setting whose value differs. A value
  // missing before shows as "null". Only keys present after the edit are compared.
  private static void logAccessChanges(Group group, Map<String, String> before) {
    Map<String, String> after = Groups.toAccessSettings(group);
    List<String> changes = new ArrayList<>();
    for (Map.Entry<String, String> setting : after.entrySet()) {
      String previous = before.get(setting.getKey());
      if (!Objects.equals(previous, setting.getValue()))
        changes.add(setting.getKey() + ": " + previous + " -> " + setting.getValue());
    }
    if (!changes.isEmpty())
      SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE,
          "{} {} ({}) access settings modified: {}", GroupRule.isProject(group) ? "Project" : "Group",
          group.getName(), group.getId(), String.join(", ", changes));
  }

  // Returns true when a submitted property differs from its stored value, or when a stored
  // property is reset to default. Every property value to keep is set on the mediator.
  private boolean handleProperties(GeneratorRequest req, Group grp, GroupMediator mediator, Database db)
      throws IOException, QueryFailedException {

    // These are the values stored for this group, compared with what the request submits.
    Properties currentProps = GroupProperties.getOverwritten(db, grp);
    boolean updateProperties = false;
    for (String pname : req.getParameters().keySet()) {
      if (!pname.startsWith("property."))
        continue;

      // The prefix is nine characters long, so "property.color" gives the name "color".
      String propName = pname.substring(9);
      String propValue = req.getParameter(pname);

      // Ignore value explicitly set as default
      if ("true".equals(req.getParameter("defaultproperty." + propName))) {
        // A value marked as default is treated as absent. It is not set on the mediator and counts
        // as a change only if a stored value existed.
        propValue = null;
      }

      String currentValue = currentProps.getProperty(propName);

      // Flag any change
      if (!Strings.equals(currentValue, propValue))
        updateProperties = true;

      // Null values are never passed to the mediator.
      if (propValue != null)
        mediator.setProperty(propName, propValue);
    }

    // Handle removal of default values
    Enumeration<Object> epnames = currentProps.keys();
    while (epnames.hasMoreElements()) {
      String pname = (String) epnames.nextElement();

      // Remove from db if default explicitly set
      if ("true".equals(req.getParameter("defaultproperty." + pname))) {
        // The stored value is not set again, so the default takes its place.
        updateProperties = true;
        continue;
      }
      // the property does not appear in the form (default property has been edited),
      // need to still explicitly set to db
      if (req.getParameter("property." + pname) == null) {
        // Stored properties that the request does include were already handled by the first loop.
        mediator.setProperty(pname, currentProps.getProperty(pname));
      }
    }
    return updateProperties;
  }

}
