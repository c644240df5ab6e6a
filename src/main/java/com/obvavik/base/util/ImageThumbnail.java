/*
 * Scales an image down to fit a box, keeping its proportions and its format.
 */
package com.obvavik.base.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Makes thumbnails: an image larger than the width or height is scaled down to fit both, smaller
 * images keep their size; the thumbnail is written in the format of the image (e.g. PNG or JPEG).
 */
public final class ImageThumbnail {

  private int width = 100;

  private int height = 100;

  /** @param width the largest width of the thumbnail in pixels */
  public void setWidth(int width) {
    this.width = width;
  }

  /** @param height the largest height of the thumbnail in pixels */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * Reads an image and writes its thumbnail.
   *
   * @param in  the image
   * @param out receives the thumbnail
   * @throws IOException if the image cannot be read (or its format is not supported) or written
   */
  public void createThumbnail(InputStream in, ByteArrayOutputStream out) throws IOException {
    BufferedImage image;
    String format;
    try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
      Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
      if (readers == null || !readers.hasNext()) throw new IOException("Unsupported image format");
      ImageReader reader = readers.next();
      try {
        reader.setInput(iis, true, true);
        format = reader.getFormatName();
        image = reader.read(0);
      } finally {
        reader.dispose();
      }
    }
    double scale = Math.min(1, Math.min((double) this.width / image.getWidth(), (double) this.height / image.getHeight()));
    int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
    int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
    // JPEG has no alpha channel
    boolean alpha = image.getColorModel().hasAlpha() && !"jpeg".equalsIgnoreCase(format);
    BufferedImage thumbnail = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = thumbnail.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.drawImage(image, 0, 0, w, h, null);
    } finally {
      g.dispose();
    }
    if (!ImageIO.write(thumbnail, format, out)) throw new IOException("Cannot write " + format + " image");
  }

}
