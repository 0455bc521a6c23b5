package com.jalterix.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Vector;

/** Draws a line graph of a dated series into an image: a caption, the two axes with their
  * captions, optional grid lines along the y axis, the dates along the x axis and the values as a
  * line. Set the series and captions, call {@link #calculateKeyRanges()}, then {@link #Draw()}.
  */
public class GraphicalStat {
  /** Room around the plot area, in pixels. */
  private static final int MARGIN_LEFT = 60;
  private static final int MARGIN_RIGHT = 40;
  private static final int MARGIN_TOP = 60;
  private static final int MARGIN_BOTTOM = 60;

  private int width;
  private int height;
  private String graphicCaption = "";
  private String xCaption = "";
  private String yCaption = "";
  private Vector xSerie = new Vector();  // of Strings (dates, already formatted)
  private Vector ySerie = new Vector();  // of Integers
  private boolean yGrids = false;
  private int yMax = 100;
  private int yScale = 10;  // number of divisions of the y axis
  private boolean yScaleAuto = true;
  private int xKeyStep = 1;  // label every xKeyStep-th date

  public GraphicalStat(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void setGraphicCaption(String caption) { graphicCaption = caption; }

  public void setXCaption(String caption) { xCaption = caption; }

  public void setYCaption(String caption) { yCaption = caption; }

  /** Sets the x values: Strings, the dates of the y values. */
  public void setXSerieDate(Vector dates) { xSerie = dates; }

  /** Sets the y values: Integers. */
  public void setYSerie(Vector values) { ySerie = values; }

  /** Whether a grid line is drawn at each division of the y axis. */
  public void setYGrids(boolean grids) { yGrids = grids; }

  /** The value at the top of the y axis. */
  public void setYMax(int max) { yMax = max; }

  /** The number of divisions of the y axis. */
  public void setYScale(int scale) { yScale = scale; }

  /** Whether {@link #calculateKeyRanges()} works out yMax and yScale from the values. */
  public void setYScaleAuto(boolean auto) { yScaleAuto = auto; }

  /** Works out which dates get a label along the x axis, so that the labels do not overlap,
   *  and, when the y scale is automatic, yMax and yScale from the largest value: yMax rounded up
   *  to a step of 1, 2 or 5 times a power of ten, with at most ten divisions.
   */
  public void calculateKeyRanges() {
    int longest = 1;
    for (int i = 0; i < xSerie.size(); i++) {
      longest = Math.max(longest, String.valueOf(xSerie.elementAt(i)).length());
    }
    // about 7 pixels a character plus a gap between labels
    int labelWidth = longest * 7 + 10;
    int plotWidth = width - MARGIN_LEFT - MARGIN_RIGHT;
    int perLabel = (xSerie.size() <= 1) ? plotWidth : plotWidth / (xSerie.size() - 1);
    xKeyStep = 1;
    if (perLabel < labelWidth) xKeyStep = (labelWidth + Math.max(perLabel, 1) - 1) / Math.max(perLabel, 1);

    if (yScaleAuto) {
      int max = 0;
      for (int i = 0; i < ySerie.size(); i++) {
        max = Math.max(max, ((Integer)ySerie.elementAt(i)).intValue());
      }
      if (max <= 0) {
        yScale = 1;
        yMax = 1;
        return;
      }
      int step = 1;
      while (true) {
        if (max <= step * 10) break;
        if (max <= step * 20) { step = step * 2; break; }
        if (max <= step * 50) { step = step * 5; break; }
        step = step * 10;
      }
      yScale = (max + step - 1) / step;
      yMax = yScale * step;
    }
  }

  /** Draws the graph.
   *  @return An image of the given width and height (TYPE_INT_RGB).
   */
  public BufferedImage Draw() {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);

    int x0 = MARGIN_LEFT;
    int y0 = height - MARGIN_BOTTOM;
    int plotWidth = width - MARGIN_LEFT - MARGIN_RIGHT;
    int plotHeight = height - MARGIN_TOP - MARGIN_BOTTOM;
    int divisions = Math.max(yScale, 1);
    int max = (yMax == 0) ? 1 : yMax;

    // caption
    g.setColor(Color.black);
    g.setFont(new Font("SansSerif", Font.BOLD, 16));
    FontMetrics fm = g.getFontMetrics();
    g.drawString(graphicCaption, (width - fm.stringWidth(graphicCaption)) / 2, 25);

    // y axis divisions, their values and the grid
    g.setFont(new Font("SansSerif", Font.PLAIN, 11));
    fm = g.getFontMetrics();
    for (int i = 0; i <= divisions; i++) {
      int y = y0 - plotHeight * i / divisions;
      String label = "" + (yMax * i / divisions);
      if (yGrids && i > 0) {
        g.setColor(Color.lightGray);
        g.drawLine(x0 + 1, y, x0 + plotWidth, y);
      }
      g.setColor(Color.black);
      g.drawLine(x0 - 4, y, x0, y);
      g.drawString(label, x0 - 6 - fm.stringWidth(label), y + fm.getAscent() / 2);
    }

    // axes and their captions
    g.setColor(Color.black);
    g.drawLine(x0, y0, x0 + plotWidth, y0);
    g.drawLine(x0, y0, x0, MARGIN_TOP - 10);
    g.drawString(yCaption, 5, MARGIN_TOP - 20);
    g.drawString(xCaption, x0 + plotWidth - fm.stringWidth(xCaption), height - 10);

    // dates along the x axis, and the points of the line
    int n = ySerie.size();
    int[] xs = new int[n];
    int[] ys = new int[n];
    for (int i = 0; i < n; i++) {
      xs[i] = (n == 1) ? x0 + plotWidth / 2 : x0 + plotWidth * i / (n - 1);
      ys[i] = y0 - plotHeight * ((Integer)ySerie.elementAt(i)).intValue() / max;
      if (i < xSerie.size() && i % Math.max(xKeyStep, 1) == 0) {
        String label = String.valueOf(xSerie.elementAt(i));
        g.setColor(Color.black);
        g.drawLine(xs[i], y0, xs[i], y0 + 4);
        g.drawString(label, xs[i] - fm.stringWidth(label) / 2, y0 + 6 + fm.getAscent());
      }
    }

    // the values
    g.setColor(Color.blue);
    g.setStroke(new BasicStroke(2.0f));
    if (n == 1) g.fillOval(xs[0] - 3, ys[0] - 3, 6, 6);
    else g.drawPolyline(xs, ys, n);

    g.dispose();
    return image;
  }
}
