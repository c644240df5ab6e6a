/*
 * Links an existing group as a subgroup of the request's group and stores optional role,
 * notification and listed overrides on that link. The permission step resolves the child from the
 * subgroup parameter and, if the child is found, requires edit rights on both groups. process then
 * rejects an unknown child, the group itself and an existing link, in that order. It turns each
 * "inherit" value into null, inserts the link row, writes a security log entry, evicts the child's
 * direct members from the user details cache and prints the new link as JSON or XML. Every
 * rejection sets BAD_REQUEST and returns before anything is inserted.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Generator to add a subgroup to a group.
 */
@Requires(group = true, database = true, parameters = "subgroup")
@Output(types = { OutputType.JSON, OutputType.XML })
public final class AddSubgroup implements Generator, MultipleCheck {

  /**
   * The inherit value.
   */
  private static final String INHERIT = "inherit";

  /**
   * @see Generator#getPermissionChecks(GeneratorRequest)
   */
  @Override
  @ContentPermission(EditGroupCheck.class)
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    List<PermissionCheck> checks = new ArrayList<>();
    // The child is looked up here and again in process, because the permission step cannot pass
    // its result on.
    Group childGroup = GroupRule.getGroup(req.getDatabase(), req.getParameter(StandardParameters.subgroup));
    if (childGroup == null) {
      checks.add(new NoCheck()); // will fail later
    } else {
      // The link changes both sides, so the caller needs edit rights on the parent group and on
      // the child group.
      checks.add(new EditGroupCheck(req.getGroup()));
      checks.add(new EditGroupCheck(childGroup));
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // Parameters
    Group group = req.getGroup();
    assert group != null;

    String childGroupNameOrID = req.getParameter(StandardParameters.subgroup);
    // Missing parameters default to "inherit". A request with only subgroup therefore creates a
    // link whose role, notification and listed values are all null.
    String roleParam          = req.getParameter(StandardParameters.role, INHERIT);
    String notificationParam  = req.getParameter(StandardParameters.notification, INHERIT);
    String listedParam        = req.getParameter(StandardParameters.listed, INHERIT);

    Database db = req.getDatabase();

    // Check group name or ID
    Group childGroup = GroupRule.getGroup(db, childGroupNameOrID);
    if (childGroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;

    } else if (childGroup.getId().equals(group.getId())) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER, "A group cannot be a subgroup of itself.");
      return;
    }

    GroupForGroup existing = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, group.getId(), childGroup.getId());
    // A second link between the same pair is refused, not updated.
    if (existing != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.SUBGROUP_ALREADY_EXISTS);
      return;
    }

    // Check role parameter
    SubGroupRole role;
    if (INHERIT.equals(roleParam)) {
      role = null;
    } else {
      // forAttribute returns null for an unrecognised value, and this ends the request before the
      // link is created.
      role = SubGroupRole.forAttribute(roleParam);
      if (role == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
        return;
      }
    }

    // Check notification parameter
    Notification notification;
    if (INHERIT.equals(notificationParam)) {
      notification = null;
    } else {
      notification = Notification.forType(notificationParam);
      if (notification == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
        return;
      }
    }

    // Check listed parameter
    Boolean listed;
    if (INHERIT.equals(listedParam)) {
      listed = null;
    } else {
      // parseBoolean is true only for "true" in any letter case. Any other value, such as "yes",
      // is stored as false without an error.
      listed = Boolean.parseBoolean(listedParam);
    }

    // Create the new DB relation
    GroupForGroup subgroup = GroupForGroup.create(db);
    subgroup.setGroup(group);
    subgroup.setMemberGroup(childGroup);
    // listed is set even when null, since null records the inherit choice. Notification and role
    // are set only when given, so they keep whatever value create starts with.
    subgroup.setListed(listed);
    if (notification != null) {
      // The notification type is stored in lower case.
      subgroup.setNotification(notification.type().toLowerCase());
    }
    if (role != null) {
      subgroup.setRoleFlags(role.groupForGroupFlags());
    }
    subgroup.insert(db);
    // Adding the inserted link to the group keeps the in-memory group consistent with the database
    // for the rest of this request.
    group.addGroupForGroup(subgroup);

    SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE,
      "Group {} ({}) added as subgroup of {} ({}) with role {}",
      childGroup.getName(), childGroup.getId(),
      group.getName(), group.getId(),
      Groups.toSubgroupRole(subgroup));

    // Remove all the members of the child group from cache (otherwise they won't see they joined a new group)
    Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(db, childGroup.getId());
    // Only the members returned by the no-subgroups query for the child are evicted. Each evicted
    // user's details are rebuilt on their next lookup.
    UserDetailsManager detailsManager = new UserDetailsManager();
    for (Member mem : members) {
      detailsManager.remove(mem.getId());
    }

    // Return XML result
    UniversalPrinter out = res.getUniversalWriter();
    // The response wraps the stored link in a "subgroup-addition" object.
    out.startObject("subgroup-addition");
    out.writeSubgroup(subgroup);
    out.endObject();
    out.flush();
  }

}
