/*
 * Where the files of a template are: the web application folder holds each template in
 * WEB-INF/templates/project/<name> or, for a default template, WEB-INF/templates/default/<name>,
 * and each zone of a template is a top folder of that directory.
 */
package com.obvavik.common.io;

import com.obvavik.common.properties.Settings;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * Finds the folders of a template in the web application.
 */
public final class TemplateFiles {

  /** The folder of the web application holding all the templates. */
  static final String ROOT = "WEB-INF/templates";

  private final Template template;

  private final File webapp;

  /**
   * @param template the template
   * @param webapp   the web application folder
   */
  public TemplateFiles(Template template, File webapp) {
    this.template = template;
    this.webapp = webapp;
  }

  /**
   * Uses the web application folder of the settings.
   *
   * @param template the template
   */
  public TemplateFiles(Template template) {
    this(template, new File(Settings.getContextPath()));
  }

  /** @return the web application folder */
  public File getWebApp() {
    return this.webapp;
  }

  /** @return the directory of the template */
  File getDirectory() {
    return getTemplateDirectory(this.template, this.webapp);
  }

  /** @return the folder of the zone in the template directory, which may not exist */
  public File get(TemplateZone zone) {
    return new File(getDirectory(), zone.folder());
  }

  /**
   * @return the path of the template directory in the web application, without leading or
   *         trailing slash, e.g. "WEB-INF/templates/project/acme"
   */
  static String path(Template template) {
    return ROOT + (template.isDefault() ? "/default/" : "/project/") + template.name();
  }

  /**
   * @param template the template
   * @param webapp   the web application folder
   * @return the directory of the template, which may not exist
   */
  public static File getTemplateDirectory(Template template, File webapp) {
    return new File(webapp, path(template));
  }

  /**
   * @param template the template
   * @param location a location in the web application, e.g.
   *                 "/WEB-INF/templates/project/acme/styles/a.css"
   * @return the zone of the template the location is in (STYLES in the example), or null when the
   *         location is not in a zone of this template
   */
  public static @Nullable TemplateZone getZone(Template template, String location) {
    String prefix = path(template) + "/";
    String path = location.replace('\\', '/').replaceFirst("^/+", "");
    if (!path.startsWith(prefix)) return null;
    String folder = path.substring(prefix.length()).split("/", 2)[0];
    for (TemplateZone zone : TemplateZone.values()) {
      if (zone.folder().equals(folder)) return zone;
    }
    return null;
  }

}
