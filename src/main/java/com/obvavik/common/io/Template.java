/*
 * A template: a named folder of files (styles, scripts, configuration...) in the web
 * application, either a default template or the template of a project.
 */
package com.obvavik.common.io;

/**
 * A template, identified by its name and whether it is a default template, which cannot be
 * edited, or a project template (see TemplateFiles for where its files are).
 *
 * @param name      the name of the template, for a project template the project name
 * @param isDefault true for a default template
 */
public record Template(String name, boolean isDefault) {

  /**
   * A project template.
   *
   * @param name the name of the template
   */
  public Template(String name) {
    this(name, false);
  }

}
