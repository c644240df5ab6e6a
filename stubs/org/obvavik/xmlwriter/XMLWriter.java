/*
 * Stand-in replacement written for this project: a small XML writing library offering only what
 * the project calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes XML element by element; attributes follow the element they belong to, before any
 * content. Text given to the writer is escaped.
 */
public interface XMLWriter {

  /** Opens an element. */
  void openElement(String name) throws IOException;

  /**
   * Opens an element.
   *
   * @param hasChildren true when the element will hold elements, each then put on its own
   *                    indented line
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /** Writes an element with no content. */
  void emptyElement(String name) throws IOException;

  /**
   * Adds an attribute to the element just opened.
   *
   * @throws IllegalStateException if content was already written in the element
   */
  void attribute(String name, String value) throws IOException;

  /** Writes XML as it is, without escaping; the caller ensures it is well formed. */
  void writeXML(String xml) throws IOException;

  /** Closes the last element opened. */
  void closeElement() throws IOException;

  /** Completes any pending start tag, so that all that was written can be read. */
  void flush() throws IOException;

}
