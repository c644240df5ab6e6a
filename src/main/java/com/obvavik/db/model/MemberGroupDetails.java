/*
 * The answers of a member to a group's details form.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * The answers of a member to a group's details form.
 */
public class MemberGroupDetails extends Row {

  private MemberGroupDetails() {
    super("member_group_details", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public MemberGroupDetails(Database db, Map<String, @Nullable Object> values) {
    super("member_group_details", db, values);
  }

  /**
   * @return a new membergroupdetails, saved by {@link #insert(Database)}
   */
  public static MemberGroupDetails create(Database db) {
    return new MemberGroupDetails();
  }

  public @Nullable String getFields() {
    return text("fields");
  }

  public void setFields(@Nullable String value) {
    set("fields", value);
  }

  public @Nullable Member getMember() {
    return getReference("member_id", DatabaseQuery::getMemberById);
  }

  public void setMember(@Nullable Member value) {
    setReference("member_id", value);
  }

  public @Nullable Group getGroup() {
    return getReference("group_id", DatabaseQuery::getGroupById);
  }

  public void setGroup(@Nullable Group value) {
    setReference("group_id", value);
  }
}
