/*
 * Streams a file to an HTTP response, either from the web application or from stored publish
 * session state, after checking the caller may see it. handle reads the group and location
 * parameters and rejects parent-directory segments. For template locations it opens a transaction
 * and checks one of two things: project configuration rights on the given group, or develop rights
 * across all projects. It then asks DevUtils whether the location can be viewed. Next it resolves
 * the file beneath the base directory and sets the type, length, date and caching headers. Finally
 * it hands off to writeContent, which may gzip the body and transcodes text that is not already
 * valid UTF-8. Most exits log access with the permission level chosen at the start.
 */
package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.group.GroupErrorID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * Serves project resources from the web application context.
 *
 * <p>Check permissions and then stream resources.</p>
 *
 * <p>URL parameters:</p>
 * <ul>
 *   <li><code>group</code> id or name of the group owning the file</li>
 *   <li><code>location</code> file location in the web application</li>
 * </ul>
 */
final class GetResourceHandler {

  /**
   * Response buffer size used for text files only.
   */
  private static final int WRITE_BUFFER = 2048;
  /**
   * Buffer size for the gzip stream and for the UTF-8 validation read.
   */
  private static final int COPY_BUFFER = 8192;

  /**
   * The root web application directory.
   */
  private final File webapp;

  /**
   * Create a new resource handler.
   *
   * @param webapp The webapp directory.
   */
  GetResourceHandler(File webapp) {
    this.webapp = webapp;
  }

  /**
   * Handle the request.
   *
   * @param req     The HTTP request.
   * @param res     The HTTP response.
   * @param content Whether to include the file content or send headers only.
   */
  void handle(HttpServletRequest req, HttpServletResponse res, boolean content) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // Prepare the logging information
    long start = System.currentTimeMillis();
    // A local copy, so a zero-length file can switch the body off without changing the argument.
    boolean includeContent = content;
    boolean isPublishSessionFile = false;

    // Find the parameters
    String groupNameOrId = req.getParameter("group");
    String location = wr.getParameter("location");
    File base = this.webapp;
    // Access is logged as project manager when a group is given and as administrator when it is
    // not; the publish session branch below lowers it to member.
    AccessEvent.Permission accessPermission = groupNameOrId != null? AccessEvent.Permission.PROJECT_MANAGER : AccessEvent.Permission.ADMINISTRATOR;

    // location needs to be set when accessing publish session
    if (location == null) {
      String servlet = req.getServletPath();
      if ("/publish/session".equals(servlet)) {
        // Publish session files are read from WEB-INF/state/publish/session, with the path info as
        // the location. They skip the template and project checks entirely.
        base = new File(base, "/WEB-INF/state"+servlet);
        location = req.getPathInfo();
        isPublishSessionFile = true;
        accessPermission = AccessEvent.Permission.MEMBER;
      } else {
        // Try to get if from the path info (general)
        location = wr.getParameter("location", true);
      }
    }

    // Stops when reading the parameters has already put an error on the response.
    if (wr.hasError()) return;

    // Rejects any location containing ../ or ..\ before it is used to find a template or a file.
    if (location != null && (location.contains("../") || location.contains("..\\"))) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "resource", start, accessPermission);
      return;
    }
    // Publish session files have no template; every other location must map to one.
    Template template = isPublishSessionFile ? null : TemplateFactory.forLocation(location);

    // the location must belong to a template
    if (!isPublishSessionFile && template == null) {
      wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_FORBIDDEN, "resource", start, accessPermission);
      return;
    }

    if (!isPublishSessionFile) {
      // the path must match specific rules
      boolean allowed = false;
      Database db = wr.getDatabase();
      // With no database available, the method returns without writing anything here.
      if (db == null) return; // null response

      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();
        Permissions perm = new Permissions();

        Collection<Group> projects;
        // Check if the group is set and use the only the specified project
        if (groupNameOrId != null) {
          Group group = GroupRule.getGroup(db, groupNameOrId);
          if (group == null) {
            WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
            tr.abort();
            return; // null response
          }
          // Check the user can configure the project as well
          projects = Collections.singletonList(GroupRule.isProject(group)? group : GroupRule.getTemplateProject(db, group));
          // PermissionManager.check writes its own response when the check fails, so each failing
          // branch only aborts the transaction and returns.
          if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
            tr.abort();
            return; // Page response
          }
        } else {
          // Check the user has develop capability
          if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
            tr.abort();
            return; // Page response
          }
          // Check the location against all projects
          projects = DatabaseQuery.getAllProjects(db);
        }
        // The commit follows only after viewing permission has been computed; allowed is read
        // after the transaction ends.
        allowed = DevUtils.allowViewing(location, projects);
        tr.commit();
      } catch (StartTransactionException ex) {
        // Error starting the transaction
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);
        return;
      } catch (Exception ex) {
        // abort the change
        tr.abort();
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);
        return;
      } finally {
        // Runs on every path through the try, including the early returns, so the database is
        // always closed.
        db.close();
      }

      // cannot access the requested project
      if (!allowed) {
        // Reached when DevUtils refuses the location, or when allowed was never set to true.
        wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
        return;
      }
    }

    // try to retrieve the file
    File file;
    try {
      // An IOException raised while resolving the location under base is turned into an error
      // response.
      file = Files.descendantFile(base, location);
    } catch (IOException ex) {
      wr.sendError(ex);
      return;
    }

    if (!file.exists()) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_NOT_FOUND, "resource", start, accessPermission);
      return;
    }

    // set content type
    String mediaType = Medias.getMediaType(file);
    // When the media type is unknown, no Content-Type header is set.
    if (mediaType != null) res.setContentType(mediaType);

    // does the request has a range
    if (req.getHeader("Range") != null) {
      // ranges are not supported
      res.setHeader("Accept-Ranges", "none");
    }

    // get the file length
    long contentLength = file.length();
    // An empty file is answered with headers only, so writeContent is never called for it.
    if (contentLength == 0) {
      includeContent = false;
    }

    // This length may be replaced with an unknown length in writeContent when the body is gzipped
    // or transcoded.
    HttpRequests.setContentLength(res, contentLength);
    res.setDateHeader("Last-Modified", file.lastModified());
    // no-cache lets clients store the file but requires them to revalidate before reusing it.
    res.setHeader("Cache-Control", "no-cache");

    if (includeContent) {
      // write the file content
      try {
        writeContent(req, res, file, mediaType);
      } catch (IOException ex) {
        wr.sendError(ex);
      }
    }
    // Log if only used without a layout
    if (req.getAttribute("com.obvavik.layout") != Boolean.TRUE)
      WebUtilities.logAccess(req, wr.getStatus(), "resource", start, accessPermission);
  }

  /**
   * Writes the content of the file to the response.
   *
   * <p>The content is compressed if the media type is compressible and the client accepts GZip.
   * Text files are transcoded to UTF-8 if needed.
   */
  void writeContent(HttpServletRequest req, HttpServletResponse res, File file, @Nullable String mediaType) throws IOException {
    // Sets the filename in case we want to download the resource
    if ("true".equals(req.getParameter("download"))) {
      // The file name goes directly into the header value, so it is passed through toSafeHeader
      // first.
      res.setHeader("Content-Disposition", HttpRequests.toSafeHeader("attachment; filename="+file.getName()));
    }

    // Every response declares UTF-8; text bodies are either already valid UTF-8 or transcoded into
    // it below.
    res.setCharacterEncoding("utf-8");
    boolean isText = Medias.isText(mediaType);
    // Only text responses get the smaller WRITE_BUFFER size.
    if (isText) res.setBufferSize(WRITE_BUFFER);

    boolean gzip = false;
    if (HttpRequests.isCompressible(mediaType)) {
      // Vary is sent for any compressible type, whether or not this client accepts gzip, because
      // the body differs by Accept-Encoding.
      res.setHeader("Vary", "Accept-Encoding");
      // Client accepts compression
      gzip = HttpRequests.acceptsGZipCompression(req);
    }

    // Only text files are checked for a byte order mark and for UTF-8 validity; other files are
    // copied byte for byte.
    CharsetDetector.@Nullable ByteOrderMark bom = isText ? readByteOrderMark(file) : null;
    // Examples: a UTF-8 file with a BOM is transcoded so the mark is dropped. Valid UTF-8 without
    // a BOM is copied as is. A file with invalid UTF-8 bytes and no BOM is decoded as ISO-8859-1
    // and re-encoded as UTF-8.
    boolean transcode = isText && (bom != null || !isValidUTF8(file));

    // Compression and transcoding change the length, so unknown
    if (gzip || transcode) res.setContentLengthLong(-1);
    // The header is set before the stream is opened so it is sent ahead of the compressed bytes.
    if (gzip) res.setHeader("Content-Encoding", "gzip");

    // Copy the file to the response output stream
    try (OutputStream out = gzip ? new GZIPOutputStream(res.getOutputStream(), COPY_BUFFER) : res.getOutputStream()) {
      // Transcode if needed
      if (transcode) {
        // The bom may be null here, which selects the ISO-8859-1 fallback.
        transcodeToUTF8(file, bom, out);
      } else {
        // Copy the file as-is
        Files.copy(file, out);
      }
      // Flushes before try-with-resources closes the stream; closing a GZIPOutputStream also
      // writes its trailer.
      out.flush();
    }
  }

  /**
   * Reads up to the first three bytes and returns the first ByteOrderMark whose matches method
   * accepts them, or null. A two-byte file yields a two-element array to test, and an empty file
   * an empty one.
   */
  private static CharsetDetector.@Nullable ByteOrderMark readByteOrderMark(File file) throws IOException {
    // Maximum length is 3 bytes
    byte[] start = new byte[3];
    int read;
    try (InputStream in = new FileInputStream(file)) {
      // Read the first 3 bytes
      read = in.readNBytes(start, 0, start.length);
    }

    // Trims the buffer to the bytes actually read, so trailing zeros in a short file are not
    // matched as part of a mark.
    byte[] actual = Arrays.copyOf(start, read);
    for (CharsetDetector.ByteOrderMark bom : CharsetDetector.ByteOrderMark.values()) {
      if (bom.matches(actual)) return bom;
    }
    return null;
  }

  /**
   * Checks if the file is valid UTF-8.
   *
   * @param file The file to check
   * @return True if the file is valid UTF-8, false otherwise
   * @throws IOException If the file cannot be read
   */
  private static boolean isValidUTF8(File file) throws IOException {
    // REPORT makes bad byte sequences throw CharacterCodingException instead of being replaced,
    // and the catch below relies on that.
    CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    try (Reader reader = new InputStreamReader(new FileInputStream(file), decoder)) {
      // Read the whole content through a buffer
      char[] buffer = new char[COPY_BUFFER];
      // The whole file is decoded before any content is sent; it is then read again for the copy
      // or the transcode.
      while (reader.read(buffer) != -1) {
        // Do nothing, just read the content
      }
    } catch (CharacterCodingException ex) {
      // If we encounter an invalid character, return false
      return false;
    }
    // Any other IOException propagates to the caller instead of being treated as invalid UTF-8.
    return true;
  }

  /**
   * Transcode the file to UTF-8.
   *
   * @param file The file to transcode
   * @param bom  The byte order mark, if any
   * @param out  The output stream to write to
   * @throws IOException If the file cannot be read or written
   */
  private static void transcodeToUTF8(File file, CharsetDetector.@Nullable ByteOrderMark bom, OutputStream out) throws IOException {
    // Default to ISO-8859-1 if no BOM is found
    Charset charset = bom != null ? bom.charset() : StandardCharsets.ISO_8859_1;
    // Transcode the file
    try (InputStream in = new FileInputStream(file)) {
      // Skip the BOM if present
      if (bom != null) in.skipNBytes(bom.mark().length);
      // The reader and writer are not closed themselves: the try closes the input, and out belongs
      // to the caller.
      Reader reader = new InputStreamReader(in, charset);
      Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      // Transfer the content to the output stream
      reader.transferTo(writer);
      // Pushes the writer's buffered UTF-8 bytes into out without closing it, so the caller can
      // still flush and close out.
      writer.flush();
    }
  }

}
