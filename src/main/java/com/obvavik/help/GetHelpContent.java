/*
 * Serves a help page. The path parameter is turned into a .psml file under the weborganic/help
 * folder of the context path. That file is checked twice against the folder: once on the
 * normalized path, once after links are resolved. It is then read as UTF-8, stripped of its XML
 * declaration and embedded in a help-file element. A rejected path gives bad-request; a path that
 * passes but does not lead to a readable regular file inside the real folder gives not-found.
 */
package com.obvavik.help;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the contents of one of the help files.
 */
@Requires(parameters="path")
public final class GetHelpContent implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // No permission is needed to read help content.
    return new NoCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String path = req.getParameter(StandardParameters.path);

    // Get the file
    Path root = Paths.get(Settings.getContextPath(), "weborganic", "help");
    Path helpFile;
    try {
      // An InvalidPathException, thrown for a string the file system cannot represent, is treated
      // like any other rejected path.
      helpFile = resolveHelpFile(root, path);
    } catch (InvalidPathException ex) {
      // Prevent user from accessing other files
      helpFile = null;
    }
    if (helpFile == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Invalid path for help file");
      return;
    }
    // Ensure the real file, after following links, stays within the help folder
    if (Files.isRegularFile(helpFile) && Files.isReadable(helpFile) && isWithinRealRoot(root, helpFile)) {
      String psml = new String(Files.readAllBytes(helpFile), StandardCharsets.UTF_8);
      // The declaration is stripped so the document can be written inside the help-file element.
      String helpContent = XMLUtils.removeXMLDeclaration(psml);

      XMLWriter xml = res.getXMLWriter();
      xml.openElement("help-file");
      // The attribute echoes the requested path, not the resolved file path.
      xml.attribute("path", path);
      xml.writeXML(helpContent);
      xml.closeElement();
      xml.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, FrameworkErrorID.OBJECT_NOT_FOUND, "Unable to find readable help file at this location");
    }
  }

  static @Nullable Path resolveHelpFile(Path root, @Nullable String path) {
    if (path == null)
      return null;

    // One leading slash is dropped, so "/user/intro" and "user/intro" resolve alike. "//x" becomes
    // "/x", whose empty first segment is rejected below.
    String relative = path.startsWith("/") ? path.substring(1) : path;
    if (relative.isEmpty())
      return null;
    for (int i = 0; i < relative.length(); i++) {
      char c = relative.charAt(i);
      // Backslashes, colons and control characters are refused outright; for example, "a\b" and
      // "c:x" both return null.
      if (c == '\\' || c == ':' || c < 0x20 || c == 0x7f)
        return null;
    }
    // The -1 limit keeps trailing empty segments, so "a/" and "a//b" fail the empty-segment test,
    // as do "." and "..".
    for (String segment : relative.split("/", -1)) {
      if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment))
        return null;
    }

    Path base = root.toAbsolutePath().normalize();
    Path file = base.resolve(relative + ".psml").normalize();
    // The normalized file must still lie under the base and not be the base itself; "intro"
    // becomes base/intro.psml.
    return file.startsWith(base) && !file.equals(base) ? file : null;
  }

  static boolean isWithinRealRoot(Path root, Path file) {
    try {
      // toRealPath resolves links on both sides. It throws if either path is missing, and that
      // case is counted as outside the folder.
      return file.toRealPath().startsWith(root.toRealPath());
    } catch (IOException ex) {
      return false;
    }
  }

}
