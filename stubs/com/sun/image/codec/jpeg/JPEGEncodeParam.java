/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, from the JPEG codec that older JDKs
 * carried and later ones dropped. Only what GetStatisticsImage calls.
 */
package com.sun.image.codec.jpeg;

/** Encoding settings of a {@link JPEGImageEncoder}: the quality. */
public class JPEGEncodeParam {
  /** Read by JPEGImageEncoder. */
  float quality = 0.75f;

  /** Sets the quality, 0.0 to 1.0. forceBaseline is ignored (javax.imageio writes baseline). */
  public void setQuality(float quality, boolean forceBaseline) {
    this.quality = quality;
  }
}
