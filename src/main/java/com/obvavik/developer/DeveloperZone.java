/*
 * The folders of a project template in which developers put files.
 */
package com.obvavik.developer;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateZone;

/**
 * A folder of a project template: DROPBOX is "WEB-INF/templates/project/<template>/dropbox" in
 * the web application folder.
 */
public enum DeveloperZone {
  DROPBOX(TemplateZone.DROPBOX);

  private final TemplateZone zone;

  DeveloperZone(TemplateZone zone) {
    this.zone = zone;
  }

  /**
   * @param template a project template
   * @return the path of the folder in the web application, without leading or trailing slash
   */
  public String folder(Template template) {
    return "WEB-INF/templates/project/" + template.name() + "/" + this.zone.folder();
  }
}
