/*
 * Recognises the charset of text from the byte order mark at its start.
 */
package com.obvavik.common.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Charset detection helpers.
 */
public final class CharsetDetector {

  private CharsetDetector() {
  }

  /**
   * The byte order marks of at most three bytes, with the charset each one announces.
   */
  public enum ByteOrderMark {
    UTF_8(StandardCharsets.UTF_8, 0xEF, 0xBB, 0xBF),
    UTF_16BE(StandardCharsets.UTF_16BE, 0xFE, 0xFF),
    UTF_16LE(StandardCharsets.UTF_16LE, 0xFF, 0xFE);

    private final Charset charset;

    private final byte[] mark;

    ByteOrderMark(Charset charset, int... mark) {
      this.charset = charset;
      this.mark = new byte[mark.length];
      for (int i = 0; i < mark.length; i++) this.mark[i] = (byte) mark[i];
    }

    /** @return the charset of the text following the mark */
    public Charset charset() {
      return this.charset;
    }

    /** @return a copy of the bytes of the mark */
    public byte[] mark() {
      return this.mark.clone();
    }

    /** @return true when the bytes start with this mark, e.g. EF BB BF 3C for UTF-8 */
    public boolean matches(byte[] start) {
      return start.length >= this.mark.length
          && Arrays.equals(start, 0, this.mark.length, this.mark, 0, this.mark.length);
    }
  }

}
