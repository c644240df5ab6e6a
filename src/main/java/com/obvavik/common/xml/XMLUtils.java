/*
 * Helpers for XML held as text.
 */
package com.obvavik.common.xml;

import java.util.regex.Pattern;

/**
 * Text-level XML helpers.
 */
public final class XMLUtils {

  /** A byte order mark, then the XML declaration and the white space after it. */
  private static final Pattern DECLARATION = Pattern.compile("^\uFEFF?\\s*<\\?xml\\s[^>]*\\?>\\s*");

  private XMLUtils() {
  }

  /**
   * Removes the XML declaration (and any byte order mark before it) at the start of a document,
   * so that it can be written inside another element.
   *
   * @return the document without its declaration; unchanged when it has none
   */
  public static String removeXMLDeclaration(String xml) {
    return DECLARATION.matcher(xml).replaceFirst("");
  }

}
