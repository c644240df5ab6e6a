/*
 * Lists the contents of six settings sources as one "server-properties" collection, after first
 * reloading all settings when the reload parameter is "true". On reload, the mail values and log
 * settings are read before Settings.init and compared with the reloaded values afterwards. Mail is
 * stopped and started again only when one of them differs or the mail server reports modified
 * files. The listing passes each settings file through addProperties, which adds the global
 * default keys to the global keys and masks sensitive values through hideValue.
 */
package com.obvavik.system;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.lifecycle.MailModule;
import com.obvavik.mail.IncomingMailHandler;
import com.obvavik.mail.IncomingMailServer;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This service allows to the key configuration values to be checked,
 * and updates the server with any changed properties.
 *
 * <h3>URI Parameters</h3>
 *
 * <ul class="df-table">
 * <li class="df-row"><div class="df-key">reload</div><div class="df-value">Whether to reload all the settings ('true')</div></li>
 * </ul>
 *
 * <h3>Security</h3>
 *
 * <dl>
 *   <dt><strong>Permission</strong></dt><dd><code>DevelopCheck</code></dd>
 * </dl>
 *
 */
@Output(types={OutputType.JSON,OutputType.XML})
public final class GetServerProperties implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The request is not inspected, so the same develop check guards both the reload and the plain
    // listing.
    return new DevelopCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Reload now, do a quick update of the server settings.
    if ("true".equals(req.getParameter(StandardParameters.reload))) {
      // These snapshots must be taken before Settings.init; read afterwards, every comparison
      // below would match and mail would never restart. Each default is the same as in the
      // comparison, so an unset mailPort reads 25 both times and counts as unchanged.
      int port = GlobalSettings.getInt("mailPort", 25);
      String domain = GlobalSettings.getString("emailDomain", "");
      String mailIp = GlobalSettings.getString("mailIp", "");
      String webSiteAddress = GlobalSettings.getString("webSiteAddress", "");
      String tlsKey = GlobalSettings.getString("mailTlsKey", "");
      String tlsCertificate = GlobalSettings.getString("mailTlsCertificate", "");
      boolean tlsRequired = GlobalSettings.getBoolean("mailTlsRequired", false);
      // The size limit is read through IncomingMailHandler rather than GlobalSettings, both here
      // and in the comparison after the reload.
      long maxMessageSize = IncomingMailHandler.getMaxMessageSize();
      String maxConnectionsPerSource = GlobalSettings.getString("mailMaxConnectionsPerSource", "");

      // Captured before the reload so that reloadIfChanged below has the old log settings to
      // compare against.
      Map<String, String> logSettings = XLogConfigurator.getLogSettings();
      // Reload settings
      Settings.init(req.getHttpServletRequest().getServletContext(), false);
      // These calls follow Settings.init so that each of them works with the freshly loaded
      // values.
      WebhookManager.updateSettings();
      AccountLockout.retrieveSettings();
      GroupProperties.clearCache();

      // Only restart mail if changed
      if (port != GlobalSettings.getInt("mailPort", 25)
              || !domain.equals(GlobalSettings.getString("emailDomain", ""))
              || !mailIp.equals(GlobalSettings.getString("mailIp", ""))
              || !webSiteAddress.equals(GlobalSettings.getString("webSiteAddress", ""))
              || !tlsKey.equals(GlobalSettings.getString("mailTlsKey", ""))
              || !tlsCertificate.equals(GlobalSettings.getString("mailTlsCertificate", ""))
              || tlsRequired != GlobalSettings.getBoolean("mailTlsRequired", false)
              || maxMessageSize != IncomingMailHandler.getMaxMessageSize()
              || !maxConnectionsPerSource.equals(GlobalSettings.getString("mailMaxConnectionsPerSource", ""))
              || IncomingMailServer.getInstance().filesModified()) {
        // Any one of the ten conditions causes a full stop followed by init. For example, changing
        // mailPort from 25 to 2525 restarts mail even when every other value is the same.
        MailModule.stopMail();
        MailModule.initMail();
      }

      // Check if log settings have changed
      XLogConfigurator.reloadIfChanged(logSettings);
    }

    // The listing is written whether or not a reload happened, with one properties object per file
    // in this fixed order.
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("server-properties");
    addProperties(out, SettingsFile.GLOBAL, "global");
    addProperties(out, SettingsFile.DATABASE, "database");
    addProperties(out, SettingsFile.JDO, "jdo");
    addProperties(out, SettingsFile.MIME, "mime");
    addProperties(out, SettingsFile.GROUP, "group");
    addProperties(out, SettingsFile.PROJECT_DEFAULT, "project");
    out.endCollection();
    out.flush();
  }

  /**
   * Add the properties for the specified file.
   *
   * @param out  The printer for output
   * @param file The settings file to process
   * @param type The type of properties
   */
  private void addProperties(UniversalPrinter out, SettingsFile file, String type) {
    // Each object always carries its type. When the file is not defined, the object has only the
    // type and no property collection.
    out.startObject("properties");
    out.field("type", type);
    if (Settings.isDefined(file)) {
      Set<String> keys = Settings.keySet(file);
      if (SettingsFile.GLOBAL == file) {
        // The union is built in a new HashSet, so the key set of GLOBAL itself is not modified,
        // and a key present in both files appears only once.
        keys = new HashSet<>(keys);
        keys.addAll(Settings.keySet(SettingsFile.GLOBAL_DEFAULT));
      }
      out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String key : keys) {
        // A missing value reads as "", and hideValue never masks an empty value.
        String value = Settings.getString(file, key, "");
        out.startObject("property");
        out.field("name", key);
        // For example, a key "smtpPassword" with the value "x" prints "[password hidden]", while
        // "passwordAlgorithm" always prints its real value.
        out.field("value", hideValue(key, value) ? "[password hidden]" : value);
        out.endObject();
      }
      out.endCollection();
    }
    out.endObject();
  }

  /**
   * This returns whether the value should be hidden from the output.
   *
   * @param key   the property key
   * @param value the property value
   * @return whether to hide this value
   */
  private static boolean hideValue(String key, String value) {
    // If empty, never hide it
    if (value.isEmpty())
      return false;
    // Never hide the password algorithm
    else if ("passwordAlgorithm".equals(key))
      return false;

    // Lowercasing makes the match case-insensitive, so "ClientSecret" and "ADMIN_PASSWORD" both
    // match.
    String lcKey = key.toLowerCase();

    // This is a substring match: "apiSecretKey" becomes "apisecretkey" and is hidden. Only the
    // exact key "passwordAlgorithm" is exempt, so "passwordAlgorithmX" is still hidden.
    return lcKey.contains("password") || lcKey.contains("secret");
  }

}
