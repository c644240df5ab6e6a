/*
 * The root folder of a group's documents.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * The root folder of a group's documents.
 */
public class GroupURI extends Row {

  private GroupURI() {
    super("group_uri", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public GroupURI(Database db, Map<String, @Nullable Object> values) {
    super("group_uri", db, values);
  }

  /**
   * @return a new groupuri, saved by {@link #insert(Database)}
   */
  public static GroupURI create(Database db) {
    return new GroupURI();
  }

  public @Nullable String getUrl() {
    return text("url");
  }

  public void setUrl(@Nullable String value) {
    set("url", value);
  }

  public @Nullable Boolean getIsDefault() {
    return bool("is_default");
  }

  public void setIsDefault(@Nullable Boolean value) {
    set("is_default", value);
  }

  public @Nullable Group getGroup() {
    return getReference("group_id", DatabaseQuery::getGroupById);
  }

  public void setGroup(@Nullable Group value) {
    setReference("group_id", value);
  }
}
