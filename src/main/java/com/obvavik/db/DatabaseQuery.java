/*
 * The queries of the server on its database, each one with its values as parameters.
 */
package com.obvavik.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Queries that load model objects.
 */
public final class DatabaseQuery {

  /** The name of the group of the administrators, created with the schema. */
  public static final String ADMIN_GROUP = "admin";

  /**
   * Only static queries live here, so no instance is ever made.
   */
  private DatabaseQuery() {}

  /**
   * Runs the query through Database.select and turns each row map into a model object with the
   * given constructor, such as Member::new; the object keeps the Database, so its later setter
   * changes are written back. Rows keep the order the SQL gives them.
   */
  private static <T> List<T> list(Database db, BiFunction<Database, Map<String, @Nullable Object>, T> type, String sql, @Nullable Object... values) throws QueryFailedException {
    List<T> list = new ArrayList<>();
    for (Map<String, @Nullable Object> row : db.select(sql, values)) list.add(type.apply(db, row));
    return list;
  }

  /**
   * Reads every matching row and returns the first, or null when none match. Queries that can
   * match several rows need an ORDER BY to decide which one wins, as getMemberByEmail does with
   * its id order.
   */
  private static <T> @Nullable T one(Database db, BiFunction<Database, Map<String, @Nullable Object>, T> type, String sql, @Nullable Object... values) throws QueryFailedException {
    List<T> list = list(db, type, sql, values);
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Reads the column labelled n, so every count query must alias its count AS n. Database.select
   * lower-cases the labels, so an upper-case label from the database still matches. A COUNT query
   * always yields one row, so get(0) is present.
   */
  private static long count(Database db, String sql, @Nullable Object... values) throws QueryFailedException {
    return ((Number) db.select(sql, values).get(0).get("n")).longValue();
  }

  public static @Nullable Member getMemberById(Database db, @Nullable Long id) throws QueryFailedException {
    // A null id compares as unknown with every row in SQL, so no row matches and the result is
    // null.
    return one(db, Member::new, "SELECT * FROM member WHERE id = ?", id);
  }

  public static @Nullable Member getMemberByUsername(Database db, @Nullable String username) throws QueryFailedException {
    return one(db, Member::new, "SELECT * FROM member WHERE username = ?", username);
  }

  public static @Nullable Member getMemberByEmail(Database db, @Nullable String email) throws QueryFailedException {
    // Email matches ignore case. When several members share an address, the ORDER BY id returns
    // the one with the lowest id.
    return one(db, Member::new, "SELECT * FROM member WHERE LOWER(email) = LOWER(?) ORDER BY id", email);
  }

  public static long getNumberMembers(Database db) throws QueryFailedException {
    return count(db, "SELECT COUNT(*) AS n FROM member");
  }

  /**
   * @return one page of the members matching every non-empty value (username and email exactly,
   *         names by their start), pages counting from 1
   */
  public static List<Member> getMembersByUsernameEmailNameList(Database db, int page, int pageSize, @Nullable String username,
      @Nullable String email, @Nullable String firstName, @Nullable String surname) throws QueryFailedException {
    // Each filter takes its value twice: first for the empty test, then for the match, so the
    // arguments must follow the ten placeholders in order. For example, page 3 with pageSize 20
    // gives LIMIT 20 OFFSET 40, which is rows 41 to 60. Page 1 gives offset 0.
    return list(db, Member::new, "SELECT * FROM member WHERE (? = '' OR username = ?) AND (? = '' OR LOWER(email) = LOWER(?))"
        + " AND (? = '' OR first_name LIKE ? || '%') AND (? = '' OR surname LIKE ? || '%') ORDER BY id LIMIT ? OFFSET ?",
        n(username), n(username), n(email), n(email), n(firstName), n(firstName), n(surname), n(surname), pageSize, (page - 1) * pageSize);
  }

  private static String n(@Nullable String value) {
    // Turns null into an empty string, so an absent value switches its filter off. A null
    // parameter would make "? = ''" unknown, so the whole WHERE would match no row.
    return value == null ? "" : value;
  }

  /**
   * @return the members of a group itself, not those that belong through its subgroups
   */
  public static List<Member> getMembersByGroupIdNoSubgroups(Database db, @Nullable Long groupId) throws QueryFailedException {
    // The join reads only direct memberships in member_for_group. Nested groups are not followed.
    return list(db, Member::new, "SELECT m.* FROM member m JOIN member_for_group mfg ON mfg.member_id = m.id WHERE mfg.group_id = ? ORDER BY m.id", groupId);
  }

  public static @Nullable MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, @Nullable Long groupId, @Nullable Long memberId) throws QueryFailedException {
    // Finds the membership of one member in one group; returns null when the member does not
    // belong to it directly.
    return one(db, MemberForGroup::new, "SELECT * FROM member_for_group WHERE group_id = ? AND member_id = ?", groupId, memberId);
  }

  public static List<MemberForGroup> getMembersForGroupByGroupId(Database db, @Nullable Long groupId) throws QueryFailedException {
    return list(db, MemberForGroup::new, "SELECT * FROM member_for_group WHERE group_id = ? ORDER BY id", groupId);
  }

  public static @Nullable MemberGroupDetails getMemberGroupDetailsById(Database db, @Nullable Long id) throws QueryFailedException {
    return one(db, MemberGroupDetails::new, "SELECT * FROM member_group_details WHERE id = ?", id);
  }

  public static @Nullable Group getGroupById(Database db, @Nullable Long id) throws QueryFailedException {
    return one(db, Group::new, "SELECT * FROM grp WHERE id = ?", id);
  }

  public static @Nullable Group getGroupByName(Database db, @Nullable String name) throws QueryFailedException {
    return one(db, Group::new, "SELECT * FROM grp WHERE name = ?", name);
  }

  public static Group getAdminGroup(Database db) throws QueryFailedException {
    Group group = getGroupByName(db, ADMIN_GROUP);
    // A missing group is an error rather than null, because the schema creates it. The cause names
    // the group that was looked up.
    if (group == null) throw new QueryFailedException("No administrators group", new IllegalStateException(ADMIN_GROUP));
    return group;
  }

  public static List<Group> getGroupsByNameStartsWith(Database db, String prefix) throws QueryFailedException {
    // Each !, % and _ gets a ! in front of it, so the prefix matches literally, and then % is
    // added. For example, "a_b" becomes "a!_b%", which matches "a_bc" but not "axbc".
    return list(db, Group::new, "SELECT * FROM grp WHERE name LIKE ? ESCAPE '!' ORDER BY name", prefix.replaceAll("([!%_])", "!$1") + "%");
  }

  /**
   * @return the projects: the groups whose name holds no dash, the administrators left out
   */
  public static List<Group> getAllProjects(Database db) throws QueryFailedException {
    // A name with a dash anywhere is left out. The administrators group is excluded through a
    // parameter, and the list is sorted by name.
    return list(db, Group::new, "SELECT * FROM grp WHERE name NOT LIKE '%-%' AND name <> ? ORDER BY name", ADMIN_GROUP);
  }

  public static @Nullable GroupForGroup getGroupForGroupByMainGroupSubGroup(Database db, @Nullable Long groupId, @Nullable Long subgroupId) throws QueryFailedException {
    // The main group goes to group_id and the subgroup to member_group_id. Returns null when the
    // two are not linked.
    return one(db, GroupForGroup::new, "SELECT * FROM group_for_group WHERE group_id = ? AND member_group_id = ?", groupId, subgroupId);
  }

  public static List<GroupForGroup> getGroupForGroupsByGroupId(Database db, @Nullable Long groupId) throws QueryFailedException {
    return list(db, GroupForGroup::new, "SELECT * FROM group_for_group WHERE group_id = ? ORDER BY id", groupId);
  }

  public static @Nullable Host getHostById(Database db, @Nullable Long id) throws QueryFailedException {
    return one(db, Host::new, "SELECT * FROM host WHERE id = ?", id);
  }

  public static @Nullable Host getHostByName(Database db, @Nullable String name) throws QueryFailedException {
    // Host names match without regard to case.
    return one(db, Host::new, "SELECT * FROM host WHERE LOWER(name) = LOWER(?)", name);
  }

  public static @Nullable HostAlias getHostAliasByName(Database db, @Nullable String name) throws QueryFailedException {
    // Alias names match without regard to case, in the same way as host names.
    return one(db, HostAlias::new, "SELECT * FROM host_alias WHERE LOWER(name) = LOWER(?)", name);
  }

  public static @Nullable XLink getXLinkById(Database db, @Nullable Long id) throws QueryFailedException {
    return one(db, XLink::new, "SELECT * FROM xlink WHERE id = ?", id);
  }

  /**
   * @return the member data links of a member with this name, oldest first
   */
  public static List<XLink> getXLinkMemberDataByTypeList(Database db, @Nullable Long memberId, @Nullable String type) throws QueryFailedException {
    // Only links whose content_role is 'member-data' are returned, and they are filtered by type
    // as well.
    return list(db, XLink::new, "SELECT * FROM xlink WHERE member_id = ? AND type = ? AND content_role = 'member-data' ORDER BY id", memberId, type);
  }

  public static Long getXLinkMemberDataCount(Database db, @Nullable Long memberId) throws QueryFailedException {
    // Counts only member-data links; the long from count is boxed into the Long it returns.
    return count(db, "SELECT COUNT(*) AS n FROM xlink WHERE member_id = ? AND content_role = 'member-data'", memberId);
  }

  public static List<Content> getContentsByXLink(Database db, @Nullable Long xlinkId) throws QueryFailedException {
    // The contents of one link, in the order they were inserted by id.
    return list(db, Content::new, "SELECT * FROM content WHERE xlink_id = ? ORDER BY id", xlinkId);
  }

  public static @Nullable URI getURIById(Database db, @Nullable Long id) throws QueryFailedException {
    return one(db, URI::new, "SELECT * FROM uri WHERE id = ?", id);
  }

  public static @Nullable URI getURIByURL(Database db, String url) throws QueryFailedException {
    // Matches the URL exactly, including case.
    return one(db, URI::new, "SELECT * FROM uri WHERE url = ?", url);
  }

  public static List<GroupURI> getGroupURIsByGroupId(Database db, @Nullable Long groupId) throws QueryFailedException {
    return list(db, GroupURI::new, "SELECT * FROM group_uri WHERE group_id = ? ORDER BY id", groupId);
  }

}
