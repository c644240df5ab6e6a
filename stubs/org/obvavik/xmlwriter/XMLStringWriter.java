/*
 * Stand-in replacement written for this project: a small XML writing library offering only what
 * the project calls.
 */
package org.obvavik.xmlwriter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An XML writer that builds the XML in memory; {@link #toString()} returns it.
 */
public final class XMLStringWriter implements XMLWriter {

  private final StringBuilder xml = new StringBuilder();

  private final XML.NamespaceAware namespaces;

  /** The open elements, innermost first. */
  private final Deque<String> elements = new ArrayDeque<>();

  /** For each open element, whether its children go on indented lines. */
  private final Deque<Boolean> indents = new ArrayDeque<>();

  /** Whether the last start tag still waits for its closing '&gt;' (attributes may follow). */
  private boolean startTagOpen;

  public XMLStringWriter(XML.NamespaceAware namespaces) {
    this.namespaces = namespaces;
  }

  @Override
  public void openElement(String name) {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    checkName(name);
    finishStartTag();
    if (Boolean.TRUE.equals(this.indents.peek())) newLine(this.elements.size());
    this.xml.append('<').append(name);
    this.elements.push(name);
    this.indents.push(hasChildren);
    this.startTagOpen = true;
  }

  @Override
  public void emptyElement(String name) {
    openElement(name, false);
    closeElement();
  }

  @Override
  public void attribute(String name, String value) {
    if (!this.startTagOpen) throw new IllegalStateException("No start tag open for attribute " + name);
    checkName(name);
    this.xml.append(' ').append(name).append("=\"");
    XML.escape(value, true, this.xml);
    this.xml.append('"');
  }

  @Override
  public void writeXML(String xml) {
    finishStartTag();
    this.xml.append(xml);
  }

  @Override
  public void closeElement() {
    if (this.elements.isEmpty()) throw new IllegalStateException("No element to close");
    String name = this.elements.pop();
    boolean indent = this.indents.pop();
    if (this.startTagOpen) {
      this.xml.append("/>");
      this.startTagOpen = false;
    } else {
      if (indent) newLine(this.elements.size());
      this.xml.append("</").append(name).append('>');
    }
  }

  @Override
  public void flush() {
    finishStartTag();
  }

  /** @return the XML written so far */
  @Override
  public String toString() {
    return this.xml.toString();
  }

  private void finishStartTag() {
    if (this.startTagOpen) {
      this.xml.append('>');
      this.startTagOpen = false;
    }
  }

  private void newLine(int depth) {
    this.xml.append('\n').append("  ".repeat(depth));
  }

  private void checkName(String name) {
    if (!XML.isValidName(name, this.namespaces)) throw new IllegalArgumentException("Invalid XML name: " + name);
  }

}
