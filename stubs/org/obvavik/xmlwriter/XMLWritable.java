/*
 * Stand-in replacement written for this project: a small XML writing library offering only what
 * the project calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML.
   *
   * @param xml the writer to use
   * @throws IOException if the writer fails
   */
  void toXML(XMLWriter xml) throws IOException;

}
