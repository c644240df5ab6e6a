/*
 * Detaches a subgroup from the request's group. The subgroup parameter is resolved to an ID, and
 * the link row between the two groups is found. That link is removed from the parent's collection
 * and deleted, and the change is security-logged. The cached details of the subgroup's members are
 * then evicted, and an empty result object is written. If either lookup fails, a bad-request error
 * is set before anything is changed.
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
import java.util.Collection;

/**
 * Removes a subgroup from a group.
 *
 * <p>Request Parameters:
 * <ul>
 * <li>{@code group}: The group from which the subgroup is removed.
 * <li>{@code subgroup}: The ID or name of the subgroup to remove.
 * </ul>
 *
 * <p>Errors:
 * <ul>
 * <li>If the subgroup is not valid: the error id {@link GroupErrorID#INVALID_SUBGROUP_PARAMETER}
 * </ul>
 */
@Requires(group = true,
          database = true,
          parameters = "subgroup")
@Output(types = {OutputType.JSON,
                 OutputType.XML})
public final class RemoveSubgroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(value = EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only users allowed to edit the current group pass this check; nothing here checks rights on
    // the subgroup.
    return new EditGroupCheck(req.getGroup());
  }

  @SuppressWarnings("null")
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    // These asserts rest on @Requires declaring the group and the subgroup parameter as required.
    assert group != null;
    String subgroupIDorName = req.getParameter(StandardParameters.subgroup);
    assert subgroupIDorName != null;
    Long subgroupID;
    try {
      // A numeric value such as "12" is taken as an ID without checking that the group exists. A
      // value like "team" throws, and is then looked up by name.
      subgroupID = Long.parseLong(subgroupIDorName);
    } catch (NumberFormatException ex) {
      Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER,
                "No group found with name or ID " + subgroupIDorName);
        return;
      }
      subgroupID = subgroup.getId();
    }
    // The lookup finds the link whose main group is the current group and whose member group has
    // this ID. A group that exists but is not a subgroup here gives null.
    GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(), group.getId(),
            subgroupID);
    if (subgroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER,
              "No subgroup found with group ID " + subgroupID);
      return;
    }
    // The name and role are read before the delete so that the security log can still report them.
    String subgroupName = subgroup.getMemberGroup().getName();
    String roleBefore = Groups.toSubgroupRole(subgroup);
    // The link is removed from the parent's in-memory collection as well, so the loaded parent no
    // longer lists the deleted link.
    subgroup.getGroup().removeGroupForGroup(subgroup);
    subgroup.delete(db);
    SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Subgroup {} ({}) with role {} removed from {} ({})",
            subgroupName, subgroupID, roleBefore, group.getName(), group.getId());
    // The members of the removed subgroup, fetched by its ID, are the users whose cached details
    // are evicted below.
    Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(db, subgroupID);

    // Clear the cached user details of the subgroup members
    UserDetailsManager detailsManager = new UserDetailsManager();
    for (Member mem : members) {
      detailsManager.remove(mem.getId());
    }

    // An empty subgroup-removal object is the whole success response.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroup-removal");
    out.endObject();
    out.flush();
  }

}
