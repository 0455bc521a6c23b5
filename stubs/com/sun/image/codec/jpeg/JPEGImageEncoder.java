/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, from the JPEG codec that older JDKs
 * carried and later ones dropped. Only what GetStatisticsImage calls; the encoding is done by
 * javax.imageio's "jpeg" ImageWriter.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Writes images as JPEG to an output stream. Made by {@link JPEGCodec}. */
public class JPEGImageEncoder {
  private OutputStream out;
  private JPEGEncodeParam param = new JPEGEncodeParam();

  JPEGImageEncoder(OutputStream out) {
    this.out = out;
  }

  public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
    return new JPEGEncodeParam();
  }

  public void setJPEGEncodeParam(JPEGEncodeParam param) {
    this.param = param;
  }

  /** Encodes bi to the stream. The stream is flushed, not closed. */
  public void encode(BufferedImage bi) throws IOException {
    ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam iwp = writer.getDefaultWriteParam();
    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    iwp.setCompressionQuality(param.quality);
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(bi, null, null), iwp);
    } finally {
      // closing an ImageOutputStream made over a stream leaves that stream open
      ios.close();
      writer.dispose();
    }
    out.flush();
  }
}
