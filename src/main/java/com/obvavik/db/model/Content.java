/*
 * The content of a link: text or binary data.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * The content of a link: text or binary data.
 */
public class Content extends Row {

  private Content() {
    super("content", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public Content(Database db, Map<String, @Nullable Object> values) {
    super("content", db, values);
  }

  /**
   * @return a new content, saved by {@link #insert(Database)}
   */
  public static Content create(Database db) {
    return new Content();
  }

  public @Nullable String getType() {
    return text("type");
  }

  public void setType(@Nullable String value) {
    set("type", value);
  }

  public @Nullable String getData() {
    return text("data");
  }

  public void setData(@Nullable String value) {
    set("data", value);
  }

  public @Nullable XLink getXLink() {
    return getReference("xlink_id", DatabaseQuery::getXLinkById);
  }

  public void setXLink(@Nullable XLink value) {
    setReference("xlink_id", value);
  }
  public byte @Nullable [] getBinaryData() {
    return (byte[]) get("binary_data");
  }

  public void setBinaryData(byte @Nullable [] value) {
    set("binary_data", value);
  }

}
