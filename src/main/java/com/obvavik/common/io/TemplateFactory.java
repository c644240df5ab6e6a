/*
 * Finds the template that a location of the web application belongs to.
 */
package com.obvavik.common.io;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Creates templates from locations.
 */
public final class TemplateFactory {

  /** A location inside a template directory: the kind of template, then its name. */
  private static final Pattern LOCATION = Pattern.compile(
      "^/*" + Pattern.quote(TemplateFiles.ROOT) + "/(default|project)/([^/\\\\.][^/\\\\]*)/.*", Pattern.DOTALL);

  private TemplateFactory() {
  }

  /**
   * @param location a location in the web application, e.g. "/WEB-INF/templates/project/acme/a.css"
   * @return the template the location is inside (its own directory alone does not count unless
   *         it ends with "/"), or null for null or any other location
   */
  public static @Nullable Template forLocation(@Nullable String location) {
    if (location == null) return null;
    Matcher m = LOCATION.matcher(location.replace('\\', '/'));
    return m.matches() ? new Template(m.group(2), "default".equals(m.group(1))) : null;
  }

}
