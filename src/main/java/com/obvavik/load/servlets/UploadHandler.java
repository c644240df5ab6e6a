/*
 * Receives file uploads over HTTP, either as a raw request body (PUT) or as multipart form data
 * (POST), stores them in a per-author loading zone under a group, and can load them straight into
 * the database. Both handlers follow one order: resolve the group, compute a destination URL when
 * autoloading, resolve an optional acting member, validate any xlinkid, run a permission check,
 * verify the anti-CSRF token, apply extension and overwrite rules, save the bytes, then commit.
 * The database is closed before the XML response is built, and an autoload thread then runs,
 * inline for one file or through the process manager for several. Size limits come from the
 * maxUploadSize setting and are checked against the declared length and again while reading.
 */
package com.obvavik.load.servlets;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.SizeLimitedInputStream;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.common.util.ZipChecker;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.uri.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields and every helper is static, so one instance can serve concurrent
 * requests; all per-request state lives in local variables.
 */
final class UploadHandler {

  /**
   * Checked first for the PUT file name; the filename parameter is only a fallback when this
   * header is absent.
   */
  private static final String FILENAME_HEADER = "X-File-Name";
  private static final String GROUP_PARAMETER = "group";
  private static final String FOLDER_PARAMETER = "folder";
  private static final String URL_PARAMETER = "url";
  /**
   * The name comes from the StandardParameters enum constant rather than a literal.
   */
  private static final String MEMBER_PARAMETER = StandardParameters.member.name();
  private static final String OVERWRITE_PARAMETER = "overwrite";
  private static final String OVERWRITE_PROPERTIES_PARAMETER = "overwrite-properties";
  /**
   * When both uploadid and xlinkid are absent, a new zone id is generated only for autoload;
   * otherwise the zone id stays null.
   */
  private static final String UPLOADID_PARAMETER = "uploadid";
  private static final String XLINKID_PARAMETER = "xlinkid";
  private static final String TITLE_PARAMETER = "title";
  private static final String DOCID_PARAMETER = "docid";
  private static final String LABELS_PARAMETER = "labels";
  private static final String DESCRIPTION_PARAMETER = "description";
  private static final String AUTOLOAD_PARAMETER = "autoload";
  private static final String FILENAME_PARAMETER = "filename";

  /**
   * Treated as the group root: in multipart uploads it yields no sub-folder, and in destination
   * computation it prefixes the folder parameter.
   */
  private static final String ROOT_FOLDER = "/";
  /**
   * Flag parameters are compared exactly against this string, so values such as "TRUE", "yes" or
   * "1" count as false.
   */
  private static final String TRUE = "true";

  private static final Logger LOGGER = LoggerFactory.getLogger(UploadHandler.class);

  /**
   * Fallback for the maxUploadSize setting, in bytes; prettySize reports it as "100.0MB".
   */
  public static final long DEFAULT_MAX_UPLOAD_SIZE = 100_000_000L;

  /**
   * Deal with "PUT" method.
   *
   * <p>Anything but multipart should be handled with this method.
   *
   * <div class="example">Example of use:
   * <pre>
   * curl --upload-file local/path/to/file.ext
   *                 http://server:port/ps-load/class/method?group=mygroup
   * </pre>
   * </div>
   *
   * The method can be called with the following parameters::
   * <ul>
   *   <li>group: [mandatory] The name of the group where the uploaded file will be placed</li>
   *   <li>folder: [optional] The folder inside the group where the file is stored</li>
   *   <li>filename: [optional] The file name (used if HTTP header not present)</li>
   *   <li>overwrite: [optional = false] If true and the destination file already exist the
   *   file is overwritten. If false the macro is aborted.</li>
   *   <li>overwrite-properties: [optional = false] Are the properties of an existing resource overwritten (when autoload is true)</li>
   * </ul>
   *
   * The name of the file is specified with the HTTP header 'X-File-Name'.
   *
   * @param req The HTTP request
   * @param res The HTTP response
   *
   * @throws ServletException If thrown by the servlet
   * @throws IOException      If thrown by an invoked method
   */
  void handlePut(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // Captured for the access log, which records elapsed time for each outcome that reaches
    // logAccess.
    long start = System.currentTimeMillis();

    // Set once the group is found, so access log entries written after that point carry the group
    // while earlier failures log nulls.
    Long groupId = null;
    String groupName = null;

    // Must happen before any getParameter call, because the servlet container decodes parameters
    // with the encoding in effect when they are first read.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    boolean autoload = TRUE.equals(req.getParameter(AUTOLOAD_PARAMETER)); // Create PSDoc
    String xlinkid     = req.getParameter(XLINKID_PARAMETER);
    String uploadidParam = req.getParameter(UPLOADID_PARAMETER);
    String groupname   = req.getParameter(GROUP_PARAMETER);
    String folder      = req.getParameter(FOLDER_PARAMETER); // Optional
    String url         = req.getParameter(URL_PARAMETER); // Optional
    String member      = req.getParameter(MEMBER_PARAMETER); // Optional

    // For autoload only
    RequestDetails details = null;

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    // Runs before the transaction begins, so a missing Content-Length, an oversize declared
    // length, a missing file name or a missing group parameter is rejected without starting one.
    if (!checkPutPreconditions(req, res)) return;

    // Start a database transaction to find destination and store content
    Transaction tr = new Transaction(db);

    // Declared outside the try so the response code after the finally block can read them; each is
    // assigned on every path that reaches commit.
    Long authorid;
    String uploadid;
    IncomingFile file;
    try {
      tr.begin();

      // Populated by PermissionManager.check below; later steps read the user details, the member
      // id and the add/edit xlinks flag from it.
      Permissions perm = new Permissions();
      Group group = DatabaseQuery.getGroupByName(db, groupname);
      if (group == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid group");
        tr.abort();
        return;
      }

      groupId   = group.getId();
      groupName = group.getName();

      // Objects to store url and author to be used later
      URL destination = null;

      // Compute destination
      if (autoload) {
        // Returns null only after sending its own error response, so this path just aborts and
        // returns.
        destination = computeDestination(group, url, folder, db, res);
        if (destination == null) {
          tr.abort();
          return;
        }
      }

      Member author = null;
      // With an explicit member the upload is attributed to that member, and the permission check
      // below is wrapped in a ViewMemberCheck for it.
      if (member != null) {
        author = MemberRule.getMember(db, member);
        if (author == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid member");
          tr.abort();
          return;
        }
      }

      // Rejects a non-numeric xlinkid, one that is not a comment, or a comment in another group;
      // the helper has already sent the 400.
      if (!checkXlinkid(db, res, group, xlinkid)) {
        tr.abort();
        return;
      }

      // No uploadid with an xlinkid gives ViewMembersCheck on the group; otherwise a null
      // destination (autoload off) gives a group-level EditURICheck, and a computed destination
      // gives EditURICheck on that URL string. An xlinkid together with an uploadid therefore
      // falls to the edit checks.
      PermissionCheck check = uploadidParam == null && xlinkid != null ? new ViewMembersCheck(group) : destination == null ? new EditURICheck(group) : new EditURICheck(group, destination.toString());
      if (author != null) {
        check = new ViewMemberCheck(author, check);
      }
      if (!PermissionManager.check(req, res, db, perm, check)) {
        tr.abort();
        return;
      }

      // Relies on a passed permission check having filled in user details; the administrator flag
      // decides below whether restricted upload extensions are allowed.
      assert perm.getUserDetails() != null;
      boolean admin = MemberRule.isAdministrator(perm.getUserDetails().flags());

      // Check the anti-CSRF token
      if (!CSRF.validateAntiCSRFToken(req)) {
        // 419 is a non-standard status used for a missing or wrong token; the request body, not
        // yet read, is then consumed up to the maximum upload size before returning.
        res.sendError(419, "Missing correct CSRF token");
        tr.abort();
        HttpRequests.consumeInputStream(req, getMaxUploadSize());
        return;
      }

      // Validate file extension
      String filename = req.getHeader(FILENAME_HEADER);
      // Same precedence as checkPutPreconditions, which has already ensured that the chosen value
      // is non-empty.
      if (filename == null) {
        filename = req.getParameter(FILENAME_PARAMETER);
      }

      // The extension is taken from the last path segment of the cleaned name and lowercased, so a
      // name such as "docs/Report.PDF" is checked against the lists as "pdf".
      String extension = filename == null ? null : URIRule.getExtension(savedFilename(filename)).toLowerCase();
      if (extension != null) {
        // Order matters: the attachment rules (xlinkid present) are tested first and apply to
        // administrators too, while the general forbidden list only applies to non-administrators.
        if (xlinkid != null && extension.equals("psml")) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "PSML files can't be attached");
          tr.abort();
          HttpRequests.consumeInputStream(req, getMaxUploadSize());
          return;

        } else if (xlinkid != null && RuleUtils.forbiddenAttachmentExtensions().contains(extension)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Files with this extension can't be attached as they may be harmful");
          HttpRequests.consumeInputStream(req, getMaxUploadSize());
          tr.abort();
          return;

        } else if (!admin && RuleUtils.forbiddenUploadExtensions().contains(extension)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Files with this extension can only be uploaded by administrators as they may be harmful");
          HttpRequests.consumeInputStream(req, getMaxUploadSize());
          tr.abort();
          return;
        }
      }

      // Transaction required to get authorid
      if (author == null) {
        // Without an explicit member the upload is attributed to the authenticated member whose id
        // the permission check recorded.
        author = DatabaseQuery.getMemberById(db, perm.getMemberId());
      }
      authorid = author.getId();

      // Get loading zone
      uploadid = LoadingZone.getUploadID(uploadidParam, xlinkid, db, author);
      // Resolves the zone id from the uploadid or xlinkid parameters; a null result is only an
      // error when one of them was supplied.
      if (uploadid == null && (uploadidParam != null || xlinkid != null)) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid uploadid or xlinkid");
        tr.abort();
        return;
      }

      // Generate and id if autoload
      if (autoload && uploadid == null) {
        // Autoload needs its own zone, so a fresh id is created when the request did not name one.
        uploadid = generateUploadID();
      }

      // Create loading zone
      LoadingZone zone = new LoadingZone(group.getName(), group.getOwnerDirectory(), authorid, uploadid);

      // Get file
      file = zone.newFile(filename);

      // Check if file exists and overwrite set to false
      if (file.exists() && !TRUE.equals(req.getParameter(OVERWRITE_PARAMETER))) {
        // An existing file in the zone with overwrite not exactly "true" is refused with 409
        // before any body bytes are saved, and the unread body is drained.
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        tr.abort();
        HttpRequests.consumeInputStream(req, getMaxUploadSize());
        return;
      }

      // Attachment limit
      if (xlinkid != null) {
        // For attachments the files already in the zone are loaded first so the count includes
        // earlier uploads; with the default limit of 20, a zone already holding 20 files rejects
        // this one before it is saved.
        zone.loadExistingFiles();
        if (tooManyFiles(zone)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
          tr.abort();
          HttpRequests.consumeInputStream(req, getMaxUploadSize());
          return;
        }
      }

      // Save file
      LOGGER.debug("destination: {}", file);
      // Reading goes through a size-limited stream, so a body longer than the limit ends in
      // LimitExceededException, handled below, even if its declared Content-Length passed the
      // earlier check.
      try (InputStream in = new SizeLimitedInputStream(req.getInputStream(), getMaxUploadSize())) {
        file.save(in);

      } catch (SizeLimitedInputStream.LimitExceededException ex) {
        // Delete the (truncated) file
        file.getFile().delete();

        // The partial file has just been deleted, so the truncated upload does not stay in the
        // zone; the access log records the 413 here because this path returns without reaching the
        // final log call.
        res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, lengthExceededMessage());
        tr.abort();
        WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
        return;

      } catch (IOException ex) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write new file: " + ex.getMessage());
        tr.abort();
        return;
      }

      // Check zip
      if ("zip".equalsIgnoreCase(extension) && isInvalidZip(file.getFile())) {
        // Checked after saving because ZipChecker reads the file on disk; a failing archive is
        // deleted before the 400 is sent.
        file.getFile().delete();
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Ignoring malicious or unsupported ZIP file compression");
        tr.abort();
        HttpRequests.consumeInputStream(req, getMaxUploadSize());
        return;
      }

      // Inspect added files
      if (autoload) {
        // Inspects the saved file, then applies docid, title, labels and description from the
        // request parameters; a title over 250 characters or invalid labels aborts with 400.
        file.inspect(zone);
        if (!updateZoneForAutoload(zone, getParameters(req), res)) {
          tr.abort();
          return;
        }
        // Captures everything the loading thread needs after the transaction closes; the
        // contributor flag comes from the permission's add/edit xlinks value and both overwrite
        // flags from request parameters.
        details = new RequestDetails(author.getUsername(), authorid, perm.getAddEditXLinks(), destination, group.getId(), group.getName(), group.getOwnerDirectory(), TRUE.equals(req.getParameter(OVERWRITE_PARAMETER)), TRUE.equals(req.getParameter(OVERWRITE_PROPERTIES_PARAMETER)), zone);

      // May be a metadata file
      } else {
        // Uploading a metadata PSML clears the stored attributes of the file it describes; e.g.
        // "META-INF/docs/a.pdf.psml" maps to "docs/a.pdf" under the zone base directory. Only the
        // all-lowercase or all-uppercase prefix and suffix are stripped.
        if (file.isMetadataPSML()) {
          File original = Files.descendantFile(zone.baseDirectory(), file.getPath().replaceAll("(^meta-inf/)|(^META-INF/)|(\\.psml$)|(\\.PSML$)", ""));
          if (original.exists() && original.isFile()) {
            FileAttributes.clear(original);
          }

        } else {
          // For an ordinary file, any matching metadata file in the zone is checked before the
          // file itself is inspected.
          file.checkMetadataFile(zone);
          file.inspect(zone);
        }
      }

      // Done
      tr.commit();

    } catch (StartTransactionException ex) {
      // The transaction never started, so there is nothing to abort; the finally block still
      // closes the database.
      WebRequest.sendError(req, res, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      return;

    } catch (Exception ex) {
      // Any other failure, including database and I/O errors from the steps above, rolls back and
      // surfaces as a ServletException after a 500 is logged.
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      throw new ServletException(ex);

    } finally {
      // Runs on every exit from the try, including the early returns after error responses, so the
      // database is closed before the response body is built.
      db.close();
    }

    // Success!
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");

    // The body is built in memory and written in one go once the transaction has committed.
    UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
    xml.startObject("upload");
    xml.field("member", String.valueOf(authorid));
    xml.optionalField("uploadid", uploadid);
    // Reports the configured setting, or 20 when it is absent.
    xml.field("max-workflow-notifications", GlobalSettings.getInt("maxWorkflowNotifications", 20));

    LoadingThread thread = null;
    // Attachments (xlinkid present) are never auto-loaded even when autoload is set; they and
    // non-autoload uploads only list the saved file.
    if (autoload && xlinkid == null) {
      // Auto-loading
      thread = autoload(details, xml, req);
    } else {
      // Need to list files
      file.print(xml);
    }
    xml.endObject();
    xml.flush();
    res.getWriter().write(xml.toString());

    int statusId = HttpServletResponse.SC_OK;

    // Possibly have results after transaction is commited
    if (thread != null) {
      // A FAILED stage gives 409 when the thread reported conflicts and 400 otherwise; a thread
      // still running (the multi-file background case) gives 202; a finished successful one keeps
      // 200.
      ProcessStage.Status status = thread.getCurrentStatus().getStatus();
      if (status == ProcessStage.Status.FAILED) {
        statusId = thread.hadConflicts() ? HttpServletResponse.SC_CONFLICT : HttpServletResponse.SC_BAD_REQUEST;
      } else if (!thread.isFinished()) {
        statusId = HttpServletResponse.SC_ACCEPTED;
      }
      res.setStatus(statusId);
    }

    // Logged with the final status for both autoload and plain uploads.
    WebUtilities.logAccess(req, statusId, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
  }

  /**
   * Returns false only after sending a 400; a null xlinkid passes without any query.
   */
  private static boolean checkXlinkid(Database db, HttpServletResponse res, Group group, @Nullable String xlinkid) throws QueryFailedException, IOException {
    // If adding or removing attachment, need to check that the xlink id relates to the group
    // and this with no uploadid
    if (xlinkid != null) {
      XLink xl = null;
      try {
        // A non-numeric id makes Long.valueOf throw NumberFormatException, caught below, which
        // leaves xl null and produces "Invalid xlinkid".
        xl = DatabaseQuery.getXLinkById(db, Long.valueOf(xlinkid));

        // Only comments allowed
        if (!XLinks.isComment(xl)) {
          // A non-comment xlink is treated exactly like an unknown id.
          xl = null;

        // Xlink is in another group?
        } else if (!XLinkRule.belongsToGroup(xl, group)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The xlinkid is not in the group");
          return false;
        }
      } catch (NumberFormatException ignore) {
        // ignore, leaves xl as null
      }
      if (xl == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid xlinkid");
        return false;
      }
    }
    return true;
  }

  /**
   * Handle POST method and expect Multipart content.
   *
   * <div class="example">Example of use: <pre>
   * curl -F file=@local/path/to/file.ext
   *                 http://server:port/ps-load/class/method?group=mygroup
   * </pre></div>
   *
   * The method can be called with the following parameters::
   * <ul>
   *   <li>group: [mandatory] The name of the group where the uploaded file will be placed</li>
   *   <li>folder: [optional] The folder inside the group where the file is stored</li>
   *   <li>overwrite: [optional = false] If true and the destination file already exist the
   *   file is overwritten. If false the macro is aborted.</li>
   *   <li>overwrite-properties: [optional = false] Are the properties of an existing resource overwritten (when autoload is true)</li>
   * </ul>
   *
   * The name of the file is specified in each part's 'Content-Disposition' header.
   * The name of the group is specified in the url.
   *
   * @param req The HTTP request
   * @param res The HTTP response
   *
   * @throws ServletException If thrown by the servlet
   * @throws IOException      If thrown by an invoked method
   */
  void handlePost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    long start = System.currentTimeMillis();

    Long groupId = null;
    String groupName = null;

    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // These start from the query string; the multipart field loop below may replace any of them.
    boolean autoload = TRUE.equals(req.getParameter(AUTOLOAD_PARAMETER)); // Create PSDoc
    String xlinkid     = req.getParameter(XLINKID_PARAMETER);
    String uploadidParam = req.getParameter(UPLOADID_PARAMETER);
    String folder      = req.getParameter(FOLDER_PARAMETER); // Optional
    String url         = req.getParameter(URL_PARAMETER); // Optional
    String member      = req.getParameter(MEMBER_PARAMETER); // Optional


    // For autoload only
    Long authorid = null;
    // Initialised to null because the finally block and response code read them on paths where
    // parsing or the permission check stops early.
    RequestDetails details = null;
    List<FileItem> items = null;

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    // Start a database transaction to find destination and store content
    Transaction tr = new Transaction(db);

    List<IncomingFile> files;
    String uploadID;
    try {
      tr.begin();

      Permissions perm = new Permissions();

      // Seeded from servlet parameters; multipart fields without a dedicated variable are added
      // later, so overwrite, title and similar values can come from either place.
      Map<String, String> params = getParameters(req);

      // Verify multi-part
      if (!ServletFileUpload.isMultipartContent(req)) {
        // Non-multipart bodies are refused before any parsing or permission check.
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The request must be Multipart");
        return;
      }

      // Parse the request
      FileItemFactory factory = new DiskFileItemFactory();
      // look for group
      try {
        // Each part is stored through the DiskFileItemFactory; exceeding the total size limit
        // raises SizeLimitExceededException, answered with 413, while other parse errors, such as
        // too many parts, fall to the generic handler below.
        items = parseRequest(factory, req);
      } catch (FileUploadBase.SizeLimitExceededException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, lengthExceededMessage());
        WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
        return;
      }
      // Servlet getParameter does not expose multipart body fields, so the loop reads them from
      // the parsed parts; a body field named group replaces the query value, and when a field
      // repeats the last one wins.
      String groupParam = req.getParameter(GROUP_PARAMETER);
      for (FileItem item : items) {
        if (GROUP_PARAMETER.equals(item.getFieldName())) {
          groupParam = item.getString();
        } else if (AUTOLOAD_PARAMETER.equals(item.getFieldName())) {
          autoload = TRUE.equals(item.getString());
        } else if (XLINKID_PARAMETER.equals(item.getFieldName())) {
          xlinkid = item.getString();
        } else if (UPLOADID_PARAMETER.equals(item.getFieldName())) {
          uploadidParam = item.getString();
        } else if (FOLDER_PARAMETER.equals(item.getFieldName())) {
          folder = item.getString();
        } else if (URL_PARAMETER.equals(item.getFieldName())) {
          url = item.getString();
        } else if (MEMBER_PARAMETER.equals(item.getFieldName())) {
          member = item.getString();
        } else if (item.isFormField()) {
          // Remaining form fields go into params; file parts are not form fields, are skipped here
          // and are saved by createFromMultipart.
          params.put(item.getFieldName(), item.getString());
        }
      }
      // Accepts a numeric id or a name and returns the group name, or null after sending a 400.
      String groupname = validateGroup(groupParam, db, res);
      if (groupname == null) {
        tr.abort();
        return;
      }

      // Group details
      Group group = DatabaseQuery.getGroupByName(db, groupname);
      // Looked up again by the name validateGroup returned, which it has just found in the
      // database.
      groupId = group.getId();
      groupName = group.getName();

      // Objects to store url and author to be used later
      URL destination = null;

      // Compute destination
      if (autoload) {
        destination = computeDestination(group, url, folder, db, res);
        if (destination == null) {
          tr.abort();
          return;
        }
      }

      Member author = null;
      if (member != null) {
        author = MemberRule.getMember(db, member);
        if (author == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid member");
          tr.abort();
          return;
        }
      }

      if (!checkXlinkid(db, res, group, xlinkid)) {
        tr.abort();
        return;
      }

      // Same permission choice as the PUT handler, built after the group, destination, member and
      // xlinkid checks.
      PermissionCheck check = uploadidParam == null && xlinkid != null ? new ViewMembersCheck(group) : destination == null ? new EditURICheck(group) : new EditURICheck(group, destination.toString());
      if (author != null) {
        check = new ViewMemberCheck(author, check);
      }
      if (!PermissionManager.check(req, res, db, perm, check)) {
        tr.abort();
        return;
      }
      if (author == null) {
        author = DatabaseQuery.getMemberById(db, perm.getMemberId());
      }
      authorid = author.getId();

      // Get loading zone
      uploadID = LoadingZone.getUploadID(uploadidParam, xlinkid, db, author);
      // A null id is only rejected when uploadid or xlinkid was supplied.
      if (uploadID == null && (uploadidParam != null || xlinkid != null)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid uploadid or xlinkid");
        return;
      }

      // Generate and id if autoload
      if (autoload && uploadID == null) {
        uploadID = generateUploadID();
      }

      LoadingZone zone = new LoadingZone(groupname, group.getOwnerDirectory(), author.getId(), uploadID);

      // Check the anti-CSRF token
      if (!CSRF.validateAntiCSRFToken(req)) {
        // Here the CSRF check follows the permission check and zone setup but comes before any
        // part is saved.
        res.sendError(419, "Missing correct CSRF token");
        tr.abort();
        HttpRequests.consumeInputStream(req, getMaxUploadSize());
        return;
      }

      try {
        // Saves every file part, applying the overwrite, attachment and extension rules per part;
        // the administrator flag comes from the user details the permission check filled in.
        files = createFromMultipart(zone, items, params, TRUE.equals(params.get(OVERWRITE_PARAMETER)), xlinkid != null, MemberRule.isAdministrator(perm.getUserDetails().flags()));
      } catch (UploadException ex) {
        // A failure in any part ends the whole request with the status carried by the
        // UploadException, e.g. 409 when a file exists and overwrite is off.
        tr.abort();
        res.sendError(ex.httpCode(), ex.getMessage());
        HttpRequests.consumeInputStream(req, getMaxUploadSize());
        return;
      }

      // For autoloading
      if (autoload) {
        if (!updateZoneForAutoload(zone, params, res)) {
          tr.abort();
          return;
        }
        // Built from params, so both overwrite flags may come from the query string or from
        // multipart fields.
        details = new RequestDetails(author.getUsername(), author.getId(), perm.getAddEditXLinks(), destination, group.getId(), group.getName(), group.getOwnerDirectory(), TRUE.equals(params.get(OVERWRITE_PARAMETER)), TRUE.equals(params.get(OVERWRITE_PROPERTIES_PARAMETER)), zone);
      }

      // Close transaction
      tr.commit();

    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      return;

    } catch (Exception ex) {
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
      throw new ServletException(ex);

    } finally {
      db.close();
      // Removes the temporary storage behind parsed parts once their content is in the zone or the
      // request has failed; items is null when parsing never happened.
      deleteTemporaryFiles(items);
    }

    // Success!
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");

    // Try-with-resources closes the printer after its text has been written to the response
    // writer.
    try (UniversalPrinter printer = UniversalPrinter.newWriter(OutputType.XML)) {
      printer.startObject("upload");
      printer.field("member", String.valueOf(authorid));
      printer.optionalField("uploadid", uploadID);
      printer.field("max-workflow-notifications", GlobalSettings.getInt("maxWorkflowNotifications", 20));

      LoadingThread thread = null;
      if (autoload && xlinkid == null) {
        // Load into database
        thread = autoload(details, printer, req);
      } else {
        // Need to list files
        for (IncomingFile file : files) {
          // Lists each saved file; ZIP parts that failed the archive check were dropped and do not
          // appear.
          file.print(printer);
        }
      }
      printer.endObject();
      printer.flush();
      res.getWriter().write(printer.toString());

      int statusId = HttpServletResponse.SC_OK;

      // Possibly have results after transaction is commited
      if (thread != null) {
        ProcessStage.Status status = thread.getCurrentStatus().getStatus();
        if (status == ProcessStage.Status.FAILED) {
          statusId = thread.hadConflicts() ? HttpServletResponse.SC_CONFLICT : HttpServletResponse.SC_BAD_REQUEST;
        } else if (!thread.isFinished()) {
          statusId = HttpServletResponse.SC_ACCEPTED;
        }
        res.setStatus(statusId);
      }

      WebUtilities.logAccess(req, statusId, "upload", start, AccessEvent.Permission.MEMBER, groupId, groupName);
    }
  }

  /**
   * True when the zone already holds at least maxAttachmentNumber files (default 20): 19 existing
   * files pass and 20 fail. Callers check before saving the new file.
   */
  static boolean tooManyFiles(LoadingZone zone) {
    int max = GlobalSettings.getInt("maxAttachmentNumber", 20);
    return zone.getIncomingFiles().size() >= max;
  }

  /**
   * Compute the destination for the new file in the group.
   *
   * @param group   A group in the database
   * @param url     The canonical URL to the file
   * @param folder  The folder (relative to the group folder)
   * @param db      The database where to run the queries
   * @param res     HTTP Response in case of error
   *
   * @return The computed destination.
   *
   * @throws IOException       If thrown by an invoked method
   * @throws DatabaseException If one of the queries failed
   */
  static URL computeDestination(Group group, @Nullable String url, @Nullable String folder, Database db, HttpServletResponse res) throws IOException, DatabaseException {
    // Use a canonical URL if set
    String resolved = url;
    if (resolved != null) {
      resolved = URLDecoder.decode(resolved, StandardCharsets.UTF_8);

      // Clean up the path part of the URL
      int schemeEnd = resolved.indexOf("://");
      // A value without "://", or without a slash after the host, is kept as decoded with no path
      // cleanup.
      if (schemeEnd > 0) {
        int pathStart = resolved.indexOf('/', schemeEnd + 3);
        if (pathStart > 0) {
          resolved = resolved.substring(0, pathStart) + RuleUtils.replaceNonFolderCharsKeepSlashes(resolved.substring(pathStart));
        }
      }

    // Compute the destination
    } else {
      // Without a url, the destination is the path of the group's default group URI plus the
      // optional folder; a group without a default group URI gets a 500 and null.
      GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "There is no default Group URI in the group.");
        return null;
      }
      // e.g. folder "docs/reports" becomes "/docs/reports", is decoded and cleaned, then appended;
      // a null folder adds nothing, giving the group URI path itself.
      String folderpath = folder != null ? ROOT_FOLDER + folder : "";
      resolved = GroupURIs.truncatePath(GroupURIRule.getURIString(guri)) + RuleUtils.replaceNonFolderCharsKeepSlashes(URLDecoder.decode(folderpath, StandardCharsets.UTF_8));
    }
    // Remove trailing /
    if (resolved.endsWith("/")) {
      // Only one trailing slash is removed, so "…/docs/" and "…/docs" resolve to the same
      // destination.
      resolved = resolved.substring(0, resolved.length() - 1);
    }
    try {
      // Null is only returned after an error response has been sent, which lets callers just
      // abort.
      return URIRule.computeURL(resolved, db);
    } catch (MalformedURLException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination");
      return null;
    }
  }

  /**
   * Set metadata parameters in the incoming zone if specified.
   *
   * @param zone  The incoming zone where the files need to be updated
   * @param parameters The parameters read from the request
   * @param res   The HTTP response
   *
   * @throws IOException If thrown while sending error
   */
  static boolean updateZoneForAutoload(LoadingZone zone, Map<String, String> parameters, HttpServletResponse res) throws IOException {
    // An empty zone has nothing to annotate and counts as success.
    if (zone.isEmpty()) return true;

    // Only one file
    IncomingFile file = zone.getIncomingFiles().iterator().next();

    // Only the first incoming file the zone returns receives the metadata.
    String filedocid = parameters.get(DOCID_PARAMETER);
    // Throughout, an empty string is treated the same as a missing parameter.
    if (filedocid != null && !filedocid.isEmpty()) {
      file.setDocumentid(filedocid);
    }

    String filetitle = parameters.get(TITLE_PARAMETER);
    if (filetitle != null && !filetitle.isEmpty()) {
      // Check the title cannot be more than 250 characters
      if (filetitle.length() > 250) {
        // A 250-character title is accepted and 251 is rejected before the title is set, although
        // a docid may already have been applied.
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The title can not be more than 250 characters");
        return false;
      }
      file.setUsertitle(filetitle);
    }

    String filelabels = parameters.get(LABELS_PARAMETER);
    if (filelabels != null && !filelabels.isEmpty()) {
      // The label string is validated as a whole first, then split on commas, so "a,b" becomes two
      // labels.
      if (!URIUtils.checkLabels(null, filelabels)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The labels are invalid");
        return false;
      }
      file.setLabels(Strings.split(filelabels, ','));
    }

    String filedescription = parameters.get(DESCRIPTION_PARAMETER);
    if (filedescription != null && !filedescription.isEmpty()) {
      file.setDescription(filedescription);
    }
    return true;
  }

  /**
   * Save the files into the database.
   *
   * <p>Send the current file to the database. For multiple files, the insertion into the
   * database is done in a thread, so the request does not have to wait for the database to
   * finish the loading. It means the actual loading into the database may not be completed
   * before the server sends its response. That means no file will be returned, which can be
   * problematic in some cases.
   *
   * @param details  The details about the POST request and how to map the content
   * @param out      The XML writer to send response from processing
   * @param req      The HTTP request
   *
   * @return the newly created LoadingThread
   */
  static LoadingThread autoload(RequestDetails details, UniversalPrinter out, HttpServletRequest req) {

    // Objects used to load file into database
    LoadingThread thread = LoadingThreadFactory.createDefault(details.username(), details.contributor(), details.groupid(), details.groupname(), details.zone());

    // Attach all other parameters, some might be null
    thread.setRemoveLoadingZone(true);
    thread.setGroupowner(details.groupowner());
    thread.setDestination(details.url());
    // A false overwrite flag maps to the FAIL behaviour.
    thread.setOverwrite(details.overwrite()? LoadingThread.OverwriteBehavior.OVERWRITE : LoadingThread.OverwriteBehavior.FAIL);
    thread.setOverwriteExistingProperties(details.overwriteProperties());
    // Whether a malware scan runs is decided per request by SecurityUtils.
    thread.setMalwareScan(SecurityUtils.isMalwareScan(req));

    // For single file uploads we process the file before sending the response back
    if (details.zone().getIncomingFiles().size() <= 1) {
      // Don't add the manifest
      thread.setCreateManifest(false);
      // Extract results and return them
      thread.run();
      // run() executes in the request thread, so this stage is the outcome the handlers then map
      // to an HTTP status.
      ProcessStage stage = thread.getCurrentStatus();
      out.field("status", stage.getStatus().toString().toLowerCase());
      String message = stage.getMessage();
      // Messages starting with "<" are copied as XML inside a message element; any other non-null
      // message is written as a text element.
      if (message != null && message.startsWith("<")) {
        // For XML
        out.startObject("message");
        out.field("msg", message, OutputPrinter.FieldOption.XML_COPY);
        out.endObject();
      } else if (message != null) {
        // For plain text
        out.field("message", message, OutputPrinter.FieldOption.XML_ELEMENT);
      }
      if (!details.zone().getIncomingFiles().isEmpty()) {
        // Read from the first incoming file after the load; when it is null no uri element is
        // written.
        Long createdUriID = details.zone().getIncomingFiles().iterator().next().getUriID();
        if (createdUriID != null) {
          printURIXML(createdUriID, out);
        }
      }

    // For multiple files, we send the response, and the client will follow the progress
    } else {
      // With several files the thread is handed to the process manager and the thread prints its
      // current state; the handlers answer 202 while it has not finished.
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      thread.print(out);
    }
    // Returned so the caller can derive the response status from its state.
    return thread;
  }

  // private helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * POJO containing details about the user request and preferences.
   */
  static final class RequestDetails {

    /**
     * Immutable snapshot taken inside the transaction and read by autoload after the database has
     * been closed.
     */
    private final String username;
    private final Long memberid;
    /**
     * Passed to the loading thread factory; set from the permission's add/edit xlinks flag.
     */
    private final boolean contributor;
    private final String groupowner;
    private final Long groupid;
    private final String groupname;
    /**
     * Zone holding the saved files; autoload tells the thread to remove it when loading is done.
     */
    private final LoadingZone zone;
    private final boolean overwrite;
    private final boolean overwriteProperties;
    /**
     * Non-null in practice, because details are only built on the autoload path after a
     * destination was computed.
     */
    private final URL url;

    RequestDetails(String name, Long memberId, boolean contrib,
                          URL url, Long groupId, String groupName, String owner, boolean overwrite, boolean overwriteProperties, LoadingZone zone) {
      this.contributor = contrib;
      this.url = url;
      this.groupid = groupId;
      this.groupname = groupName;
      this.groupowner = owner;
      this.overwrite = overwrite;
      this.overwriteProperties = overwriteProperties;
      this.username = name;
      this.memberid = memberId;
      this.zone = zone;
    }

    public LoadingZone zone() {
      return this.zone;
    }

    public URL url() {
      return this.url;
    }

    public Long groupid() {
      return this.groupid;
    }

    public String groupname() {
      return this.groupname;
    }

    public String groupowner() {
      return this.groupowner;
    }

    public String username() {
      return this.username;
    }

    public Long memberid() {
      return this.memberid;
    }

    public boolean contributor() {
      return this.contributor;
    }

    public boolean overwrite() {
      return this.overwrite;
    }

    public boolean overwriteProperties() {
      return this.overwriteProperties;
    }
  }

  /**
   * Generate an unique ID for an incoming zone.
   *
   * <p>Combine a few things that should be unique together and produce a short checksum.
   *
   * <p>This is not a security function, we just want to produce a value that we reasonably
   * sure won't clash.
   *
   * @return a hash encoded in hex representing where the new files will be saved
   */
  static String generateUploadID() {
    // Hex MD5 of a fixed prefix and the current time in milliseconds, so the value depends only on
    // the millisecond of the call.
    return MD5.hash("PS-UPLOAD" + System.currentTimeMillis());
  }

  /**
   * Output an XML representation of the URI.
   *
   * @param id  The id of the URI record in the database
   * @param out The stream to write into
   */
  static void printURIXML(Long id, UniversalPrinter out) {
    String error;
    Database db;
    try {
      // Uses its own connection because the request's database has already been closed by then; if
      // it cannot be opened, nothing is written.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      URI uri = DatabaseQuery.getURIById(db, id);
      // On success, the return inside the try skips the error element below, and the finally still
      // closes the database.
      out.writeURI(uri);
      tr.commit();
      return;

    } catch (QueryFailedException ex) {
      error = "Failed to load URI from database: " + ex.getMessage();

    } catch (StartTransactionException ex) {
      error = "Failed to start transaction: " + ex.getMessage();

    } catch (CommitTransactionException ex) {
      error = "Failed to commit transaction: " + ex.getMessage();

    } finally {
      db.close();
    }
    // Reached only after one of the caught database failures, writing a uri element that carries
    // the error text instead of the URI.
    out.startObject("uri");
    out.field("error", error);
    out.endObject();
  }

  /**
   * Convert the request parameters into a map.
   *
   * @param req The request
   *
   * @return The corresponding <code>Map</code>
   */
  static Map<String, String> getParameters(HttpServletRequest req) {
    // A new mutable map, which handlePost extends with multipart fields.
    Map<String, String> params = new HashMap<>();
    Enumeration<String> paramNames = req.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String name = paramNames.nextElement();
      // getParameter gives only the first value of a repeated parameter, so each name maps to a
      // single string.
      params.put(name, req.getParameter(name));
    }
    return params;
  }

  /**
   * Save all the files from a multipart request into a loading zone.
   *
   * @param zone         The current loading zone
   * @param items        The files in the request
   * @param params       Any parameters associated
   * @param overwrite    Overwrite existing file(s)?
   * @param inComment    Is uploaded document a comment?
   * @param admin                  Is the user an administrator
   *
   * @return a collection containing all the files uploaded
   * @throws UploadException if thrown during save
   */
  static List<IncomingFile> createFromMultipart(LoadingZone zone, Collection<FileItem> items,
                                                       Map<String,String> params, boolean overwrite,
                                                       boolean inComment, boolean admin) throws UploadException {
    List<IncomingFile>  files = new ArrayList<>();
    for (FileItem item : items) {
      LOGGER.debug("parsing: {}", item.getFieldName());
      // Form fields are skipped here; only file parts are saved.
      if (!item.isFormField()) {
        LOGGER.debug("found: {} [{}]", item.getName(), item.getContentType());

        // Work out folder
        // Some browsers send the full client path, keep only the file name
        String filename = item.getName().replace('\\', '/');
        // Backslashes are turned into slashes first, so a client path such as "C:\dir\doc.pdf" is
        // reduced to "doc.pdf"; a name without separators is kept whole.
        int slash = filename.lastIndexOf('/');
        if (slash != -1) {
          filename = filename.substring(slash + 1);
        }

        // A part named "file-2" takes its folder from the "folder-2" parameter; every "file-" in
        // the field name is replaced, and a missing parameter means no folder.
        String folder = params.get(item.getFieldName().replace("file-", "folder-"));
        String location = "";
        // Empty and root folder values put the file at the zone root; other values gain a trailing
        // slash if needed, e.g. "images" gives "images/doc.pdf".
        if (folder != null && !folder.isEmpty() && !ROOT_FOLDER.equals(folder)) {
          if (!folder.endsWith("/")) {
            location = folder + "/";
          } else {
            location = folder;
          }
        }
        IncomingFile incoming = zone.newFile(location + filename);

        // Check if file exist when overwrite set to false
        if (incoming.exists() && !overwrite) {
          // Thrown before any bytes of this part are written.
          throw new UploadException(HttpServletResponse.SC_CONFLICT, "Destination file already exists and overwrite is set to false");
        }

        // Check extension
        if (incoming.getExtension() != null) {
          // Same extension rules and order as the PUT handler, with the extension named in each
          // message.
          String extension = incoming.getExtension().toLowerCase();
          if (inComment && extension.equals("psml")) {
            throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "PSML files can't be attached");
          } else if (inComment && RuleUtils.forbiddenAttachmentExtensions().contains(extension)) {
            throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Files with extension ." + extension + " can't be attached as they may be harmful");
          } else if (!admin && RuleUtils.forbiddenUploadExtensions().contains(extension)) {
            throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Files with extension ." + extension + " can only be uploaded by administrators as they may be harmful");
          }
        }

        // Check number of attachments
        if (inComment) {
          // The existing files are reloaded for each attachment part before counting.
          zone.loadExistingFiles();
        }

        if (inComment && tooManyFiles(zone)) {
          throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
        }

        // Save into loading zone
        LOGGER.debug("destination: {}", incoming);
        // Copies the part from its temporary storage into the zone; its size was already limited
        // while parsing.
        try (InputStream in = item.getInputStream()) {
          incoming.save(in);
        } catch (IOException ex) {
          throw new UploadException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to save new file: " + ex.getMessage());
        }
        // Check zip
        if ("zip".equalsIgnoreCase(incoming.getExtension()) && isInvalidZip(incoming.getFile())) {
          // An invalid archive is deleted and left out of the result, unlike PUT, which answers
          // 400; the remaining parts are still processed.
          incoming.getFile().delete();
          continue;
        }
        try {
          // May be a metadata file
          if (incoming.isMetadataPSML()) {
            // Same metadata handling as the PUT path: the PSML itself is kept, and the file it
            // describes has its attributes cleared.
            File original = Files.descendantFile(zone.baseDirectory(), incoming.getPath().replaceAll("(^meta-inf/)|(^META-INF/)|(\\.psml$)|(\\.PSML$)", ""));
            if (original.exists() && original.isFile()) {
              FileAttributes.clear(original);
            }
          } else {
            incoming.checkMetadataFile(zone);
            incoming.inspect(zone);
          }
          files.add(incoming);
        } catch (IOException ex) {
          // An I/O failure while inspecting maps to 400 with the underlying message, whereas a
          // failed save maps to 500.
          throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        }
      }
    }
    return files;
  }

  static String validateGroup(String nameOrId, Database db, HttpServletResponse res) throws IOException, QueryFailedException {
    // A leading digit selects lookup by id, so "42" is looked up by id and "team" by name; a value
    // such as "42a" makes parseLong throw NumberFormatException, which is not caught here.
    boolean isId = !Strings.isEmpty(nameOrId) && Character.isDigit(nameOrId.charAt(0));
    Group group = Strings.isEmpty(nameOrId) ? null : isId ? DatabaseQuery.getGroupById(db, Long.parseLong(nameOrId)) : DatabaseQuery.getGroupByName(db, nameOrId);
    if (group == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group parameter cannot be resolved as a group");
      return null;
    }
    // Returns the stored name, so an id input is converted to the group's name.
    return group.getName();
  }

  /**
   * Check that mandatory query parameters and headers are specified.
   *
   * @see #handlePut(HttpServletRequest, HttpServletResponse)
   *
   * @param req the request
   * @param res the response
   * @return <code>true</code> if OK, <code>false</code> if error and response has already be sent back to client
   * @throws IOException
   */
  static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Request must have content length to be processed correctly
    if (req.getHeader("Content-Length") == null) {
      // A request without this header, such as a chunked one, is refused with 411.
      res.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, "HTTP header 'Content-Length' is required");
      return false;
    }

    // Check the content-length is less than max
    if (req.getContentLengthLong() > getMaxUploadSize()) {
      // Rejects on the declared length before any body is read; the bytes actually read are
      // limited again while saving.
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, lengthExceededMessage());
      return false;
    }

    // Check that we have a file name
    String filename = req.getHeader(FILENAME_HEADER) != null ? req.getHeader(FILENAME_HEADER) : req.getParameter(FILENAME_PARAMETER);
    // The header wins over the parameter even when its value is empty, and both a null and an
    // empty name are rejected.
    if (Strings.isEmpty(filename)) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "File must be specified via HTTP header or parameter");
      return false;
    }

    // Check group parameter exists
    if (req.getParameter(GROUP_PARAMETER) == null) {
      // Only presence is checked here; the group is resolved against the database later.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter '" + GROUP_PARAMETER + "' is required");
      return false;
    }

    return true;
  }

  private static void deleteTemporaryFiles(@Nullable List<FileItem> items) {
    if (items == null) return;
    for (FileItem item : items) {
      try {
        // A failure to delete one item is logged and the remaining items are still attempted, so
        // cleanup errors do not replace the request's own outcome.
        item.delete();
      } catch (RuntimeException ex) {
        LOGGER.warn("Unable to delete temporary upload file for '{}'", item.getFieldName(), ex);
      }
    }
  }

  static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    ServletFileUpload upload = new ServletFileUpload(factory);
    // Set maximum upload size in bytes
    upload.setSizeMax(getMaxUploadSize());
    // Caps the number of parts at 10000, alongside the total size limit set just above.
    upload.setFileCountMax(10000);
    return upload.parseRequest(req);
  }

  /**
   * Get the last value in the path if any
   */
  static String savedFilename(String filename) {
    // Keeps the text after the last slash of the cleaned name; with no slash, lastIndexOf gives -1
    // and the whole name is kept, so a cleaned "a/b.txt" gives "b.txt".
    String path = RuleUtils.replaceNonFolderCharsKeepSlashes(filename);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  // Check that ZIP files are not malicious or use an unsupported compression
  static boolean isInvalidZip(File zipFile) {
    ZipChecker checker = new ZipChecker(zipFile);
    // Any error reported by the checker counts as invalid; the reason is logged, while callers
    // send only a generic message.
    checker.check();
    if (checker.hasError()) {
      LOGGER.warn("Ignoring malicious or unsupported ZIP file compression: {}", checker.getError());
      return true;
    }
    return false;
  }

  static long getMaxUploadSize() {
    return GlobalSettings.getLong("maxUploadSize", DEFAULT_MAX_UPLOAD_SIZE);
  }

  static String lengthExceededMessage() {
    return "Content length exceeds " + prettySize(getMaxUploadSize());
  }

  private static String prettySize(long size) {
    // Decimal units: 100,000,000 gives "100.0MB" and 2,500 gives "2.5KB"; exactly 1,000,000 is not
    // above the first threshold and shows as "1000.0KB". String.format uses the default locale, so
    // the decimal separator can differ.
    if (size > 1_000_000) {
      return String.format("%.1f", size / 1000.0 / 1000.0) + "MB";
    } else if (size > 1_000) {
      return String.format("%.1f", size / 1000.0) + "KB";
    } else {
      return size + " bytes";
    }
  }
}
