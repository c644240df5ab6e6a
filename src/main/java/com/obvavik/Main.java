/*
 * Starts the program: reads the settings file, opens the database and serves every entry point
 * of the code on embedded Jetty.
 */
package com.obvavik;

import com.obvavik.base.generator.GeneratorServlet;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.developer.ResourceServlet;
import com.obvavik.load.servlets.LoadingZoneUpload;
import com.obvavik.member.Authenticate;
import com.obvavik.member.MemberDataServlet;
import com.obvavik.member.QRServlet;
import com.obvavik.url.ExternalFaviconServlet;

import java.nio.file.Path;
import java.util.Date;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The start: <code>Main [settings-file]</code>, "settings.properties" by default.
 */
public final class Main {

  private Main() {
  }

  public static void main(String[] args) throws Exception {
    // The settings path defaults to "settings.properties" in the working directory; join keeps the
    // main thread blocked until the started server stops.
    start(Path.of(args.length > 0 ? args[0] : "settings.properties")).join();
  }

  /**
   * Reads the settings, opens the database, creates the first administrator when there is no
   * member, and starts the server.
   *
   * @return the started server
   */
  public static Server start(Path settings) throws Exception {
    // Settings must be read first, because every value below, database and connector included,
    // comes from them.
    GlobalSettings.init(settings);
    String appData = GlobalSettings.getString("appData", "data");
    // With appData left at "data", the default URL becomes jdbc:h2:./data/db/security, an H2
    // database under the data folder; the user defaults to "sa" with an empty password.
    Database.init(GlobalSettings.getString("database.url", "jdbc:h2:./" + appData + "/db/security"),
        GlobalSettings.getString("database.user", "sa"), GlobalSettings.getString("database.password", ""));
    // This runs before the server starts, so the first request on an empty database already finds
    // an administrator.
    createFirstAdministrator();

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(GlobalSettings.getString("http.host", "127.0.0.1"));
    connector.setPort(GlobalSettings.getInt("http.port", 8080));
    server.addConnector(connector);
    // SESSIONS gives the servlets HTTP sessions.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    add(context, new GeneratorServlet(), "/service/*");
    add(context, new Authenticate(), "/authenticate");
    add(context, new QRServlet(), "/qr/*");
    add(context, new MemberDataServlet(), "/api/member-data/*");
    add(context, new ExternalFaviconServlet(), "/image/favicon/external");
    add(context, new LoadingZoneUpload(), "/loadingzone/*");
    // The holder is kept so that the same servlet instance can also serve a second path.
    ServletHolder resources = add(context, new ResourceServlet(), "/developer/resource/*");
    context.getServletHandler().addServletWithMapping(resources, "/publish/session/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  /**
   * Creates the first administrator from the settings "admin.username", "admin.email" and
   * "admin.password" when the database holds no member, activated and in the administrators group.
   */
  static void createFirstAdministrator() throws Exception {
    try (Database db = Database.open()) {
      // Any existing member ends this method without change, so the administrator is only made on
      // a database with no member.
      if (DatabaseQuery.getNumberMembers(db) > 0) return;
      // The member and its membership are committed together by the commit at the end.
      Transaction tr = new Transaction(db);
      Member mem = Member.create(db);
      mem.setCreated(new Date());
      mem.setActivated(new Date());
      mem.setFirstName("Administrator");
      mem.setSurname("Administrator");
      mem.setUsername(GlobalSettings.getString("admin.username", "admin"));
      mem.setEmail(GlobalSettings.getString("admin.email", "admin@localhost"));
      // "admin.password" is read without a default and stored only in salted, encoded form.
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(GlobalSettings.getString("admin.password")));
      mem.setSubmitPref("");
      // The member returned by insert replaces the local one, so the membership refers to the
      // stored member.
      mem = mem.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setListed(Boolean.TRUE);
      mfg.setNotification("None");
      mfg.setMember(mem);
      mfg.setEditor(Boolean.TRUE);
      // The membership is attached to the administrators group before its own insert.
      DatabaseQuery.getAdminGroup(db).addMembersForGroup(mfg);
      mfg.insert(db);
      tr.commit();
    }
  }

  private static ServletHolder add(ServletContextHandler context, HttpServlet servlet, String path) {
    ServletHolder holder = new ServletHolder(servlet);
    // Every servlet registered here supports asynchronous requests.
    holder.setAsyncSupported(true);
    context.addServlet(holder, path);
    return holder;
  }

}
