/*
 * Checks that XML text is well formed.
 */
package com.obvavik.base.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers of the framework.
 */
public final class XMLHelpers {

  private XMLHelpers() {
  }

  /**
   * Parses the text without validation and without loading any external entity or DTD.
   *
   * @param xml the XML text
   * @return the well-formedness errors as "line L, column C: message", empty when well formed
   * @throws SAXException if no parser can be set up
   * @throws IOException if the text cannot be read
   */
  public static List<String> validateWellFormednessReturnErrors(String xml) throws SAXException, IOException {
    List<String> errors = new ArrayList<>();
    XMLReader reader;
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      reader = factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
    reader.setContentHandler(new DefaultHandler());
    reader.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(SAXParseException ex) {
        // Warnings do not make a document ill-formed
      }

      @Override
      public void error(SAXParseException ex) {
        errors.add(message(ex));
      }

      @Override
      public void fatalError(SAXParseException ex) {
        errors.add(message(ex));
      }
    });
    try {
      reader.parse(new InputSource(new StringReader(xml)));
    } catch (SAXParseException ex) {
      // Already recorded by fatalError, which the parser calls before it stops
      if (errors.isEmpty()) errors.add(message(ex));
    }
    return errors;
  }

  private static String message(SAXParseException ex) {
    return "line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex.getMessage();
  }

}
