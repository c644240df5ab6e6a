/*
 * Rules on hosts and their aliases.
 */
package com.obvavik.base.rule;

import org.jspecify.annotations.Nullable;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

/**
 * Finds the host that a name stands for.
 */
public final class HostRule {

  private HostRule() {
  }

  /** @return the host with this name, or the host that has it as an alias, or <code>null</code> */
  public static @Nullable Host resolveHost(Database db, String name) throws QueryFailedException {
    String lower = name.toLowerCase();
    Host host = DatabaseQuery.getHostByName(db, lower);
    if (host != null) return host;
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, lower);
    return alias != null ? alias.getHost() : null;
  }

}
