/*
 * A document or folder loaded into a group.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * A document or folder loaded into a group.
 */
public class URI extends Row {

  private URI() {
    super("uri", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public URI(Database db, Map<String, @Nullable Object> values) {
    super("uri", db, values);
  }

  /**
   * @return a new uri, saved by {@link #insert(Database)}
   */
  public static URI create(Database db) {
    return new URI();
  }

  public @Nullable String getUrl() {
    return text("url");
  }

  public void setUrl(@Nullable String value) {
    set("url", value);
  }

  public @Nullable String getTitle() {
    return text("title");
  }

  public void setTitle(@Nullable String value) {
    set("title", value);
  }

  public @Nullable String getMediaType() {
    return text("media_type");
  }

  public void setMediaType(@Nullable String value) {
    set("media_type", value);
  }

  public @Nullable Group getGroup() {
    return getReference("group_id", DatabaseQuery::getGroupById);
  }

  public void setGroup(@Nullable Group value) {
    setReference("group_id", value);
  }
}
