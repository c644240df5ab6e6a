/*
 * A group of members, or a project when its name holds no dash.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * A group of members, or a project when its name holds no dash.
 */
public class Group extends Row {

  private Group() {
    super("grp", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public Group(Database db, Map<String, @Nullable Object> values) {
    super("grp", db, values);
  }

  /**
   * @return a new group, saved by {@link #insert(Database)}
   */
  public static Group create(Database db) {
    return new Group();
  }

  public @Nullable String getName() {
    return text("name");
  }

  public void setName(@Nullable String value) {
    set("name", value);
  }

  public @Nullable String getTitle() {
    return text("title");
  }

  public void setTitle(@Nullable String value) {
    set("title", value);
  }

  public @Nullable String getDescription() {
    return text("description");
  }

  public void setDescription(@Nullable String value) {
    set("description", value);
  }

  public @Nullable String getOwner() {
    return text("owner");
  }

  public void setOwner(@Nullable String value) {
    set("owner", value);
  }

  public @Nullable String getOwnerDirectory() {
    return text("owner_directory");
  }

  public void setOwnerDirectory(@Nullable String value) {
    set("owner_directory", value);
  }

  public @Nullable String getFlags() {
    return text("flags");
  }

  public void setFlags(@Nullable String value) {
    set("flags", value);
  }

  public @Nullable String getControlGroupName() {
    return text("control_group_name");
  }

  public void setControlGroupName(@Nullable String value) {
    set("control_group_name", value);
  }

  public @Nullable String getDetailsForm() {
    return text("details_form");
  }

  public void setDetailsForm(@Nullable String value) {
    set("details_form", value);
  }

  public @Nullable String getMessage() {
    return text("message");
  }

  public void setMessage(@Nullable String value) {
    set("message", value);
  }

  public @Nullable String getRelatedUrl() {
    return text("related_url");
  }

  public void setRelatedUrl(@Nullable String value) {
    set("related_url", value);
  }

  public @Nullable String getDefaultNotify() {
    return text("default_notify");
  }

  public void setDefaultNotify(@Nullable String value) {
    set("default_notify", value);
  }

  public @Nullable String getDetailsType() {
    return text("details_type");
  }

  public void setDetailsType(@Nullable String value) {
    set("details_type", value);
  }
  public void addMembersForGroup(MemberForGroup membership) {
    membership.setGroup(this);
  }

  public void addGroupForGroup(GroupForGroup subgroup) {
    subgroup.setGroup(this);
  }

  /** Groups hold no link collection in memory: deleting the link removes it. */
  public void removeGroupForGroup(GroupForGroup subgroup) {
  }

  /** The group's name, as messages and log lines name it. */
  @Override
  public String toString() {
    return String.valueOf(getName());
  }

}
