/*
 * The response of a generator: its status or error and the output it writes.
 */
package com.obvavik.base.generator;

import java.io.StringWriter;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

/**
 * Collects what a generator answers; the servlet sends it once the generator is done.
 */
public final class GeneratorResponse {

  private final OutputType type;

  private final StringWriter body = new StringWriter();

  private @Nullable XMLStringWriter xml;

  private GeneratorStatus status = GeneratorStatus.OK;

  private @Nullable ErrorID error;

  private @Nullable String message;

  public GeneratorResponse(OutputType type) {
    this.type = type;
  }

  public void setStatus(GeneratorStatus status) {
    this.status = status;
  }

  public GeneratorStatus getStatus() {
    return this.status;
  }

  public void setError(GeneratorStatus status, ErrorID error) {
    setError(status, error, null);
  }

  public void setError(GeneratorStatus status, ErrorID error, @Nullable String message) {
    this.status = status;
    this.error = error;
    this.message = message;
  }

  public @Nullable ErrorID getError() {
    return this.error;
  }

  public @Nullable String getMessage() {
    return this.message;
  }

  public OutputType getType() {
    return this.type;
  }

  /** @return a printer in the requested format; what it flushes is the body */
  public UniversalPrinter getUniversalWriter() {
    return UniversalPrinter.newWriter(this.type, this.body);
  }

  /** @return a writer for XML output */
  public XMLWriter getXMLWriter() {
    if (this.xml == null) this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    return this.xml;
  }

  /** @return the body written so far */
  public String getBody() {
    return this.xml != null ? this.xml.toString() : this.body.toString();
  }

}
