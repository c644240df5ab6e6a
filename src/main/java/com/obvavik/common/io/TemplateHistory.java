/*
 * Keeps a copy of each version of the files of a template: a file of the template directory
 * at <path> is copied to <appData>/template-history/<template path>/<path>/<time of backup>,
 * where the template path is that of its directory in the web application.
 */
package com.obvavik.common.io;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Backs up the files of a template.
 */
public final class TemplateHistory {

  /** Names each backup after the time it was made, so backups sort by time. */
  private static final DateTimeFormatter VERSION = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

  private final TemplateFiles files;

  /**
   * @param files the files of the template
   */
  public TemplateHistory(TemplateFiles files) {
    this.files = files;
  }

  /**
   * @param template the template
   * @param webapp   the web application folder
   */
  public TemplateHistory(Template template, File webapp) {
    this(new TemplateFiles(template, webapp));
  }

  /**
   * Backs up a file of the template.
   *
   * @param path the path of the file in the web application, e.g.
   *             "/WEB-INF/templates/project/acme/styles/a.css"
   * @throws IOException if the file is not in the template or cannot be copied
   */
  public void backup(String path) throws IOException {
    backup(Files.descendantFile(this.files.getWebApp(), path));
  }

  /**
   * Backs up a file of a zone of the template.
   *
   * @param zone the zone
   * @param path the path of the file in the zone folder, e.g. "/a.css"
   * @throws IOException if the file cannot be copied
   */
  public void backup(TemplateZone zone, String path) throws IOException {
    backup(Files.descendantFile(this.files.get(zone), path));
  }

  private void backup(File file) throws IOException {
    File directory = this.files.getDirectory();
    Path folder = Path.of(GlobalSettings.getString("appData", "data"), "template-history",
        Files.path(this.files.getWebApp(), directory), Files.path(directory, file));
    java.nio.file.Files.createDirectories(folder);
    java.nio.file.Files.copy(file.toPath(), folder.resolve(LocalDateTime.now().format(VERSION)),
        StandardCopyOption.REPLACE_EXISTING);
  }

}
