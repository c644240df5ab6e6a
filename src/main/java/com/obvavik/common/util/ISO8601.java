/*
 * ISO 8601 formats for dates held as milliseconds.
 */
package com.obvavik.common.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * The ISO 8601 formats, in the time zone of the server.
 */
public enum ISO8601 {

  /** Date and time to the second with the zone offset, e.g. 2024-05-01T13:45:10+10:00. */
  DATETIME("yyyy-MM-dd'T'HH:mm:ssXXX");

  private final DateTimeFormatter formatter;

  ISO8601(String pattern) {
    this.formatter = DateTimeFormatter.ofPattern(pattern);
  }

  /**
   * @param millis the time in milliseconds since the epoch
   * @return the time in this format
   */
  public String format(long millis) {
    return this.formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
  }

}
