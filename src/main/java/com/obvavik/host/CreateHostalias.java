/*
 * Lets a system administrator add an alias to an existing host. Both names are lowercased, and the
 * host must exist. The alias name must pass Hosts.checkHostName and must not match any existing
 * host or alias name. The alias is then created, attached to the host, logged, and written back
 * with its ID and name. Each failed check sets an error and returns before the alias is created.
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
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

/**
 * Creates a host alias.
 *
 * <p>Request Parameters:
 * <ul>
 * <li>{@code hostname}: The name of the host;</li>
 * <li>{@code aliasname}: The new name of the alias;</li>
 * </ul>
 *
 * <p>Response XML format:
 *   <pre>{@code <alias-creation>
 *   <alias id=""/>
 *</alias-creation>}</pre>
 * <p>In case of error, this generator returns a standard error.
 *
 */
@Requires(parameters = {"hostname",
    "aliasname"})
@Output(types = { OutputType.XML, OutputType.JSON })
public class CreateHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only system administrators may add aliases.
    return new AdminSystemCheck();
  }

  @SuppressWarnings("null")
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();

    String hostName  = req.getParameter(StandardParameters.hostname);
    String aliasName = req.getParameter(StandardParameters.aliasname);

    assert hostName != null && aliasName != null;
    // Lowercasing matches the form in which CreateHost and EditHost store names, so "Docs.Local"
    // finds host "docs.local".
    hostName = hostName.toLowerCase();
    aliasName = aliasName.toLowerCase();

    Host host = DatabaseQuery.getHostByName(db, hostName);
    // The host is looked up first, so an unknown host gives not-found even when the alias name is
    // also invalid.
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, HostErrorID.HOST_NOT_FOUND, "Host "+hostName+" was not found.");
      return;
    }

    if (!Hosts.checkHostName(aliasName, res)) {
      return;
    }

    // check that host name does not already exist
    if (DatabaseQuery.getHostByName(db, aliasName) != null ||
        DatabaseQuery.getHostAliasByName(db, aliasName) != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host alias name is already in use.");
      return;
    }

    HostAlias alias = HostAlias.create(db);
    alias.setName(aliasName);
    // The alias is attached to its host before the log entry and the response, both of which read
    // its ID.
    host.addHostAliases(alias);

    SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Host alias {} was created for host {} ({})", aliasName, hostName, host.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-creation");
    out.startObject("alias");
    // Unboxing the ID throws a NullPointerException if it is null.
    out.field("id", alias.getId());
    out.field("name", alias.getName());
    out.endObject();
    out.endObject();
    out.flush();

  }

}
