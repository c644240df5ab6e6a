/*
 * The dispatcher: serves each generator under /service/{package}/{Class}.
 */
package com.obvavik.base.generator;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Finds the generator class com.obvavik.{package}.{Class} of the path, checks what it requires and
 * the permissions it asks for, runs it and sends its output, or its error.
 */
public class GeneratorServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorServlet.class);

  /**
   * GET is served exactly like POST, so a generator cannot tell the two methods apart.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    doPost(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    // A null generator covers a path of the wrong shape, a missing class, a class that is not a
    // Generator, and a class that cannot be constructed; each of these is answered 404.
    Generator generator = getGenerator(req.getPathInfo());
    if (generator == null) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, FrameworkErrorID.SERVICE_NOT_FOUND, "No service at " + req.getPathInfo());
      return;
    }
    Requires requires = generator.getClass().getAnnotation(Requires.class);
    if (requires != null) for (String name : requires.parameters()) {
      // A null value ends the request without this method writing anything itself.
      if (wr.getParameter(name, true) == null) return;
    }
    Database db = wr.getDatabase();
    if (db == null) return;
    // The try-with-resources closes the database once the response is written, and also when an
    // exception leaves the block.
    try (Database database = db) {
      GeneratorRequest greq = new GeneratorRequest(req, db);
      if (requires != null && requires.group() && greq.getGroup() == null) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, FrameworkErrorID.OBJECT_NOT_FOUND, "Group not found");
        return;
      }
      // getMember falls back to the signed-in member, so null means either a named member was not
      // found (404) or nobody is signed in (401).
      if (requires != null && requires.member() && greq.getMember() == null) {
        if (req.getParameter("member") != null) wr.sendError(HttpServletResponse.SC_NOT_FOUND, FrameworkErrorID.OBJECT_NOT_FOUND, "Member not found");
        else wr.sendError(HttpServletResponse.SC_UNAUTHORIZED, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Unauthorized access");
        return;
      }
      // SingleCheck is tested first, so it wins if a generator implements both interfaces; a
      // generator with neither runs with no permission check.
      List<PermissionCheck> checks = generator instanceof SingleCheck single ? List.of(single.getPermissionCheck(greq))
          : generator instanceof MultipleCheck multiple ? multiple.getPermissionChecks(greq) : List.of();
      for (PermissionCheck check : checks) {
        // The first failing check ends the request, and this method writes nothing more.
        if (!PermissionManager.check(req, res, db, new Permissions(), check)) return;
      }
      GeneratorResponse gres = new GeneratorResponse(getOutputType(req, generator));
      try {
        generator.process(greq, gres);
      } finally {
        // The finally block rolls back a transaction that the generator opened but did not commit,
        // even when process throws.
        greq.abort();
      }
      // An error set on the response replaces the body, which is not sent.
      if (gres.getError() != null) {
        wr.sendError(gres.getStatus().code(), gres.getError(), gres.getMessage());
        return;
      }
      res.setStatus(gres.getStatus().code());
      res.setContentType(gres.getType().mediaType() + ";charset=utf-8");
      // The body is the XML writer's text if getXMLWriter was called, else what the printer
      // flushed.
      res.getWriter().write(gres.getBody());
    } catch (DatabaseException ex) {
      LOGGER.error("Database error in {}", req.getPathInfo(), ex);
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
    } catch (GeneratorException | RuntimeException ex) {
      LOGGER.error("Generator error in {}", req.getPathInfo(), ex);
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, ex.getMessage());
    }
  }

  /** @return the generator of a path "/{package}/{Class}", or <code>null</code> */
  static Generator getGenerator(String path) {
    // The pattern allows letters only, so no dot or extra segment reaches Class.forName; for
    // example, "/health/Status" loads com.obvavik.health.Status.
    if (path == null || !path.matches("/[a-z]+/[A-Z][A-Za-z]*")) return null;
    try {
      Class<?> type = Class.forName("com.obvavik" + path.replace('/', '.'));
      // The type is checked before any constructor runs, so a class that is not a generator is
      // never instantiated.
      if (!Generator.class.isAssignableFrom(type)) return null;
      // A fresh instance is built for each request through the no-argument constructor.
      return (Generator)type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      return null;
    }
  }

  /** @return the format that the request asks for when the generator offers it, else its first */
  private static OutputType getOutputType(HttpServletRequest req, Generator generator) {
    Output output = generator.getClass().getAnnotation(Output.class);
    OutputType asked = WebUtilities.getOutputType(req);
    // With types {A, B}, a request for C gets A; without @Output the requested type is always
    // used.
    return output == null || Arrays.asList(output.types()).contains(asked) ? asked : output.types()[0];
  }

}
