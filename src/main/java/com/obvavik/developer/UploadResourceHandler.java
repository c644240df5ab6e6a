/*
 * Receives developer resource uploads over HTTP and writes them as files under the webapp folder,
 * answering with XML that describes what was written. PUT takes one raw body named by the
 * X-File-Name header and writes it either into a group's dropbox folder or into a given location.
 * POST takes either a multipart form with several indexed file fields, or one raw body. Both paths
 * check permissions and the CSRF token inside a database transaction, resolve targets through
 * toFile, and back each written file up into the template history. Multipart POST stages every
 * file before moving any into place, so a failure part way rolls back the files already moved.
 */
package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.SizeLimitedInputStream;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.developer.config.Resource;
import com.obvavik.group.GroupErrorID;
import com.obvavik.load.servlets.LoadingZoneUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to handle uploading a resource in PUT or POST
 *
 * <p>
 * PUT Elem:	{@code location} or {@code group}: String<br>
 * PUT Elem:	{@code overwrite}: boolean<br>
 * PUT Elem:	header {@code X-File-Name}: String (filename)<br>
 * POST Elem:	{@code location}: String<br>
 * POST Elem:	{@code overwrite}: boolean<br>
 * POST Elem:	{@code group}: String (optional)<br>
 * Sends:   	XML or error<br>
 */
final class UploadResourceHandler {

  /**
   * Field hook passed to UniversalPrinter when the PUT response is written: it adds a status field
   * set to uploaded, but only when the printed file exists on disk.
   */
  private final static UniversalPrinter.FileFields UPLOADED_ATTRIBUTE = (out, f, location) -> {
    if (f.exists()) {
      out.field("status", "uploaded");
    }
  };

  /**
   * Header naming the uploaded file for PUT and for single-body POST; both paths require the name
   * to match the filename pattern used in toFile and checkPutPreconditions.
   */
  private static final String FILENAME_HEADER = "X-File-Name";

  private static final Logger LOGGER = LoggerFactory.getLogger(UploadResourceHandler.class);

  /**
   * The webapp
   */
  private final File webapp;

  /**
   * Every target path is resolved under this folder, and history backups record paths computed
   * from it.
   */
  UploadResourceHandler(File webapp) {
    this.webapp = webapp;
  }

  /**
   * Upload using PUT
   *
   * @param req 	The HTTP request
   * @param res 	The HTTP response
   */
  void handlePut(HttpServletRequest req, HttpServletResponse res) {
    // The WebRequest wraps the pair for UTF-8 handling and for sending errors; start times the
    // access log entries.
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;
    // A null database ends the request here, before a transaction is opened or the finally block
    // has anything to close.
    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // The permission and group lookups below run inside this transaction, which is committed
      // only after the file is written and the response printed; the finally block closes the
      // database on every path.
      tr.begin();
      // Check permissions
      Permissions perm = new Permissions();
      // PUT requires the developer check whether or not a group parameter is given, unlike POST,
      // which switches to a project check for groups.
      if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
        tr.abort();
        return;
      }
      // A token that does not validate is answered with status 419.
      if (!CSRF.validateAntiCSRFToken(req)) {
        wr.sendError(419,
            "Missing correct CSRF token");
        tr.abort();
        return;
      }
      // On failure checkPutPreconditions has already sent the error, so the method only aborts and
      // returns.
      if (!checkPutPreconditions(wr)) {
        tr.abort();
        return;
      }


      File destination = null;
      Template template = null;

      // With a group, the file goes into the dropbox folder of the group's template instead of a
      // caller-chosen location.
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
          tr.abort();
          return;
        }
        groupId = group.getId();
        groupName = group.getName();
        // A group without a template name cannot hold customised resources, so the request is
        // refused with 400.
        String templateName = GroupRule.getTemplate(group);
        if (templateName == null) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group cannot be customised (owner is null)");
          tr.abort();
          return;
        }
        template = new Template(templateName);
        // The dropbox folder is created up front so the destination resolved next has a parent.
        File dropbox = Files.descendantFile(webapp, DeveloperZone.DROPBOX.folder(template));
        dropbox.mkdirs();
        // FilenameUtils.getName keeps only the last path segment of the header, so a value such as
        // dir/name.xml becomes name.xml.
        destination = Files.descendantFile(dropbox, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
      } else {
        String location = req.getParameter("location");
        // The template owning the location is needed later for the history backup;
        // checkPutPreconditions guarantees location is non-null here because group is absent.
        template = TemplateFactory.forLocation(location+"/");
        LOGGER.debug("Using location: {}", location);
        // No project is passed to allowEditing, unlike POST with a group, so only the
        // developer-level rule applies to the location.
        if (!DevUtils.allowEditing(db, location, null)) {
          wr.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          tr.abort();
          return;
        }
        // toFile throws IOException for a location containing .. or a name failing the filename
        // pattern; that exception reaches the IOException handler below, which answers through
        // sendError.
        destination = toFile(location, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
        if (destination == null) {
          wr.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          tr.abort();
          return;
        }
      }

      // overwrite?
      if (destination.exists() && !"true".equals(req.getParameter("overwrite"))) {
        // Only the exact string true enables overwriting; an existing destination with a missing
        // or other value yields 409.
        wr.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        tr.abort();
        return;
      }

      // create folder?
      destination.getParentFile().mkdirs();
      // mkdirs returns false when the folder already exists, so success is judged by checking
      // existence afterwards.
      if (!destination.getParentFile().exists()) {
        wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create destination folder");
        tr.abort();
        return;
      }

      // Write content now
      LOGGER.debug("destination: {}", destination);
      // The request body is the file content itself; saveLimited bounds it by maxUploadSize and
      // writes through a temporary file, so an existing destination stays intact until the body is
      // complete.
      try (InputStream in = req.getInputStream()) {
        // Limit upload size using maxUploadSize (in bytes) e.g. 100MB (default is 100_000_000)
        // Automatically delete the temporary file on error or if too big
        saveLimited(in, destination);
      }
      // The history records the written file by a slash-prefixed path computed from the webapp
      // folder; an IOException here reaches the generic handler after the file was already
      // written.
      TemplateHistory history = new TemplateHistory(template, webapp);
      history.backup("/"+Files.path(webapp, destination));

      // Return resource XML:
      printXML(res, destination);
      // The transaction is committed only after the XML response has been printed.
      tr.commit();
      // Every PUT outcome is logged with administrator permission, together with the group id and
      // name when a group was used.
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
    } catch (StartTransactionException ex) {
      // A transaction that cannot start is logged as 502, and the exception is handed to sendError
      // to build the response.
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_GATEWAY, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
      wr.sendError(ex);
    } catch (SizeLimitedInputStream.LimitExceededException ex) {
      // Roll back and report a too large request
      tr.abort();
      // A body longer than maxUploadSize, detected while streaming, is reported as 413 with the
      // loading-zone message.
      wr.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, LoadingZoneUpload.lengthExceededMessage());
      WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
    } catch (IOException | DatabaseException ex) {
      // Write, history and database failures abort the transaction and go to sendError with the
      // exception.
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
      wr.sendError(ex);
    } finally {
      // Closing here also covers the early returns inside the try.
      db.close();
    }
  }

  /**
   * Upload using POST
   *
   * @param req 	The HTTP request
   * @param res 	The HTTP response
   */
  void handlePost(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;

    // Starts as administrator and is lowered to project manager when a group parameter is given;
    // every log call below reports whichever applies.
    AccessEvent.Permission accessPermission = AccessEvent.Permission.ADMINISTRATOR;

    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // Stays null without a group, which makes the upload steps apply the developer rules; with a
      // group it limits uploads to the names managerCanEdit accepts.
      Group project = null;
      Permissions perm = new Permissions();
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
          tr.abort();
          return;
        }
        groupId = group.getId();
        groupName = group.getName();
        accessPermission = AccessEvent.Permission.PROJECT_MANAGER;
        // A project group is used as is; any other group is replaced by its template project.
        project = GroupRule.isProject(group) ? group: GroupRule.getTemplateProject(db, group);
        // Group uploads need the configure-project check on the group itself instead of the
        // developer check.
        if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
          tr.abort();
          return;
        }
      } else if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
        tr.abort();
        return;
      }
      if (!CSRF.validateAntiCSRFToken(req)) {
        wr.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }

      // Multi-part or not?
      boolean isMultipart = ServletFileUpload.isMultipartContent(req);

      // Collects the resources to report; if the request is neither multipart nor carries the file
      // name header, it stays empty and the response is an empty upload element.
      Collection<UploadedResource> uploaded = new ArrayList<>();

      // One (or more) file per request using multi-part form
      if (isMultipart) {
        // A multipart form may carry several files, which saveAll saves all together or not at
        // all.
        uploaded.addAll(getFromMultipart(db, req, project));
      }
      // One file per request
      else if (req.getHeader(FILENAME_HEADER) != null) {
        // A raw body is exactly one file, named by the header.
        uploaded.addAll(getFromRequestContent(db, req, project));
      }

      // Print out the resources uploaded
      printXML(res, uploaded);
      // Committed only after the response XML has been printed.
      tr.commit();
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, accessPermission, groupId, groupName);
    } catch (StartTransactionException ex) {
      wr.sendError(ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, accessPermission, groupId, groupName);
    } catch (UploadRejectedException ex) {
      // Roll back and report the rejection
      tr.abort();
      // UploadRejectedException carries its own status, e.g. 403 for a forbidden location or 409
      // for an existing file without overwrite.
      wr.sendError(ex.status(), ex.getMessage());
      WebUtilities.logAccess(req, ex.status(), "upload-resource", start, accessPermission, groupId, groupName);
    } catch (FileUploadBase.SizeLimitExceededException | SizeLimitedInputStream.LimitExceededException ex) {
      // Roll back and report a too large request
      tr.abort();
      // Both the multipart parser's whole-request limit and the streaming limit are reported as
      // 413.
      wr.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, LoadingZoneUpload.lengthExceededMessage());
      WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "upload-resource", start, accessPermission, groupId, groupName);
    } catch (Exception ex) {
      // Any other failure, including FileUploadException from parsing and IOException from
      // writing, is logged as 500 and passed to sendError.
      tr.abort();
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, accessPermission, groupId, groupName);
      wr.sendError(ex);
    } finally {
      db.close();
    }
  }

  /**
   * Get the files from a multi-part POST request.
   *
   * @param db 	The database connection.
   * @param req 	The HTTP request.
   * @param project The project group the upload is authorised for, if any.
   *
   * @return The uploaded resources.
   *
   * @throws QueryFailedException If a database query fails.
   * @throws IOException If an error occurs while creating the file
   * @throws FileUploadException If the request cannot be parsed.
   * @throws UploadRejectedException If the request was not allowed.
   *
   * @see #saveAll(String, boolean, boolean, List)
   */
  private Collection<UploadedResource> getFromMultipart(Database db, HttpServletRequest req,
      @Nullable Group project)
      throws QueryFailedException, IOException, FileUploadException, UploadRejectedException {

    // Parse the request to read the uploaded files and form items
    List<FileItem> items = parseRequest(new DiskFileItemFactory(), req);
    // Every exit after parsing passes through the finally block, so the items' temporary storage
    // is released even when saving is rejected.
    try {
      // Defaults apply when the form omits these fields: the root location and no overwriting.
      String location = "/";
      boolean overwrite = false;
      List<FileItem> files = new ArrayList<>();
      // All fields are read before anything is saved, so location and overwrite apply whatever
      // their order relative to the file fields.
      for (FileItem item : items) {
        String name = item.getFieldName();
        if ("location".equals(name)) {
          location = item.getString();
        } else if ("overwrite".equals(name)) {
          overwrite = "true".equals(item.getString());
        } else if (!item.isFormField() && isIndexedField(name)) {
          files.add(item);
        }
      }

      // Check that we can edit any resource under this location before
      // anything is written.
      if (!DevUtils.allowEditing(db, location, project)) {
        throw new UploadRejectedException(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
      }

      // A non-null project makes saveAll restrict every file to the names managerCanEdit accepts.
      return saveAll(location, overwrite, project != null, files);
    } finally {
      // Release the temporary files backing the parsed items, whatever the outcome.
      deleteTemporaryFiles(items);
    }

  }

  /**
   * Delete the temporary files backing the given form items.
   *
   * <p>Failures are only logged, so that one failed deletion does not prevent
   * the others.
   *
   * @param items The form items parsed from the multi-part request.
   */
  private static void deleteTemporaryFiles(List<FileItem> items) {
    for (FileItem item : items) {
      try {
        // FileItem.delete frees the disk storage behind the item; a RuntimeException is caught per
        // item so the loop goes on.
        item.delete();
      } catch (RuntimeException ex) {
        LOGGER.warn("Unable to delete temporary upload file for '{}'", item.getFieldName(), ex);
      }
    }
  }

  /**
   * Save a group of uploaded files into {@code location}, or save none of them.
   *
   * <p>Every file is validated first. The bodies are then staged to temporary
   * files in the destination folders, and only once every body has been staged
   * are the files moved into place. If anything fails meanwhile, the committed
   * files are rolled back and, for overwritten resources, the previous versions
   * are restored. Temporary files are cleaned up in all cases. Finally each
   * upload is recorded in the template history; a failure there is only logged.
   *
   * @param location 			The destination folder.
   * @param overwrite 		{@code true} if existing resources can be replaced.
   * @param managerOnly 	{@code true} if only project-manager files can be uploaded.
   * @param files 				The files to save, as received.
   * @return the uploaded resources, one per file.
   * @throws IOException If the upload cannot be staged or committed.
   * @throws UploadRejectedException If the upload is rejected (400, 403 or 409).
   */
  List<UploadedResource> saveAll(String location, boolean overwrite, boolean managerOnly, List<FileItem> files)
      throws IOException, UploadRejectedException {

    // Resolve and validate every file before anything is written.
    List<StagedFile> staged = new ArrayList<>(files.size());
    // Targets are compared as absolute files, so two items whose names reduce to the same file,
    // e.g. x/a.txt and y/a.txt both becoming a.txt, are rejected with 400.
    Set<File> targets = new HashSet<>();
    for (FileItem item : files) {
      // Only the last path segment of the client-supplied name is kept.
      String filename = FilenameUtils.getName(item.getName());
      LOGGER.debug("found: {}({}) [{}]", item.getName(), filename, item.getContentType());
      // With a project only word-export-template.docx passes; any other name rejects the whole
      // upload with 403 before anything is written.
      if (managerOnly && !managerCanEdit(filename)) {
        throw new UploadRejectedException(HttpServletResponse.SC_FORBIDDEN,
            "Not allowed to upload '"+filename+"'");
      }
      File target;
      try {
        // toFile throws IOException for a bad location or filename; it becomes a 400 rejection
        // before any file is touched.
        target = toFile(location, filename);
      } catch (IOException ex) {
        throw new UploadRejectedException(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      }
      if (!targets.add(target.getAbsoluteFile())) {
        throw new UploadRejectedException(HttpServletResponse.SC_BAD_REQUEST,
            "Duplicate filename '"+filename+"'");
      }
      // A folder at the target path cannot be replaced by a file, so this is 409 even when
      // overwrite is set.
      if (target.isDirectory()) {
        throw new UploadRejectedException(HttpServletResponse.SC_CONFLICT, "Destination is a folder");
      }
      if (target.exists() && !overwrite) {
        throw new UploadRejectedException(HttpServletResponse.SC_CONFLICT,
            "Destination file already exist and overwrite is set to false");
      }
      // Nothing has been written yet; each StagedFile starts with no temp file, no parked version
      // and not committed.
      staged.add(new StagedFile(item, target));
    }

    // Drain and stage every body before committing any of them. Any failure
    // rolls back the files already placed into the repository; the temporary
    // files are always cleaned up.
    try {

      // Phase 1: receive each body into a temporary staging file in the target
      // folder. Nothing is visible at its destination yet.
      for (StagedFile file : staged) {
        // Staging writes only temporary files beside each target, so a failure here leaves every
        // destination as it was.
        file.stage();
      }

      // Phase 2: commit each staged file by moving it onto its destination.
      // If the commit fails midway, the handler below reverses the commits
      // already made.
      for (StagedFile file : staged) {
        // Commits happen in list order; if the third commit fails, the first two files are already
        // in place and the handler below reverses them.
        file.commit();
      }

    } catch (IOException | RuntimeException ex) {

      // Roll back in reverse order
      for (int i = staged.size() - 1; i >= 0; i--) {
        // Rollback is called on every staged file, including ones never committed, where it does
        // nothing unless a previous version was parked.
        staged.get(i).rollback();
      }
      // The original exception is rethrown after rollback so handlePost aborts the transaction and
      // reports the failure.
      throw ex;
    } finally {
      for (StagedFile file : staged) {
        // Cleanup also runs on success, deleting the parked previous versions that are no longer
        // needed.
        file.cleanup();
      }
    }

    // Phase 3: record each committed upload in the template resource history.
    TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(location+"/"), webapp);
    List<UploadedResource> uploaded = new ArrayList<>(staged.size());
    for (StagedFile file : staged) {
      try {
        // History is recorded only after every file is committed; a backup failure is logged and
        // does not undo the upload.
        history.backup("/"+Files.path(webapp, file.target));
      } catch (IOException ex) {
        //If the history fail, just log it but continue
        LOGGER.warn("Unable to back up uploaded resource {}", file.target, ex);
      }
      UploadedResource ur = new UploadedResource(new Resource(file.target, true));
      // The flag reports the request's overwrite setting, not whether this particular file already
      // existed.
      ur.setOverwrite(overwrite);
      uploaded.add(ur);
    }
    return uploaded;
  }

  /**
   * Whether a multi-part form field represents an uploaded file.
   *
   * <p>File fields follow the {@code name-index} convention, for example
   * {@code file-1}, {@code file-2}.
   *
   * @param fieldName The multi-part form field name.
   * @return {@code true} if the field name ends with a dash followed by digits.
   */
  private static boolean isIndexedField(@Nullable String fieldName) {
    if (fieldName == null) return false;
    int dash = fieldName.lastIndexOf('-');
    // The last dash is used, so file-12 gives the suffix 12 and matches, while file- gives an
    // empty suffix and file-a a letter, both rejected; a name without a dash fails at dash >= 0.
    return dash >= 0 && fieldName.substring(dash + 1).matches("\\d+");
  }

  /**
   * Get file from body content
   *
   * @param db 			The database connection
   * @param req 		The HTTP request
   * @param project	The project group the upload is authorised for, if any.
   *
   * @return The uploaded resource
   *
   * @throws QueryFailedException If a database query fails
   * @throws IOException If an error occurs when creating the file
   * @throws UploadRejectedException If the upload is rejected (400, 403 or 409)
   */
  private Collection<UploadedResource> getFromRequestContent(Database db, HttpServletRequest req,
      @Nullable Group project)
      throws QueryFailedException, IOException, UploadRejectedException {
    // getContentLengthLong returns -1 when the length is unknown, which passes this check; the
    // streaming limit in saveLimited still bounds the body.
    if (req.getContentLengthLong() > maxUploadSize()) {
      throw new SizeLimitedInputStream.LimitExceededException(maxUploadSize());
    }
    String location = req.getParameter("location");
    LOGGER.debug("location: {}", location);
    // If allowEditing lets a null location through, toFile below still rejects it with 400.
    if (!DevUtils.allowEditing(db, location, project)) {
      throw new UploadRejectedException(HttpServletResponse.SC_FORBIDDEN,
          "Cannot upload at specified location");
    }
    // Unlike saveAll, the header value is used whole, so any slash in it makes toFile reject it
    // with 400.
    String name = req.getHeader(FILENAME_HEADER);
    LOGGER.debug("found: {}({})", name, FilenameUtils.getName(name));
    if (project != null && !managerCanEdit(name)) {
      throw new UploadRejectedException(HttpServletResponse.SC_FORBIDDEN,
          "Not allowed to upload '"+name+"'");
    }
    File target;
    try {
      // A null or invalid header value makes toFile throw, turned here into a 400 rejection.
      target = toFile(location, name);
    } catch (IOException ex) {
      throw new UploadRejectedException(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
    }
    // overwrite?
    boolean overwrite = "true".equals(req.getParameter("overwrite"));
    if (target.exists() && !overwrite) {
      throw new UploadRejectedException(HttpServletResponse.SC_CONFLICT,
          "Destination file already exist and overwrite is set to false");
    }
    // create folder?
    target.getParentFile().mkdirs();
    // Judged by existence, since mkdirs returns false for a folder that already exists.
    if (!target.getParentFile().exists()) {
      throw new IOException("Failed to create destination folder");
    }
    // Write content now
    try (InputStream in = req.getInputStream()) {
      // Limit upload size using maxUploadSize (in bytes) e.g. 100MB (default is 100_000_000)
      // Automatically delete the temporary file on error or if too big
      saveLimited(in, target);
    } catch (SizeLimitedInputStream.LimitExceededException ex) {
      // Passed on unchanged so handlePost can still match it and answer 413 instead of 500.
      throw ex;
    } catch (IOException ex) {
      // Other write failures are wrapped with a fixed message and end as 500 in handlePost.
      throw new IOException("Unable to write uploaded resource", ex);
    }
    try {
      TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(location+"/"), webapp);
      history.backup("/"+Files.path(webapp, target));
    } catch (IOException ex) {
      // Just record the failure: the file has already been written, so it is
      // not removed and the upload itself is not rejected.
      LOGGER.warn("Unable to back up uploaded resource {}", target, ex);
    }

    UploadedResource ur = new UploadedResource(new Resource(target, true));
    ur.setOverwrite(overwrite);
    // One resource for the single body; the caller only copies it into its own collection.
    return List.of(ur);
  }

  /**
   * Check if preconditions are OK for PUT.
   *
   * <p>This method can respond with an error. If so, the method will return false.
   *
   * @param wr The web request
   *
   * @return {@code true} if ok to continue doing the PUT
   */
  private static boolean checkPutPreconditions(WebRequest wr) {
    HttpServletRequest req = wr.request();
    // Only the presence of the header is checked here; its value is compared with maxUploadSize
    // next.
    if (req.getHeader("Content-Length") == null) {
      wr.sendError(HttpServletResponse.SC_LENGTH_REQUIRED,
          "HTTP header 'Content-Length' is required");
      return false;
    }
    if (req.getContentLengthLong() > maxUploadSize()) {
      wr.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
          LoadingZoneUpload.lengthExceededMessage());
      return false;
    }
    // X-File-Name must be valid: not start a . or /,  no backslash etc
    String name = req.getHeader(FILENAME_HEADER);
    // A missing file name header yields 412, not 400.
    if (name == null) {
      wr.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
          "HTTP header 'X-File-Name' is required");
      return false;
    }
    // The name must start with a character other than . or /, then have at least one more ASCII
    // character that is neither / nor backslash; e.g. a.xml passes, while .hidden, x and a/b fail.
    if (!name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) {
      wr.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
          "HTTP header 'X-File-Name' is invalid");
      return false;
    }
    // Location or group mandatory
    if (req.getParameter("location") == null && req.getParameter("group") == null) {
      // Without either parameter there is no way to place the file, so the request stops here with
      // 400.
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "HTTP parameter 'location' or 'group'  is required");
      return false;
    }
    return true;
  }

  /**
   * Write the XML response
   *
   * <pre>
   * &lt;upload>
   *   &lt;uploaded-resource overwrite="">
   *     ... resource.toXML(xml)...
   *   &lt;/uploaded-resource>
   * &lt;/upload>
   * </pre>
   *
   * @param res The http response
   * @param uploaded The uploaded resources
   *
   * @throws IOException If the XML writer cannot be written to
   */
  private static void printXML(HttpServletResponse res, Collection<UploadedResource> uploaded)
      throws IOException {
    res.setContentType("application/xml");
    // The writer is flushed in the finally block but not closed.
    PrintWriter out = res.getWriter();
    try {
      // The XML is built fully in memory and printed in one go, so a failure while building sends
      // no partial XML.
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
      xml.openElement("upload", true);
      for (UploadedResource ur : uploaded) {
        ur.toXML(xml);
      }
      xml.closeElement();
      xml.flush();
      out.print(xml);
    } finally {
      out.flush();
    }
  }

  /**
   * Writes the PUT response: the single file is printed as XML by UniversalPrinter relative to the
   * servlet context path, with UPLOADED_ATTRIBUTE adding the status field; unlike the collection
   * variant, the response writer is closed afterwards.
   */
  private void printXML(HttpServletResponse res, File file)
      throws IOException {
    res.setContentType("application/xml");
    try (PrintWriter out = res.getWriter();) {
      try (UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
        p.writeFile(file, new File(Settings.getContextPath()), 0,
            true, UPLOADED_ATTRIBUTE);
        p.flush();
        out.print(p);
      }
    }
  }

  /**
   * Return a file reference corresponding to the location and name.
   *
   * <h4>Checks done before return the file or throwing and exception:</h4>
   * <ol>
   * <li>Location does not contain {@code ..}</li>
   * <li>Filename starts with a char (not . or / etc)</li>
   * <li>Is a descendant of the webapp</li>
   * </ol>
   *
   * <p>Does not check if the file exists.
   *
   * @param location 	The location
   * @param name The filename
   *
   * @return The file object corresponding
   * @throws IOException If the arguments are invalid
   */
  private File toFile(@Nullable String location, @Nullable String name) throws IOException {
    // A location containing .. anywhere, even inside a segment such as a..b, is refused, as is a
    // null location.
    if (location != null && !location.contains("..")) {
      // Same pattern as checkPutPreconditions: first character not . or /, then one or more ASCII
      // characters without slashes or backslashes.
      if (name != null && name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) {
        // Location and name are joined with the platform separator, e.g. /res and a.xml give
        // /res/a.xml on Unix, and Files.descendantFile resolves that under the webapp folder.
        return Files.descendantFile(this.webapp, location+File.separator+name);
      } else throw new IOException("Invalid filename");
    } else throw new IOException("Invalid location");
  }

  /**
   * Parse the multi-part request.
   *
   * <p>The size of the whole request and the number of items are limited.
   *
   * @param factory The factory creating the file items.
   * @param req 	The original HTTP request
   *
   * @return List of file items
   *
   * @throws FileUploadException If the request cannot be parsed or exceeds the limits
   */
  private static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req)
      throws FileUploadException {
    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);
    // Limit upload size using maxUploadSize (in bytes) e.g. 100MB that will include all fields (file and other fields)
    upload.setSizeMax(maxUploadSize());
    // Limit the number of items to 10K
    upload.setFileCountMax(10_000);
    // Parse the request
    return upload.parseRequest(req);
  }

  /**
   * The maximum size of the uploads.
   *
   * <p>Defaults to 100MB.
   *
   * @return The maximum size of the request in bytes.
   */
  private static long maxUploadSize() {
    // Read from the global settings on each call; 100_000_000 bytes is used when maxUploadSize is
    // not set.
    return GlobalSettings.getLong("maxUploadSize", 100_000_000L);
  }

  /**
   * Save the input to a target file and abort if the input stream exceeds the limit.
   *
   * <p> In case of error, the file will not be kept.
   *
   * @param in The input stream for the posted content.
   * @param target The destination file.
   * @throws IOException If the file cannot be written.
   */
  private static void saveLimited(InputStream in, File target)
      throws IOException {
    // Stage the body in a temporary file inside the destination folder so the
    // previous version of the document remains intact until the body has been
    // received completely.
    File temp = File.createTempFile(".upload-", ".tmp", target.getParentFile());
    try {
      // The size limit wraps the raw stream, so reading past maxUploadSize bytes throws
      // LimitExceededException part way through the copy and the move below is skipped.
      try (InputStream limited = new SizeLimitedInputStream(in, maxUploadSize());
           OutputStream out = new FileOutputStream(temp)) {
        limited.transferTo(out);
      }
      // REPLACE_EXISTING lets an overwrite replace the old file in one move; without it an
      // existing target would make the move fail.
      java.nio.file.Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // Deletes the staged body on error; a no-op after a successful move.
      java.nio.file.Files.deleteIfExists(temp.toPath());
    }
  }

  /**
   * Whether a project manager is allowed to upload the given file.
   *
   * @param filename	The name of the file to upload
   * @return			true if PROJECT_MANAGER can edit this, otherwise false
   */
  private boolean managerCanEdit(String filename) {
    // Exact, case-sensitive match: only this one file name is open to project managers.
    return "word-export-template.docx".equals(filename);
  }

  /**
   * Thrown when an upload is rejected with a specific HTTP status and message.
   */
  static final class UploadRejectedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * HTTP status sent and logged by handlePost, e.g. 400, 403 or 409.
     */
    private final int status;

    UploadRejectedException(int status, String message) {
      super(message);
      this.status = status;
    }

    /**
     * @return the HTTP status to report to the client.
     */
    int status() {
      return status;
    }
  }

  /**
   * One uploaded file moved through the prepare, commit and rollback phases of
   * an upload.
   *
   * <p>The body is first copied into a temporary file living in {@code target}'s
   * folder. For files that replace an existing resource, the previous version is
   * parked in another temporary file while the new body takes the resource's
   * place, so a failed upload can restore it.
   */
  private static final class StagedFile {

    /** The form item carrying the body. */
    private final FileItem item;
    /** The destination file. */
    private final File target;
    /** The temporary file receiving the body, in {@code target}'s folder. */
    private @Nullable File temp;
    /** The parked previous version of the resource, when it was replaced. */
    private @Nullable File previous;
    /** {@code true} once {@link #temp} was moved onto {@code target}. */
    private boolean committed;
    /** {@code true} if the previous version could not be restored on rollback. */
    private boolean restoreFailed;

    StagedFile(FileItem item, File target) {
      this.item = item;
      this.target = target;
    }

    /**
     * Receive the body into a temporary file living in {@code target}'s folder.
     * The previous version of the resource is left untouched until commit.
     *
     * @throws IOException If the destination folder cannot be created or the
     *     body cannot be written
     */
    void stage() throws IOException {
      File folder = target.getParentFile();
      folder.mkdirs();
      // isDirectory is tested rather than the mkdirs result, since mkdirs returns false when the
      // folder already exists.
      if (!folder.isDirectory()) {
        throw new IOException("Failed to create destination folder");
      }
      // Created in the target's own folder so the later move onto the target stays on one file
      // system, as the atomic move requires.
      temp = File.createTempFile(".upload-", ".tmp", folder);
      try (InputStream in = item.getInputStream();
           OutputStream out = new FileOutputStream(temp)) {
        // The whole item body is copied without a limit of its own; the parser's whole-request
        // limit has already bounded it.
        in.transferTo(out);
      } catch (IOException ex) {
        throw new IOException("Unable to write uploaded resource", ex);
      }
    }

    /**
     * Move the staged body onto the destination, parking the previous version
     * first when the resource already exists.
     *
     * @throws IOException If the previous version cannot be parked or the staged
     *     body cannot be committed
     */
    void commit() throws IOException {
      if (target.exists()) {
        // Park the previous version next to the resource so rollback can restore it
        File aside = File.createTempFile(".previous-", ".tmp", target.getParentFile());
        try {
          move(target, aside);
        } catch (IOException ex) {
          // If parking fails the empty placeholder is removed and previous stays null, so rollback
          // will not try to restore it.
          java.nio.file.Files.deleteIfExists(aside.toPath());
          throw ex;
        }
        // Set only once the old version is parked; rollback relies on it to move that version
        // back.
        previous = aside;
      }
      // requireNonNull enforces the call order: commit must follow a successful stage.
      move(Objects.requireNonNull(temp), target);
      committed = true;
    }

    /**
     * Reverse the commit of this file: restore the previous version when there
     * is one, or remove the newly committed body otherwise. A failure is only
     * recorded, so the remaining files are still rolled back.
     */
    void rollback() {
      try {
        // Checked first: when a version was parked, moving it back over target also discards the
        // new body, including after a commit that failed between parking and placing.
        if (previous != null && previous.exists()) {
          // The new body replaced the parked previous version:
          // move it back into place.
          move(previous, target);
        } else if (committed) {
          // A new resource with no previous version is simply deleted; an uncommitted file has
          // nothing at target to remove.
          java.nio.file.Files.deleteIfExists(target.toPath());
        }
      } catch (IOException ex) {
        // Keep the parked previous version so it can still be restored by hand.
        restoreFailed = true;
        LOGGER.error("Unable to restore {} after failed upload, previous version kept as {}",
            target, previous, ex);
      }
    }

    /**
     * Remove the staging files once the transaction ended, keeping the parked
     * previous version if it could not be restored.
     */
    void cleanup() {
      try {
        // After a commit the temp file was moved away and this delete does nothing; after a
        // failure it removes the staged body.
        if (temp != null) java.nio.file.Files.deleteIfExists(temp.toPath());
        // A parked version whose restore failed stays on disk, where the rollback log message
        // names it.
        if (previous != null && !restoreFailed) java.nio.file.Files.deleteIfExists(previous.toPath());
      } catch (IOException ex) {
        LOGGER.warn("Unable to delete temporary file for {}", target, ex);
      }
    }

    /**
     * Atomically move {@code from} onto {@code to}, replacing existing files.
     */
    private static void move(File from, File to) throws IOException {
      // ATOMIC_MOVE makes the move fail with an IOException where the file system cannot move
      // atomically, instead of falling back to a copy.
      java.nio.file.Files.move(from.toPath(), to.toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
  }

  /**
   * Pairs a written resource with the request's overwrite flag and writes it as an
   * uploaded-resource element, with an overwrite attribute of true or false, around the resource's
   * own XML; printXML writes one per file inside the upload element.
   */
  static final class UploadedResource implements XMLWritable {
    private Resource resource;
    private boolean overwrite;

    public UploadedResource(Resource resource) {
      this.resource = resource;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("uploaded-resource");
      xml.attribute("overwrite", this.overwrite ? "true" : "false");
      this.resource.toXML(xml);
      xml.closeElement();
    }

    public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
    }

    public void setResource(Resource resource) {
      this.resource = resource;
    }
  }
}
