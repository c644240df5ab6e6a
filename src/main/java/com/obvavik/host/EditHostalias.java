/*
 * Lets a system administrator rename an existing host alias, found by its lowercased name. When
 * new-name is given, it is lowercased, validated with Hosts.checkHostName and checked against
 * every host and alias name before it is set. The change is logged under the old name, and the
 * alias is written back with its ID and current name.
 */
package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

/**
 * Edits a host alias.
 *
 * <p>Request Parameters:
 * <ul>
 * <li>{@code name}: The name of the alias;</li>
 * <li>{@code new-name}: The new name of the alias (optional).</li>
 * </ul>
 *
 * <p>Response XML format:
 *   <pre>{@code <alias-modification>
 *   <alias id=""/>
 *</alias-modification>}</pre>
 * <p>In case of error, this generator returns a standard error.
 *
 */
@Requires(parameters = "name")
@Output(types = { OutputType.XML, OutputType.JSON })
public class EditHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only system administrators may edit aliases.
    return new AdminSystemCheck();
  }

  @SuppressWarnings("null")
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();

    String aliasName    = req.getParameter(StandardParameters.name);
    String newAliasName = req.getParameter(StandardParameters.new_name);

    assert aliasName != null;
    // Lowercasing lets "Docs.Local" find the alias stored as "docs.local".
    aliasName = aliasName.toLowerCase();

    HostAlias alias = DatabaseQuery.getHostAliasByName(db, aliasName);
    if (alias == null) {
      res.setError(GeneratorStatus.NOT_FOUND, HostErrorID.ALIAS_NOT_FOUND, "Host alias "+aliasName+" was not found.");
      return;
    }

    // Without new-name nothing changes, yet the modification is still logged and the alias written
    // back.
    if (newAliasName != null) {
      newAliasName = newAliasName.toLowerCase();
      if (!Hosts.checkHostName(newAliasName, res)) {
        return;
      }

      // check that host name does not already exist
      if (DatabaseQuery.getHostByName(db, newAliasName) != null ||
          DatabaseQuery.getHostAliasByName(db, newAliasName) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host alias name is already in use.");
        return;
      }
      alias.setName(newAliasName);
    }

    // aliasName is the old name, while the response carries the name after any rename.
    SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Host alias {} ({}) was modified", aliasName, alias.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-modification");
    out.startObject("alias");
    out.field("id", alias.getId());
    // getName() returns the name set above when a rename took place.
    out.field("name", alias.getName());
    out.endObject();
    out.endObject();
    out.flush();
  }

}
