/*
 * One file in a loading zone: its path in the zone, the details found by inspecting it, and the
 * properties a request sets before the file is loaded into the database.
 */
package com.obvavik.load;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.FileAttributes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * A file uploaded to a loading zone, created by {@link LoadingZone#newFile(String)}.
 */
public final class IncomingFile {

  /** The folder of a zone holding metadata files: "META-INF/a/b.pdf.psml" describes "a/b.pdf". */
  static final String METADATA_FOLDER = "META-INF/";

  private final String path;
  private final File file;
  private @Nullable String documentid;
  private @Nullable String usertitle;
  private @Nullable String description;
  private List<String> labels = List.of();
  private @Nullable Long uriID;

  IncomingFile(File file, String path) {
    this.file = file;
    this.path = path;
  }

  /** @return the path of the file in its zone, with "/" separators, e.g. "docs/a.pdf" */
  public String getPath() {
    return this.path;
  }

  public File getFile() {
    return this.file;
  }

  public boolean exists() {
    return this.file.exists();
  }

  /** @return the extension of the file name without the dot, or null if there is none */
  public @Nullable String getExtension() {
    String name = this.file.getName();
    int dot = name.lastIndexOf('.');
    return dot <= 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
  }

  /** @return true for a metadata file, "META-INF/....psml" (all lower or upper case parts) */
  public boolean isMetadataPSML() {
    return (this.path.startsWith(METADATA_FOLDER) || this.path.startsWith("meta-inf/"))
        && (this.path.endsWith(".psml") || this.path.endsWith(".PSML"));
  }

  /** Writes the stream to the file, replacing any earlier content and attributes. */
  public void save(InputStream in) throws IOException {
    Files.createDirectories(this.file.getParentFile().toPath());
    Files.copy(in, this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    FileAttributes.clear(this.file);
  }

  /**
   * Checks the metadata file describing this file in the zone, when there is one.
   *
   * @throws IOException if the metadata file is not well-formed XML
   */
  public void checkMetadataFile(LoadingZone zone) throws IOException {
    File metadata = metadataFile(zone);
    if (metadata.isFile()) {
      ValidatePSML.check(metadata);
    }
  }

  /**
   * Records the media type and size of the saved file, and the metadata file of the zone that
   * describes it, if any.
   *
   * @throws IOException if the file cannot be read
   */
  public void inspect(LoadingZone zone) throws IOException {
    Properties attributes = new Properties();
    String type = Files.probeContentType(this.file.toPath());
    if (type == null) type = URLConnection.guessContentTypeFromName(this.file.getName());
    attributes.setProperty("mediatype", type == null ? "application/octet-stream" : type);
    attributes.setProperty("size", Long.toString(Files.size(this.file.toPath())));
    if (metadataFile(zone).isFile()) {
      attributes.setProperty("metadata", METADATA_FOLDER + this.path + ".psml");
    }
    FileAttributes.save(this.file, attributes);
  }

  private File metadataFile(LoadingZone zone) {
    return new File(zone.baseDirectory(), METADATA_FOLDER + this.path + ".psml");
  }

  /** @return the media type found by inspecting the file, inspecting it now if needed */
  public String getMediaType(LoadingZone zone) throws IOException {
    String type = FileAttributes.get(this.file).getProperty("mediatype");
    if (type == null) {
      inspect(zone);
      type = FileAttributes.get(this.file).getProperty("mediatype", "application/octet-stream");
    }
    return type;
  }

  public @Nullable String getDocumentid() {
    return this.documentid;
  }

  public void setDocumentid(@Nullable String documentid) {
    this.documentid = documentid;
  }

  public @Nullable String getUsertitle() {
    return this.usertitle;
  }

  public void setUsertitle(@Nullable String usertitle) {
    this.usertitle = usertitle;
  }

  public List<String> getLabels() {
    return this.labels;
  }

  public void setLabels(List<String> labels) {
    this.labels = List.copyOf(labels);
  }

  public @Nullable String getDescription() {
    return this.description;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  /** @return the id of the URI this file was loaded as, null until it is loaded */
  public @Nullable Long getUriID() {
    return this.uriID;
  }

  void setUriID(Long uriID) {
    this.uriID = uriID;
  }

  /** Writes the path of the file and the attributes found when it was inspected. */
  public void print(UniversalPrinter out) {
    Properties attributes = FileAttributes.get(this.file);
    out.startObject("file");
    out.field("path", this.path);
    out.optionalField("mediatype", attributes.getProperty("mediatype"));
    out.optionalField("size", attributes.getProperty("size"));
    out.optionalField("metadata", attributes.getProperty("metadata"));
    out.endObject();
  }

  @Override
  public String toString() {
    return this.file.getPath();
  }
}
