package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for achartengine's chart renderer: the axis ranges, margins, labels, grid and the
 * renderers of the series. Zoom, pan and legend are not offered, so their switches are kept as
 * set and not used. Its fields are read by GraphicalView.
 */
public class XYMultipleSeriesRenderer {

    public final List<XYSeriesRenderer> renderers = new ArrayList<>();
    public final TreeMap<Double, String> xLabels = new TreeMap<>();
    public final TreeMap<Double, String> yLabels = new TreeMap<>();
    public double xMin;
    public double xMax;
    public double yMin;
    public double yMax;
    public int[] margins = {20, 30, 10, 20};
    public int marginsColor;
    public int gridColor;
    public boolean showGrid;
    public boolean showCustomTextGrid;
    public double barSpacing;
    public float labelsTextSize = 10;
    public int xLabelsColor;
    public int yLabelsColor;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public float pointSize = 3;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowCustomTextGrid(boolean showCustomTextGrid) {
        this.showCustomTextGrid = showCustomTextGrid;
    }

    /** Top, left, bottom and right margins in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    /** The gap between bars, as a share of the bar width. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    /** The number of automatic x labels; the stand-in draws only the text labels added. */
    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void addXTextLabel(double x, String text) {
        xLabels.put(x, text);
    }

    public void addYTextLabel(double y, String text) {
        yLabels.put(y, text);
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }
}
