/*
 * The folders of a template in which its files may be created and edited.
 */
package com.obvavik.common.io;

import java.util.Locale;

/**
 * A zone of a template: a top folder of the template directory named after the constant in
 * lower case, e.g. STYLES is the "styles" folder.
 */
public enum TemplateZone {
  CONFIG, DROPBOX, IMAGES, SCRIPTS, STYLES, TRANSFORMS;

  /** @return the name of the zone folder in the template directory */
  public String folder() {
    return name().toLowerCase(Locale.ROOT);
  }

}
