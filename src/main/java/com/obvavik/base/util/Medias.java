/*
 * Media types of files, guessed from their extension.
 */
package com.obvavik.base.util;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.Nullable;

/**
 * Maps file extensions to media types and tells which media types are text.
 */
public final class Medias {

  /** Media types by lower case extension. */
  private static final Map<String, String> TYPES = Map.ofEntries(
      Map.entry("bmp", "image/bmp"),
      Map.entry("css", "text/css"),
      Map.entry("csv", "text/csv"),
      Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
      Map.entry("gif", "image/gif"),
      Map.entry("htm", "text/html"),
      Map.entry("html", "text/html"),
      Map.entry("ico", "image/vnd.microsoft.icon"),
      Map.entry("jpeg", "image/jpeg"),
      Map.entry("jpg", "image/jpeg"),
      Map.entry("js", "text/javascript"),
      Map.entry("json", "application/json"),
      Map.entry("md", "text/markdown"),
      Map.entry("pdf", "application/pdf"),
      Map.entry("png", "image/png"),
      Map.entry("properties", "text/plain"),
      Map.entry("svg", "image/svg+xml"),
      Map.entry("ttf", "font/ttf"),
      Map.entry("txt", "text/plain"),
      Map.entry("webp", "image/webp"),
      Map.entry("woff", "font/woff"),
      Map.entry("woff2", "font/woff2"),
      Map.entry("xml", "application/xml"),
      Map.entry("xsd", "application/xml"),
      Map.entry("xsl", "application/xslt+xml"),
      Map.entry("xslt", "application/xslt+xml"),
      Map.entry("zip", "application/zip"));

  private Medias() {
  }

  /** @return the media type of the file from its extension, or null when it is unknown */
  public static @Nullable String getMediaType(File file) {
    return getMediaType(FilenameUtils.getExtension(file.getName()));
  }

  /**
   * @param extension a file extension without the dot, e.g. "png" (any case)
   * @return the media type, e.g. "image/png", or null when it is unknown
   */
  public static @Nullable String getMediaType(String extension) {
    return TYPES.get(extension.toLowerCase(Locale.ROOT));
  }

  /**
   * @return true for text/*, XML, JSON and JavaScript media types (parameters such as charset
   *         are ignored), false for null or any other type
   */
  public static boolean isText(@Nullable String mediaType) {
    if (mediaType == null) return false;
    String type = mediaType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    return type.startsWith("text/") || type.endsWith("/xml") || type.endsWith("+xml")
        || type.endsWith("/json") || type.endsWith("+json") || type.endsWith("/javascript");
  }

}
