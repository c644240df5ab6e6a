/*
 * The loading zone: files uploaded by a member to a group wait on disk in
 * <appData>/loading-zone/<group>/<member id>/<zone> until they are loaded into the database.
 */
package com.obvavik.load;

import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * One zone of one member in one group: the default zone, or the zone of an upload id.
 */
public final class LoadingZone {

  /** Upload ids are generated hex checksums, or "xlink-" and an xlink id for attachments. */
  private static final Pattern UPLOAD_ID = Pattern.compile("[A-Za-z0-9-]{1,64}");

  private final File base;
  private final List<IncomingFile> files = new ArrayList<>();

  /**
   * @param group    The name of the group
   * @param owner    The group's project folder; not part of the path, group names being unique
   * @param authorId The id of the member who uploads
   * @param uploadId The id of the zone, null for the member's default zone
   */
  public LoadingZone(String group, @Nullable String owner, Long authorId, @Nullable String uploadId) {
    File root = new File(GlobalSettings.getString("appData", "data"), "loading-zone");
    File member = new File(new File(root, group), authorId.toString());
    this.base = new File(member, uploadId == null ? "zone" : "upload-" + uploadId);
  }

  /**
   * Resolves the id of the zone a request names: an upload id as given when it is well formed,
   * otherwise for an xlink id, the zone of the attachments of that comment.
   *
   * @return the zone id, or null if the parameters name no valid zone
   */
  public static @Nullable String getUploadID(@Nullable String uploadid, @Nullable String xlinkid,
      Database db, Member author) throws QueryFailedException {
    if (uploadid != null) return UPLOAD_ID.matcher(uploadid).matches() ? uploadid : null;
    if (xlinkid == null) return null;
    XLink xlink;
    try {
      xlink = DatabaseQuery.getXLinkById(db, Long.valueOf(xlinkid));
    } catch (NumberFormatException ex) {
      return null;
    }
    return xlink != null && XLinks.isComment(xlink) ? "xlink-" + xlink.getId() : null;
  }

  /** @return the folder of the zone, which may not exist yet */
  public File baseDirectory() {
    return this.base;
  }

  /**
   * Returns the file of the zone at this path, adding it to the incoming files. Backslashes count
   * as slashes, characters not allowed in folder names are replaced and empty, "." and ".."
   * segments are dropped, so the file always lies inside the zone.
   */
  public IncomingFile newFile(String path) {
    List<String> segments = new ArrayList<>();
    for (String segment : RuleUtils.replaceNonFolderCharsKeepSlashes(path.replace('\\', '/')).split("/")) {
      if (!segment.isEmpty() && !segment.equals(".") && !segment.equals("..") && !segment.equals(FileAttributes.FOLDER)) {
        segments.add(segment);
      }
    }
    if (segments.isEmpty()) segments.add("file");
    String clean = String.join("/", segments);
    for (IncomingFile file : this.files) {
      if (file.getPath().equals(clean)) return file;
    }
    IncomingFile file = new IncomingFile(new File(this.base, clean), clean);
    this.files.add(file);
    return file;
  }

  /**
   * Makes the incoming files those on disk: files already known keep their properties, files
   * no longer on disk are dropped. Hidden files and folders are left out.
   */
  public void loadExistingFiles() {
    Map<String, IncomingFile> known = new LinkedHashMap<>();
    for (IncomingFile file : this.files) known.put(file.getPath(), file);
    this.files.clear();
    if (!this.base.isDirectory()) return;
    Path root = this.base.toPath();
    try (Stream<Path> paths = Files.walk(root)) {
      for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
        String path = root.relativize(p).toString().replace(File.separatorChar, '/');
        if (path.startsWith(".") || path.contains("/.")) continue;
        IncomingFile file = known.get(path);
        this.files.add(file != null ? file : new IncomingFile(p.toFile(), path));
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** @return the incoming files, in the order they were added or found */
  public List<IncomingFile> getIncomingFiles() {
    return Collections.unmodifiableList(this.files);
  }

  public boolean isEmpty() {
    return this.files.isEmpty();
  }

  /** Deletes the folder of the zone and all its files. */
  public void delete() {
    FileUtils.deleteQuietly(this.base);
  }
}
