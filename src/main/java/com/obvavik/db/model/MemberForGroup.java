/*
 * The membership of a member in a group.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * The membership of a member in a group.
 */
public class MemberForGroup extends Row {

  /**
   * A new membership starts with no database and no values and belongs to the member_for_group
   * table.
   */
  private MemberForGroup() {
    super("member_for_group", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public MemberForGroup(Database db, Map<String, @Nullable Object> values) {
    super("member_for_group", db, values);
  }

  /**
   * @return a new memberforgroup, saved by {@link #insert(Database)}
   */
  public static MemberForGroup create(Database db) {
    return new MemberForGroup();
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

  /**
   * Role keeps this column in step with the role: isEditor is false only for REVIEWER, so every
   * other role sets editor to true.
   */
  public @Nullable Boolean getEditor() {
    return bool("editor");
  }

  public void setEditor(@Nullable Boolean value) {
    set("editor", value);
  }

  /**
   * Role.updateFlags rewrites this string: from "da" with MANAGER it drops 'a' and 'm' to get "d",
   * then appends "m" to give "dm", keeping the state flags.
   */
  public @Nullable String getEditorFlags() {
    return text("editor_flags");
  }

  public void setEditorFlags(@Nullable String value) {
    set("editor_flags", value);
  }

  public @Nullable Boolean getModerator() {
    return bool("moderator");
  }

  public void setModerator(@Nullable Boolean value) {
    set("moderator", value);
  }

  /**
   * Each reference getter passes its foreign key column and the DatabaseQuery lookup that turns
   * the stored id into the referenced row.
   */
  public @Nullable Group getGroup() {
    return getReference("group_id", DatabaseQuery::getGroupById);
  }

  public void setGroup(@Nullable Group value) {
    setReference("group_id", value);
  }

  public @Nullable Member getMember() {
    return getReference("member_id", DatabaseQuery::getMemberById);
  }

  public void setMember(@Nullable Member value) {
    setReference("member_id", value);
  }

  /**
   * The details row holds the member's answers to the group's details form and is linked by its
   * own id column.
   */
  public @Nullable MemberGroupDetails getMemberGroupDetails() {
    return getReference("member_group_details_id", DatabaseQuery::getMemberGroupDetailsById);
  }

  public void setMemberGroupDetails(@Nullable MemberGroupDetails value) {
    setReference("member_group_details_id", value);
  }
  /**
   * A primitive argument selects this overload, for instance setListed(true); it writes the same
   * listed column as the Boolean setter.
   */
  public void setListed(boolean value) {
    set("listed", value);
  }

}
