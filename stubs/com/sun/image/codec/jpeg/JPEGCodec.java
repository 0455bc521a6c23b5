/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JPEG codec that older JDKs carried and
 * later ones dropped. Only what GetStatisticsImage calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/** Factory for JPEG encoders. */
public class JPEGCodec {

  /** Creates an encoder that writes to dest. */
  public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
    return new JPEGImageEncoder(dest);
  }
}
