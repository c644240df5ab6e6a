/*
 * Another name of a host.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * Another name of a host.
 */
public class HostAlias extends Row {

  private HostAlias() {
    super("host_alias", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public HostAlias(Database db, Map<String, @Nullable Object> values) {
    super("host_alias", db, values);
  }

  /**
   * @return a new hostalias, saved by {@link #insert(Database)}
   */
  public static HostAlias create(Database db) {
    return new HostAlias();
  }

  public @Nullable String getName() {
    return text("name");
  }

  public void setName(@Nullable String value) {
    set("name", value);
  }

  public @Nullable Host getHost() {
    return getReference("host_id", DatabaseQuery::getHostById);
  }

  public void setHost(@Nullable Host value) {
    setReference("host_id", value);
  }
}
