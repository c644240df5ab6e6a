/*
 * An input stream that refuses to read past a number of bytes.
 */
package com.obvavik.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an input stream up to a limit: reading a byte beyond it throws a
 * {@link LimitExceededException}, so that an oversized body is detected while streaming.
 */
public final class SizeLimitedInputStream extends FilterInputStream {

  private final long limit;

  private long count;

  /**
   * @param in the stream to read
   * @param limit the most bytes that may be read
   */
  public SizeLimitedInputStream(InputStream in, long limit) {
    super(in);
    this.limit = limit;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b >= 0) counted(1);
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // One byte more than the limit allows is requested, to tell a body of exactly the limit
    // from a longer one
    int n = super.read(b, off, (int) Math.min(len, this.limit - this.count + 1));
    if (n > 0) counted(n);
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = super.skip(Math.min(n, this.limit - this.count + 1));
    counted(skipped);
    return skipped;
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public synchronized void mark(int readlimit) {
    // Not supported: a reset would upset the count
  }

  @Override
  public synchronized void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  private void counted(long n) throws LimitExceededException {
    this.count += n;
    if (this.count > this.limit) throw new LimitExceededException(this.limit);
  }

  /**
   * Thrown when the stream holds more bytes than the limit.
   */
  public static final class LimitExceededException extends IOException {

    private static final long serialVersionUID = 1L;

    public LimitExceededException(long limit) {
      super("Content exceeds the limit of " + limit + " bytes");
    }
  }

}
