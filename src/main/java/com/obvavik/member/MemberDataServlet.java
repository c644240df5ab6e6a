/*
 * Serves named data items that belong to a member, at paths of the form
 * /{memberId}/data/{name}.{ext}, through GET, PUT and DELETE. Each item is stored as an XLink that
 * carries one Content, holding either XML or JSON text or a JPEG or PNG image scaled to a
 * thumbnail. process parses the path with toRequest, checks the CSRF token, and loads the member
 * with a permission check in MemberDataRequest.getMember. It then removes duplicate links and
 * dispatches on the HTTP method. PUT and DELETE honour the conditional headers through
 * checkPreconditions and write inside a Transaction, while GET and a successful PUT reply through
 * output, which sets ETag, Last-Modified and Cache-Control and can answer 304.
 */
package com.obvavik.member;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Output;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.ImageThumbnail;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.SizeLimitedInputStream;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Servlet to handle access to persistent data members can add in the community
 */
@Output(types={OutputType.XML, OutputType.JSON, OutputType.IMAGE})
@PublicAPI(PublicAPI.Support.UNSUPPORTED)
public final class MemberDataServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberDataServlet.class);

  private static final long serialVersionUID = 1L;

  /**
   * Regular expression for the path pattern for URLs
   */
  private static final Pattern PATH_PATTERN = Pattern.compile("^/(\\d{1,19})/data/(.*)$");

  /**
   * Regular expression for the file name (name and extension)
   */
  private static final Pattern FILENAME_PATTERN = Pattern.compile("^([a-z0-9\\-_]+)\\.([a-z0-9]+)$");

  /**
   * Regular expression for supported text media types (XML or JSON)
   */
  private static final Pattern VALID_TEXT_MEDIA_TYPE = Pattern.compile("^application/(.*\\+)?(xml|json)$");

  /**
   * Size (in pixels) of the side of the photos (512x512).
   */
  private static final int THUMBNAIL_SIDE_SIZE = 512;

  /**
   * Maximum length (in characters) for text content.
   */
  private static final int MAX_TEXT_LENGTH = 100000;

  /**
   * Maximum length (in bytes) for text content: 4x the number of characters.
   */
  private static final long MAX_TEXT_BYTES = 4 * MAX_TEXT_LENGTH;

  /**
   * Maximum limit of image uploaded.
   */
  private static final int MAX_IMAGE_LENGTH = 10 * 1000 * 1000;

  /**
   * The maximum number of data elements a member can have.
   */
  private static final int MAX_DATA_ALLOWED = 16;

  @Override
  public String getServletInfo() {
    return "Handles member personal data.";
  }

  // All three verbs go to process, which branches on req.getMethod(); any other verb keeps the
  // HttpServlet default handling.
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  @Override
  public void doPut(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  // The steps run in a fixed order: path parsing, CSRF, member lookup with permission, duplicate
  // cleanup, then the per-method branch. Each failing step has already written its error to the
  // response, so the method simply returns.
  private void process(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // Handle access through the deprecated servlet path
    if (WebUtilities.checkDeprecatedServlet(req, res, "/api/member-data/*")) return;

    // The start time lets logAccess report the duration on both the success path and the
    // database-failure path.
    long start = System.currentTimeMillis();

    // Validate to extract required information
    MemberDataRequest dataRequest = toRequest(req, res);
    // toRequest has already sent a 404 or 414 for a malformed path, so the CSRF check only runs
    // for well-formed paths.
    if (dataRequest == null) return;

    // Check CSRF protection
    if (!CSRF.validateAntiCSRFToken(req)) {
      // 419 is not a standard servlet constant, so it is passed as a literal; the check covers GET
      // as well as the writing verbs.
      wr.sendError(419, "Missing correct CSRF token");
      return;
    }

    // Get the complete thing
    try {
      // The transaction is only begun in the PUT and DELETE branches, so GET reads through db
      // without one.
      Database db = Database.open();
      Transaction tr = new Transaction(db);

      // getMember sends a 404, 401, 403 or 500 itself before it returns null.
      Member member = dataRequest.getMember(req, res, db);

      // The error has already been sent to the response
      if (member == null) return;

      // Should be only one link member data with that name but let's just in case...
      List<XLink> memberDataList = DatabaseQuery.getXLinkMemberDataByTypeList(db, member.getId(), dataRequest.name);
      // When several links share the name, the first one returned is kept as the member data.
      XLink memberData = !memberDataList.isEmpty() ? memberDataList.get(0) : null;

      // Remove the other memberData if any
      if (memberDataList.size() > 1) {
        // Starting at index 1 keeps the first link. These deletes run before any tr.begin(), so
        // even a GET removes the extra links and their contents.
        for (int i = 1; i < memberDataList.size(); i++) {
          XLink xl = memberDataList.get(i);
          for (Content c : xl.getContentsCol()) {
            c.delete(db);
          }
          xl.delete(db);
        }
      }

      // GET
      String method = req.getMethod();
      // A missing item gives a 404; otherwise output writes the body, or a 304 when the client
      // copy is current.
      if ("GET".equals(method)) {

        if (memberData == null) {
          wr.sendError(HttpServletResponse.SC_NOT_FOUND, MemberErrorID.NO_MEMBER_DATA_FOUND);
          return;
        }
        output(memberData, req, res);

        // PUT to either create or update
      } else if ("PUT".equals(method)) {

        // Comes from the Content-Type header with parameters stripped, or is guessed from the
        // extension; it can be null, which the next check rejects with 415.
        String mediatype = dataRequest.getMediaType(req);
        String title = req.getParameter("title");
        // Check the parameters
        if (!isSupportedMediatype(mediatype)) {
          wr.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, MemberErrorID.MEMBER_DATA_UNSUPPORTED_MEDIA_TYPE);
          return;
        }

        // Check the ETag if specified
        if (!checkPreconditions(req, memberData)) {
          wr.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, MemberErrorID.MEMBER_DATA_PRECONDITION_FAILED);
          return;
        }

        // The transaction is begun only after the media type and precondition checks pass, so
        // those rejections leave nothing to abort.
        tr.begin();

        // It does not exist
        if (memberData == null) {

          // Check if reached maximum memberData allowed
          Long currentCount = DatabaseQuery.getXLinkMemberDataCount(db, member.getId());
          // The quota counts existing items only on creation, so a member with 16 items can still
          // update them but cannot add a 17th. The abort comes before the error is sent.
          if (currentCount >= MAX_DATA_ALLOWED) {
            tr.abort();
            wr.sendError(HttpServletResponse.SC_BAD_REQUEST, MemberErrorID.MEMBER_DATA_QUOTA_REACHED);
            return;
          }

          // The new link is marked accepted and not moderator-only, and its type is the name from
          // the path, which later lookups by name use.
          memberData = XLink.create(db);
          memberData.setDate(new Date());
          memberData.setAccepted(Boolean.TRUE);
          memberData.setModeratorOnly(Boolean.FALSE);
          memberData.setContentRole("member-data");
          memberData.setMember(member);
          memberData.setType(dataRequest.name);

          // Set title if specified
          if (title != null) {
            memberData.setContentTitle(title);
          }

          Content data = Content.create(db);
          // The request body is read and validated here, before any insert. On failure the error
          // response is already sent, so only the abort is left to do.
          if (!setContentData(data, mediatype, req, res, dataRequest.extension)) {
            tr.abort();
            return;
          }

          // The content is attached and inserted before the link itself; insert returns the stored
          // link, which replaces the local reference used by output.
          memberData.addContents(data);
          data.insert(db);
          memberData = memberData.insert(db);
        }

        // Already exists
        else {

          // Update date
          memberData.setModifiedDate(new Date());

          // Update the content
          Collection<Content> contents = memberData.getContentsCol();
          // A link with no content gets a new Content, so the update still stores the body.
          if (contents.isEmpty()) {
            // That should never happen
            Content data = Content.create(db);
            if (!setContentData(data, mediatype, req, res, dataRequest.extension)) {
              tr.abort();
              return;
            }
            data.insert(db);
            memberData.addContents(data);
          } else {
            // An existing item is updated in place by overwriting its first content; any other
            // contents are left as they are.
            if (!setContentData(contents.iterator().next(), mediatype, req, res, dataRequest.extension)) {
              tr.abort();
              return;
            }
          }

        }

        // Clear the profile picture if public
        if (dataRequest.isPublicProfile())
          ProfilePictureServlet.clearCache(member.getId());

        // The cached profile picture is cleared before the commit whenever the item is named
        // exactly public-picture.
        tr.commit();

        // The reply carries the new ETag, so the client can use it as If-Match on its next PUT.
        output(memberData, req, res);

        // Handle DELETE
      } else if ("DELETE".equals(method)) {

        // If it doesn't exist, let's return 404
        if (memberData == null) {
          // DELETE needs the item to exist, so If-Match: * is effectively always satisfied here.
          WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, MemberErrorID.NO_MEMBER_DATA_FOUND);
          return;
        }

        // Check the If-Match Header if specified
        if (!checkPreconditions(req, memberData)) {
          WebRequest.sendError(req, res, HttpServletResponse.SC_PRECONDITION_FAILED, MemberErrorID.MEMBER_DATA_PRECONDITION_FAILED);
          return;
        }

        tr.begin();

        // Only the link is deleted in this branch; the duplicate loop above deletes contents
        // explicitly as well.
        memberData.delete(db);

        // Clear the profile picture if public
        if (dataRequest.isPublicProfile())
          ProfilePictureServlet.clearCache(member.getId());

        tr.commit();
        // The 204 status is set directly and no body is written.
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);

      }
      // This is reached only when no branch returned early, and it records 200 even when the
      // status is 204 or 304.
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "member-data", start, AccessEvent.Permission.MEMBER);

    } catch (DatabaseException ex) {
      // Any DatabaseException from the lookups, writes or commit ends up here with a 500.
      LOGGER.error("Unable to query DB for data member XLink", ex);
      WebRequest.sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "member-data", start, AccessEvent.Permission.MEMBER);
    }

  }

  /**
   * Check request precondition headers {@code If-Match}, {@code If-None-Match}
   * and {@code If-Unmodified-Since} and returns whether the request can be
   * processed giving the specified {@code memberData}.
   *
   * @param req  the HTTP request
   * @param memberData  the data member being requested or {@code null} if member data isn't found
   *
   * @return {@code true} if the request can be processed; {@code false} otherwise
   */
  private boolean checkPreconditions(HttpServletRequest req, @Nullable XLink memberData) {
    // If-Match
    String ifMatch = req.getHeader("If-Match");
    // Only the first header present is evaluated, in the order If-Match, If-None-Match,
    // If-Unmodified-Since. Removing "W/" lets a weak tag such as W/"1a2b3c4d" compare equal to the
    // strong tag "1a2b3c4d".
    if (ifMatch != null)
      return checkIfMatch(ifMatch.replaceFirst("W/", ""), memberData);

    // If-None-Match
    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null)
      return checkIfNoneMatch(ifNoneMatch.replaceFirst("W/", ""), memberData);

    // If-Unmodified-Since
    long ifUnmodifiedSince = req.getDateHeader("If-Unmodified-Since");
    // getDateHeader returns -1 when the header is absent, so only a real date passes this test.
    if (ifUnmodifiedSince > 0)
      return checkIfUnmodifiedSince(ifUnmodifiedSince, memberData);

    // A request with no conditional headers is always allowed.
    return true;
  }

  /**
   * Check request precondition header {@code If-Match} and returns whether the request can be
   * processed giving the specified {@code memberData}.
   *
   * @param ifMatch  the value of the header
   * @param memberData  the data member being requested or {@code null} if member data isn't found
   *
   * @return {@code true} if the request can be processed; {@code false} otherwise
   */
  private boolean checkIfMatch(String ifMatch, @Nullable XLink memberData) {
    // Special case (at least one member data matches the request)
    if ("*".equals(ifMatch))
      return memberData != null;

    // The value must match the ETag
    String etag = etag(memberData);
    // etag returns null for missing data, so any value other than * fails when the item does not
    // exist.
    return ifMatch.equals(etag);
  }

  /**
   * Check request precondition header {@code If-None-Match} and returns whether the request can be
   * processed giving the specified {@code memberData}.
   *
   * @param ifNoneMatch  the value of the header
   * @param memberData  the data member being requested or {@code null} if member data isn't found
   *
   * @return {@code true} if the request can be processed; {@code false} otherwise
   */
  private boolean checkIfNoneMatch(String ifNoneMatch, @Nullable XLink memberData) {
    // Special case (no member data matches the request)
    if ("*".equals(ifNoneMatch))
      return memberData == null;

    // The value must not match the ETag
    String etag = etag(memberData);
    // For missing data the ETag is null, so any specific tag passes; only a match with the current
    // tag blocks the request.
    return !ifNoneMatch.equals(etag);
  }

  /**
   * Check request precondition header {@code If-Unmodified-Since} and returns whether the request can be
   * processed giving the specified {@code memberData}.
   *
   * @param unmodifiedSince  the value of the header
   * @param memberData  the data member being requested or {@code null} if member data isn't found
   *
   * @return {@code true} if the request can be processed; {@code false} otherwise
   */
  private boolean checkIfUnmodifiedSince(long unmodifiedSince, @Nullable XLink memberData) {
    // Missing data counts as modified at time 0, so any positive date passes. Rounding matters
    // because header dates have no milliseconds: data modified at 12000.750 ms rounds to 12000,
    // and a header of 12000 passes.
    long lastModified = memberData != null ? roundTime(lastModified(memberData)) : 0;
    return unmodifiedSince >= lastModified;
  }

  // Items that have never been updated have no modified date, so the creation date is used
  // instead.
  private static long lastModified(XLink memberData) {
    Date date = memberData.getModifiedDate();
    if (date == null)
      date = memberData.getDate();
    return date.getTime();
  }

  private static @Nullable String etag(@Nullable XLink memberData) {
    if (memberData == null)
      return null;

    // The hash input includes the id, the type and the last-modified time, so every update changes
    // the tag. Only the first 8 characters of the hash are kept, and they are wrapped in double
    // quotes as HTTP entity tags require.
    String etag = MD5.hash(memberData.getId() + '/' + memberData.getType() + "/" + lastModified(memberData));
    return "\"" + etag.substring(0, 8) + "\"";
  }

  // Holds the parts parsed from the path: the member id, the data name without extension, and the
  // lowercase extension.
  private static class MemberDataRequest {

    public final Long memberId;
    public final String name;
    public final String extension;


    MemberDataRequest(Long memberId, String name, String extension) {
      this.memberId = memberId;
      this.name = name;
      this.extension = extension;
    }

    boolean isPublicProfile() {
      // Only this exact name triggers the profile picture cache clearing; other public- names do
      // not.
      return "public-picture".equals(this.name);
    }

    /**
     * Try to return the member whose data is requested.
     *
     * Reading public data requires no permission; otherwise a ViewMemberCheck is used.
     * In case of failure, the error is sent to the response.
     *
     * @param req the HTTP request being processed
     * @param res the HTTP response being produced.
     * @param db  the DB instance
     *
     * @return The matching Member, or null if:
     *         - the member was not found
     *         - the permission check failed
     *         - the database query failed
     */
    @Nullable Member getMember(HttpServletRequest req, HttpServletResponse res, Database db) {
      try {
        Member m = DatabaseQuery.getMemberById(db, this.memberId);
        if (m == null) {
          WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
          return null;
        }

        // Public reading needs both a public- name and the GET method, so PUT and DELETE on public
        // data still go through ViewMemberCheck.
        boolean isPublicRead = isPublic(this.name) && "GET".equals(req.getMethod());
        Permissions perm = new Permissions();
        PermissionCheck check = isPublicRead ? new NoCheck() : new ViewMemberCheck(m);
        // Check the permission (no check when reading public data)
        if (PermissionManager.check(req, db, perm, check)) {
          return m;

        }

        // Return 403 or 401 and FAILED_PERMISSION_CHECK in case of a failure
        if (perm.isLoggedIn()) {
          WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
        } else {
          WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Unauthorized access");
        }
        return null;

      } catch (QueryFailedException ex) {
        LOGGER.error("Unable to find member with ID {}", this.memberId, ex);
        WebRequest.sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR);
        return null;
      }
    }

    /**
     * For example, "application/json; charset=UTF-8" becomes "application/json", and
     * "text/xml;charset=utf-8" becomes "application/xml". With no header, the type is guessed from
     * the extension, and Medias may return a type that is later rejected.
     */
    String getMediaType(HttpServletRequest req) {
      String mediatype = req.getContentType();
      // Remove charset if necessary
      if (mediatype != null && mediatype.indexOf(';') >= 0) {
        mediatype = mediatype.substring(0, mediatype.indexOf(';')).trim();
      }

      // No content type so we try to guess but we don't support all types
      if (mediatype == null) {
        mediatype = Medias.getMediaType(this.extension);
      }

      // Map the legacy XML media type to the recommended one
      if ("text/xml".equals(mediatype)) {
        return "application/xml";
      }

      return mediatype;
    }
  }

  private static @Nullable MemberDataRequest toRequest(HttpServletRequest req, HttpServletResponse res) {
    String pathInfo = req.getPathInfo();
    // A null path becomes an empty string, which fails the pattern and gets a 404.
    if (pathInfo == null) pathInfo = "";
    // Match the path with pattern
    Matcher matcher = PATH_PATTERN.matcher(pathInfo);
    if (!matcher.matches()) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, FrameworkErrorID.SERVICE_NOT_FOUND);
      return null;
    }

    // The path pattern allows 1 to 19 digits for the member id.
    Long memberId = Long.parseLong(matcher.group(1));
    String filename = matcher.group(2);

    // Match the file name
    Matcher fileMatcher = FILENAME_PATTERN.matcher(filename);
    // The name allows only lowercase letters, digits, hyphens and underscores, followed by one dot
    // and a lowercase extension. For example, "public-picture.png" gives the name "public-picture"
    // and the extension "png", while "Photo.PNG" or "a.b.json" get a 404.
    if (!fileMatcher.matches()) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, MemberErrorID.INVALID_MEMBER_DATA_PATH);
      return null;
    }

    String name = fileMatcher.group(1);
    String extension = fileMatcher.group(2);

    // Names of 250 characters or more are refused with 414.
    if (name.length() >= 250) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_URI_TOO_LONG, MemberErrorID.MEMBER_DATA_TOO_LONG);
      return null;
    }

    return new MemberDataRequest(memberId, name, extension);
  }

  /**
   * Output the data member to the servlet response. Returns {@code true}
   * if successful, {@code false} otherwise
   * <p>
   * Whether the file was actually returned or not is indicated by the status
   * of the response and the method return value. For example in case of
   * a I/O error, the method may return false and the appropriate information
   * will be set in the HTTP response. You must rely on the HTTP response to
   * get the HTTP status code of the response.
   *
   * @param memberData  the member data to be served to the HTTP response
   * @param req the HTTP request being processed
   * @param res the HTTP response being produced
   *
   * @return {@code true} if the content was returned to the response, NOT necessarily meaning the media type was supported;
   * return {@code false} otherwise
   */
  private static boolean output(@Nullable XLink memberData, HttpServletRequest req, HttpServletResponse res) {
    // Returns true without writing anything when there is no data or no content; process only
    // calls this with existing data.
    if (memberData == null)
      return true;

    Collection<Content> contents = memberData.getContentsCol();
    if (contents.isEmpty())
      return true;

    String mediatype;
    byte[] data = null;

    // Use the first content item and its media type
    Content content = contents.iterator().next();
    mediatype = content.getType();

    // Text types get a UTF-8 charset because the stored string is encoded as UTF-8 below.
    if (isSupportedTextMediatype(mediatype)) {
      mediatype += "; charset=utf-8";
      data = content.getData().getBytes(StandardCharsets.UTF_8);

    } else if (isSupportedImageMediatype(mediatype)) {
      // For any other stored type data stays null, so no headers or body are written and the
      // method still returns true.
      data = content.getBinaryData();
    }

    if (data != null) {

      // Check ETag for cache
      String etag = etag(memberData);
      assert etag != null;
      boolean isPublic = isPublic(memberData.getType());

      boolean includeContent = true;
      long lastModified = lastModified(memberData);
      String match = req.getHeader("If-None-Match");
      // If-None-Match takes precedence and is compared exactly, without removing the W/ prefix as
      // checkPreconditions does. A matching tag gives a 304 with no body.
      if (match != null) {
        if (etag.equals(match)) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          includeContent = false;
        }
      } else {
        long modifiedSince = req.getDateHeader("If-Modified-Since");
        // The 1000 ms tolerance makes up for header dates being truncated to the second. For
        // example, data modified at 10400 ms against a header of 10000 gives 10400 <= 11000, so
        // the reply is 304.
        if (modifiedSince != -1 && lastModified <= modifiedSince + 1000) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          includeContent = false;
        }
      }

      // Produce the response
      res.setHeader("Cache-Control", isPublic ? "public, max-age=0" : "private, max-age=0");
      res.setDateHeader("Last-Modified", lastModified);
      res.setHeader("ETag", etag);
      res.setContentType(mediatype);

      if (includeContent) {
        try {
          res.getOutputStream().write(data);

        } catch (IOException ex) {
          WebRequest.sendError(req, res, ex);
          return false;
        }
      }
    }
    return true;
  }

  // Returns false only after sending an error response, and callers then abort. The media type is
  // stored on the content first; an unsupported type leaves the data unset and returns true,
  // though process filters those out earlier.
  private static boolean setContentData(Content data, String mediatype,
                                        HttpServletRequest req, HttpServletResponse res,
                                        String extension) {
    data.setType(mediatype);

    // Check media type
    if (isSupportedTextMediatype(mediatype)) {

      // Set the data as a String
      String encoding = req.getCharacterEncoding();
      // The request charset is used to decode the body, with UTF-8 as the default.
      if (encoding == null)
        encoding = StandardCharsets.UTF_8.name();

      // Get the text length
      if (req.getContentLengthLong() > MAX_TEXT_BYTES) {
        LOGGER.debug("Refusing data member content with type {}: content length is {}", mediatype, req.getContentLengthLong());
        WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, MemberErrorID.MEMBER_DATA_TOO_LARGE);
        return false;
      }

      try (InputStream in = new SizeLimitedInputStream(req.getInputStream(), MAX_TEXT_BYTES)) {
        String text = new String(in.readAllBytes(), encoding);
        // String length counts UTF-16 units, so the 100000-character limit applies after decoding.
        if (text.length() > MAX_TEXT_LENGTH) {
          LOGGER.debug("Refusing data member content with type {}: length is {}", mediatype, text.length());
          WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, MemberErrorID.MEMBER_DATA_TOO_LARGE);
          return false;
        }

        // Check the content is well formed or that's valid JSON (if applicable)
        String error = validationError(text, mediatype);
        if (error != null) {
          LOGGER.debug("Refusing invalid data member content: {}", error);
          WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, MemberErrorID.MEMBER_DATA_INVALID, "Member data is invalid: " + error);
          return false;
        }

        data.setData(text);
        return true;

      } catch (SizeLimitedInputStream.LimitExceededException ex) {
        LOGGER.debug("Refusing data member content with type {}: more than {} bytes", mediatype, MAX_TEXT_BYTES);
        WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, MemberErrorID.MEMBER_DATA_TOO_LARGE);
        return false;
      } catch (IOException ex) {
        LOGGER.error("Failed to read data member content", ex);
        WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, MemberErrorID.MEMBER_DATA_INVALID, "Member data is invalid: " + ex.getMessage());
        return false;
      }

    } else if (isSupportedImageMediatype(mediatype)) {

      // Set the data as a binary data
      byte[] image = imageThumbnail(req, res);
      if (image == null)
        return false;

      data.setBinaryData(image);
      return true;
    }
    return true;
  }

  // Returns the resized image bytes, or null after sending an error.
  private static byte @Nullable [] imageThumbnail(HttpServletRequest req, HttpServletResponse res) {
    long length = req.getContentLengthLong();
    if (length > MAX_IMAGE_LENGTH) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, MemberErrorID.MEMBER_DATA_TOO_LARGE);
      // After an oversized declared length, the body is drained up to the maxUploadSize setting,
      // which defaults to 100000000 bytes.
      HttpRequests.consumeInputStream(req, GlobalSettings.getLong("maxUploadSize", 100000000L));
      return null;
    }

    byte[] image;
    // The limit also covers bodies without a Content-Length, for which getContentLengthLong is -1
    // and the check above passes.
    try (InputStream in = new SizeLimitedInputStream(req.getInputStream(), MAX_IMAGE_LENGTH)) {
      image = in.readAllBytes();

    } catch (SizeLimitedInputStream.LimitExceededException ex) {
      LOGGER.debug("Refusing data member image: more than {} bytes", MAX_IMAGE_LENGTH);
      WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, MemberErrorID.MEMBER_DATA_TOO_LARGE);
      return null;

    } catch (IOException ex) {
      LOGGER.error("Failed to read data member image", ex);
      WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, MemberErrorID.MEMBER_DATA_IMAGE_ERROR);
      return null;
    }

    // Read the file and generate a thumbnail
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = new ByteArrayInputStream(image)) {

      // Generate a thumbnail
      ImageThumbnail producer = new ImageThumbnail();
      // Both bounds are 512 pixels, so the stored picture is scaled from the upload rather than
      // kept as sent.
      producer.setHeight(THUMBNAIL_SIDE_SIZE);
      producer.setWidth(THUMBNAIL_SIDE_SIZE);
      producer.createThumbnail(in, out);

    } catch (Exception ex) {
      LOGGER.error("Failed to generate thumbnail for image", ex);
      WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, MemberErrorID.MEMBER_DATA_IMAGE_ERROR);
      return null;
    }

    return out.toByteArray();
  }

  private static boolean isSupportedMediatype(String mediaType) {
    // Only XML-like and JSON-like application types, image/jpeg and image/png are accepted; null
    // fails both tests.
    return isSupportedTextMediatype(mediaType) || isSupportedImageMediatype(mediaType);
  }

  private static boolean isSupportedTextMediatype(@Nullable String mediaType) {
    // Matches, for example, application/xml, application/json and application/ld+json, but not
    // text/xml, which getMediaType has already mapped.
    return mediaType != null && VALID_TEXT_MEDIA_TYPE.matcher(mediaType).matches();
  }

  private static boolean isSupportedImageMediatype(@Nullable String mediaType) {
    return "image/jpeg".equals(mediaType) || "image/png".equals(mediaType);
  }

  private static boolean isPublic(String name) {
    // Decides both whether a GET needs a permission check and whether the Cache-Control header is
    // public or private.
    return name.startsWith("public-");
  }

  /**
   * Round the time down to the second, as HTTP dates have no milliseconds.
   */
  private static long roundTime(long time) {
    // For example, 12345 becomes 12000.
    return (time / 1000L) * 1000L;
  }

  /**
   * Check if the specified content is valid with regards to the mediatype.
   *
   * @param data the data to validate
   * @param mediatype the mediatype
   *
   * @return the first parsing error found, {@code null} if no error was found.
   */
  private static @Nullable String validationError(String data, @Nullable String mediatype) {
    // The endsWith test covers application/xml as well as suffixed types such as
    // application/atom+xml.
    if (mediatype != null && mediatype.endsWith("xml")) {
      List<String> errors = null;
      try {
        errors = XMLHelpers.validateWellFormednessReturnErrors(data);

      } catch (SAXException | IOException ex) {
        LOGGER.warn("Failed to validate data \"{}\" with mediatype {}", data, mediatype, ex);
        return "Failed to validate data: " + ex.getMessage();
      }

      // Only the first well-formedness error is returned, and it is used in the 400 message.
      return errors.isEmpty() ? null : errors.get(0);

    } else if (mediatype != null && mediatype.endsWith("json")) {
      try {
        // The parsed tree is thrown away; parsing is done only to surface a syntax error message.
        new ObjectMapper().readTree(data);

      } catch (IOException ex) {
        return ex.getMessage();
      }
    }

    return null;
  }

}
