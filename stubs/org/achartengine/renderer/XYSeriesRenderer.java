package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for achartengine's series renderer: colour, line width and point marker of a series,
 * read by GraphicalView.
 */
public class XYSeriesRenderer {

    public int color;
    public float lineWidth = 1;
    public PointStyle pointStyle;
    public boolean fillPoints;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }
}
