/*
 * Checks that the PSML files of a loading zone are well-formed XML before they are loaded.
 */
package com.obvavik.load;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The PSML validation step of a loading thread: it fails, listing the files, if any ".psml" file
 * is not well-formed; document type declarations are refused.
 */
public final class ValidatePSML implements LoadingThreadAction {

  @Override
  public String description() {
    return "Validating PSML files";
  }

  @Override
  public @Nullable String run(LoadingThread thread, List<IncomingFile> files) {
    List<String> errors = new ArrayList<>();
    for (IncomingFile file : files) {
      if (thread.isCancelled()) return null;
      if ("psml".equalsIgnoreCase(file.getExtension())) {
        try {
          check(file.getFile());
        } catch (IOException ex) {
          errors.add(file.getPath() + ": " + ex.getMessage());
        }
      }
    }
    return errors.isEmpty() ? null : "Invalid PSML: " + String.join("; ", errors);
  }

  /**
   * @throws IOException if the file cannot be read or is not well-formed XML
   */
  static void check(File file) throws IOException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.newSAXParser().parse(file, new DefaultHandler());
    } catch (SAXException ex) {
      throw new IOException(file.getName() + " is not well-formed XML: " + ex.getMessage(), ex);
    } catch (ParserConfigurationException ex) {
      throw new IOException(ex);
    }
  }
}
