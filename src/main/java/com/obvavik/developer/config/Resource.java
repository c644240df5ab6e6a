/*
 * A file of the web application described as XML for the developer tools, e.g.
 * <file name="a.css" path="/WEB-INF/templates/project/acme/styles/a.css"
 *   mediatype="text/css" length="120" modified="2024-05-01T13:45:10+10:00" editable="true"/>
 */
package com.obvavik.developer.config;

import com.obvavik.base.util.Medias;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A file of the web application.
 */
public final class Resource implements XMLWritable {

  private final File file;

  private final boolean editable;

  /**
   * @param file     the file, in the web application folder
   * @param editable whether the developer may change it
   */
  public Resource(File file, boolean editable) {
    this.file = file;
    this.editable = editable;
  }

  /** Writes a file element, with its path from the web application folder. */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("file");
    xml.attribute("name", this.file.getName());
    xml.attribute("path", "/" + Files.path(new File(Settings.getContextPath()), this.file));
    String media = Medias.getMediaType(this.file);
    if (media != null) xml.attribute("mediatype", media);
    xml.attribute("length", Long.toString(this.file.length()));
    xml.attribute("modified", ISO8601.DATETIME.format(this.file.lastModified()));
    xml.attribute("editable", Boolean.toString(this.editable));
    xml.closeElement();
  }

}
