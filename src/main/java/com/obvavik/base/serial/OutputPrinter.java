/*
 * The calls that write one structured result, the same way in XML and in JSON.
 */
package com.obvavik.base.serial;

import org.jspecify.annotations.Nullable;

/**
 * Writes objects, collections and fields. In XML an object is an element and its fields are
 * attributes; in JSON an object is a member of its parent, or an item inside a collection.
 */
public abstract class OutputPrinter {

  /** How a collection is written. */
  public enum CollectionOption {
    /** The collection is a JSON array; in XML its items stand directly in the parent. */
    JSON_ONLY
  }

  /** How a field is written. */
  public enum FieldOption {
    /** The field is left out of XML. */
    JSON_ONLY,
    /** In XML, the field is a text element rather than an attribute. */
    XML_ELEMENT,
    /** In XML, the value is XML copied as it is. */
    XML_COPY
  }

  public abstract void startObject(String name);

  public abstract void endObject();

  public void startCollection(String name) {
    startCollection(name, null);
  }

  public abstract void startCollection(String name, @Nullable CollectionOption option);

  public abstract void endCollection();

  public void field(String name, String value) {
    field(name, value, null);
  }

  public void field(String name, long value) {
    field(name, value, null);
  }

  public void field(String name, boolean value) {
    field(name, value, null);
  }

  public abstract void field(String name, @Nullable String value, @Nullable FieldOption option);

  public abstract void field(String name, long value, @Nullable FieldOption option);

  public abstract void field(String name, boolean value, @Nullable FieldOption option);

  /** Writes the field only when the value is not null. */
  public void optionalField(String name, @Nullable String value) {
    if (value != null) field(name, value);
  }

  /** Nothing is buffered outside the printer, so there is nothing to push on. */
  public void flush() {
  }

}
