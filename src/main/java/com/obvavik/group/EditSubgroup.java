/*
 * Changes the role, notification and listed overrides on an existing link between the request's
 * group and a subgroup. The subgroup parameter is read as a numeric ID first and otherwise as a
 * group name, and the link must already exist. Each override is optional: an absent one is left
 * alone, "inherit" sets it to null, and other values are parsed. An unknown role or notification
 * ends the request with BAD_REQUEST. Role changes are written to the security log. When a role
 * parameter is sent, the subgroup's direct members are evicted from the user details cache, and
 * the link is written out as JSON or XML.
 */
package com.obvavik.group;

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
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Collection;

/**
 * Generator to edit a subgroup in a group.
 */
@Requires(group = true, database = true, parameters = "subgroup")
@Output(types = { OutputType.JSON, OutputType.XML })
public final class EditSubgroup implements Generator, SingleCheck {

  /**
   * The inherit value.
   */
  private static final String INHERIT = "inherit";

  /**
   * @see Generator#getPermissionCheck(GeneratorRequest)
   */
  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the parent group needs edit rights here, not the subgroup.
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // Parameters
    Group group              = req.getGroup();
    String subgroupIDorName  = req.getParameter(StandardParameters.subgroup);
    String roleParam         = req.getParameter(StandardParameters.role);
    String notificationParam = req.getParameter(StandardParameters.notification);
    String listedParam       = req.getParameter(StandardParameters.listed);

    assert subgroupIDorName != null && group != null;

    Long subgroupID;
    try {
      // Any numeric value is taken as an ID without a name lookup. For example, "42" means group
      // ID 42, even if a group is named "42".
      subgroupID = Long.parseLong(subgroupIDorName);
    } catch (NumberFormatException ex) {
      Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No group found with name or ID " + subgroupIDorName);
        return;
      }
      subgroupID = subgroup.getId();
    }

    // An ID that matches no group is reported here, as a missing link.
    GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(), group.getId(), subgroupID);
    if (subgroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No subgroup found with group ID " + subgroupID);
      return;
    }
    // The role is captured before any change so that a real role change can be logged.
    String roleBefore = Groups.toSubgroupRole(subgroup);

    if (roleParam != null) {
      if (INHERIT.equals(roleParam)) {
        // Null role flags mean the link inherits the role.
        subgroup.setRoleFlags(null);
      } else {
        SubGroupRole role = SubGroupRole.forAttribute(roleParam);
        if (role == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
          return;
        }
        subgroup.setRoleFlags(role.groupForGroupFlags());
      }
    }
    if (notificationParam != null) {
      if (INHERIT.equals(notificationParam)) {
        subgroup.setNotification(null);
      } else {
        Notification notification = Notification.forType(notificationParam);
        if (notification == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
          return;
        }
        // The notification type is stored in lower case.
        subgroup.setNotification(notification.type().toLowerCase());
      }
    }
    if (listedParam != null) {
      // Any value other than "inherit" or "true" (in any letter case) sets listed to false.
      subgroup.setListed(INHERIT.equals(listedParam) ? null : Boolean.valueOf(listedParam));
    }

    String roleAfter = Groups.toSubgroupRole(subgroup);
    // Only role changes are logged, not changes to notification or listed.
    if (!roleBefore.equals(roleAfter)) {
      SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE,
        "Role of subgroup {} ({}) in {} ({}) changed from {} to {}",
        subgroup.getMemberGroup().getName(), subgroupID,
        group.getName(), group.getId(),
        roleBefore, roleAfter);
    }

    // Remove the members of the subgroup from cache when a role was given
    if (roleParam != null) {
      // The eviction runs whenever a role parameter is sent, even when the role stays the same.
      Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(req.getDatabase(), subgroupID);
      UserDetailsManager detailsManager = new UserDetailsManager();
      for (Member mem : members) {
        detailsManager.remove(mem.getId());
      }
    }

    // Return XML result
    UniversalPrinter out = res.getUniversalWriter();
    // The updated link is written inside a "subgroup-modification" object.
    out.startObject("subgroup-modification");
    out.writeSubgroup(subgroup);
    out.endObject();
    out.flush();
  }

}
