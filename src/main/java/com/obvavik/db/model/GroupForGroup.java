/*
 * A subgroup: a group whose members belong to another group.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * A subgroup: a group whose members belong to another group.
 */
public class GroupForGroup extends Row {

  private GroupForGroup() {
    super("group_for_group", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public GroupForGroup(Database db, Map<String, @Nullable Object> values) {
    super("group_for_group", db, values);
  }

  /**
   * @return a new groupforgroup, saved by {@link #insert(Database)}
   */
  public static GroupForGroup create(Database db) {
    return new GroupForGroup();
  }

  public @Nullable Boolean getListed() {
    return bool("listed");
  }

  public void setListed(@Nullable Boolean value) {
    set("listed", value);
  }

  public @Nullable String getNotification() {
    return text("notification");
  }

  public void setNotification(@Nullable String value) {
    set("notification", value);
  }

  public @Nullable String getRoleFlags() {
    return text("role_flags");
  }

  public void setRoleFlags(@Nullable String value) {
    set("role_flags", value);
  }

  public @Nullable Group getGroup() {
    return getReference("group_id", DatabaseQuery::getGroupById);
  }

  public void setGroup(@Nullable Group value) {
    setReference("group_id", value);
  }

  public @Nullable Group getMemberGroup() {
    return getReference("member_group_id", DatabaseQuery::getGroupById);
  }

  public void setMemberGroup(@Nullable Group value) {
    setReference("member_group_id", value);
  }
}
