/*
 * A host name that the server answers to.
 */
package com.obvavik.db.model;

import java.util.Map;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Row;
import org.jspecify.annotations.Nullable;

/**
 * A host name that the server answers to.
 */
public class Host extends Row {

  private Host() {
    super("host", null, Map.of());
  }

  /**
   * A row loaded from the database.
   */
  public Host(Database db, Map<String, @Nullable Object> values) {
    super("host", db, values);
  }

  /**
   * @return a new host, saved by {@link #insert(Database)}
   */
  public static Host create(Database db) {
    return new Host();
  }

  public @Nullable String getName() {
    return text("name");
  }

  public void setName(@Nullable String value) {
    set("name", value);
  }

  public @Nullable Boolean getExternal() {
    return bool("external");
  }

  public void setExternal(@Nullable Boolean value) {
    set("external", value);
  }

  public @Nullable Boolean getVirtual() {
    return bool("virtual");
  }

  public void setVirtual(@Nullable Boolean value) {
    set("virtual", value);
  }
  public boolean isExternal() {
    return Boolean.TRUE.equals(getExternal());
  }

  /** Attaches the alias to this host, saving it when it is new. */
  public void addHostAliases(HostAlias alias) throws QueryFailedException {
    alias.setHost(this);
    if (alias.getId() == null) alias.insert(getDatabase());
  }

}
