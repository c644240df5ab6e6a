/*
 * The formats that generators and servlets write.
 */
package com.obvavik.base.serial;

/**
 * An output format, with its MIME type.
 */
public enum OutputType {

  XML("application/xml"),

  JSON("application/json"),

  TEXT("text/plain"),

  PNG("image/png"),

  IMAGE("image/*");

  private final String mediaType;

  OutputType(String mediaType) {
    this.mediaType = mediaType;
  }

  /** @return the MIME type of this format */
  public String mediaType() {
    return this.mediaType;
  }

}
