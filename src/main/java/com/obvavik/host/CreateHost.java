/*
 * Lets a system administrator create a host. The name is lowercased and validated by
 * Hosts.checkHostName, then refused if any host or alias already uses it. The external and virtual
 * combination is checked before the row is inserted. The creation is security-logged, the internal
 * mail host cache is cleared for a non-external host, and the stored host is written back. Each
 * failed check sets an error and returns before insertion.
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
import com.obvavik.mail.MailHosts;

import java.io.IOException;

/**
 * Creates a host.
 *
 * <p>Request Parameters:
 * <ul>
 * <li>{@code name}: The new name of the host;</li>
 * <li>{@code external}:  New host is external (optional, default is internal);</li>
 * <li>{@code virtual}:  New host is virtual (can only be set for external hosts, default is not virtual).</li>
 * </ul>
 *
 * <p>Response XML format:
 *   <pre>{@code <host-creation>
 *   <host>
 *   </host>
 *</host-creation>}</pre>
 * <p>In case of error, this generator returns a standard error.
 *
 */
@Requires(parameters = "name")
@Output(types = { OutputType.XML, OutputType.JSON })
public class CreateHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only system administrators may create hosts.
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    String newHostName = req.getParameter(StandardParameters.name);
    // Both flags default to false when absent, which gives an internal, non-virtual host.
    boolean external = req.getParameter(StandardParameters.external, false);
    boolean virtual = req.getParameter(StandardParameters.virtual, false);

    assert newHostName != null;
    // Lowercasing first means validation, both uniqueness queries and the stored name all use one
    // form; "Docs.Local" is saved as "docs.local".
    newHostName = newHostName.toLowerCase();
    // When checkHostName returns false it has already set the error on the response, so this
    // method just stops.
    if (!Hosts.checkHostName(newHostName, res)) {
      return;
    }

    // check that host name and alias does not already exist
    if (DatabaseQuery.getHostByName(db, newHostName) != null ||
        DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host name is already in use.");
      return;
    }

    // only external hosts can be virtual
    if (virtual && !external) {
      // virtual=true with external absent or false is rejected; external=true on its own is
      // accepted.
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.VIRTUAL_NOT_EXTERNAL, "Only external hosts can be created as virtual.");
      return;
    }

    Host newHost = Host.create(db);
    newHost.setName(newHostName);
    // The setters are called only for true values, so false flags keep whatever Host.create gave
    // the new host.
    if (external) newHost.setExternal(Boolean.TRUE);
    if (virtual) newHost.setVirtual(Boolean.TRUE);
    // The returned instance replaces the local one, so the ID that is logged and written comes
    // from the insert.
    newHost = newHost.insert(db);
    SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Host {} ({}) was created (external: {}, virtual: {})", newHostName, newHost.getId(), external, virtual);
    // The mail host cache is cleared only when the new host is internal.
    if (!external) {
      // clear mail hosts
      MailHosts.clearInternalHosts();
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-creation");
    out.writeHost(newHost);
    out.endObject();
    out.flush();

  }

}
