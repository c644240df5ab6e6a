/*
 * Lets a system administrator update an existing host, found by its lowercased name. Its external
 * and virtual flags are set only from the exact strings "true" or "false". An optional new name is
 * lowercased, validated and checked for uniqueness before it is applied, and a rename or a set
 * external flag also clears the internal mail host cache. Only external hosts may be virtual. The
 * change is logged under the old name, and the updated host is written back.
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
 * Edits a host.
 *
 * <p>Request Parameters:
 * <ul>
 * <li>{@code name}: The name of the host;</li>
 * <li>{@code external}:  Host is external (optional);</li>
 * <li>{@code virtual}:  Host is virtual (optional);</li>
 * <li>{@code new-name}: The new name of the host (optional).</li>
 * </ul>
 *
 * <p>Response XML format:
 *   <pre>{@code <host-modification>
 *   <host>
 *   </host>
 *</host-modification>}</pre>
 * <p>In case of error, this generator returns a standard error.
 *
 */
@Requires(parameters = "name")
@Output(types = { OutputType.JSON, OutputType.XML })
public class EditHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only system administrators may edit hosts.
    return new AdminSystemCheck();
  }

  @SuppressWarnings("null")
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();

    String hostName    = req.getParameter(StandardParameters.name);
    String newHostName = req.getParameter(StandardParameters.new_name);
    // The flags are read as raw strings, not booleans, so an absent parameter can be told apart
    // from "false".
    String external    = req.getParameter(StandardParameters.external);
    String virtual     = req.getParameter(StandardParameters.virtual);

    assert hostName != null;
    hostName = hostName.toLowerCase();

    Host host = DatabaseQuery.getHostByName(db, hostName);
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, HostErrorID.HOST_NOT_FOUND, "Host "+hostName+" was not found.");
      return;
    }

    // only external hosts can be virtual: the flags that the host would have are checked before
    // anything is changed
    boolean isExternal = "true".equals(external) || !"false".equals(external) && host.isExternal();
    boolean isVirtual = "true".equals(virtual) || !"false".equals(virtual) && Boolean.TRUE.equals(host.getVirtual());
    if (isVirtual && !isExternal) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.VIRTUAL_NOT_EXTERNAL, "Only external hosts can be virtual.");
      return;
    }

    // Without new-name the host keeps its name. The name is checked before the flags are changed,
    // so a refused name changes nothing.
    if (newHostName != null) {
      newHostName = newHostName.toLowerCase();
      if (!Hosts.checkHostName(newHostName, res)) {
        return;
      }

      // check that host name and alias does not already exist
      if (DatabaseQuery.getHostByName(db, newHostName) != null ||
          DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host name is already in use.");
        return;
      }
      host.setName(newHostName);
      // clear mail hosts
      MailHosts.clearInternalHosts();
    }

    // Only exactly "true" or "false" changes a flag; values such as "TRUE" or "yes" leave it as it
    // was.
    if ("true".equals(external)) {
      host.setExternal(Boolean.TRUE);
    } else if ("false".equals(external)) {
      host.setExternal(Boolean.FALSE);
    }
    // the external flag decides which hosts mail treats as internal
    if ("true".equals(external) || "false".equals(external)) MailHosts.clearInternalHosts();

    if ("true".equals(virtual)) {
      host.setVirtual(Boolean.TRUE);
    } else if ("false".equals(virtual)) {
      host.setVirtual(Boolean.FALSE);
    }

    // hostName here is the old name; the new name appears only in the written host.
    SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Host {} ({}) was modified", hostName, host.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-modification");
    out.writeHost(host);
    out.endObject();
    out.flush();
  }

}
