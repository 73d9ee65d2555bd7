/*
 * Draws a chart as a plain View with no touch handling, and draws only the text labels added to
 * the renderer, never automatic numeric labels, and no legend; achartengine's own view hands
 * drawing to its chart object and offers zoom, pan and a legend.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.List;

/**
 * Stand-in for achartengine's chart view. It draws each series of the dataset, in order, as bars
 * or as a line with its point markers, in its renderer's colour, within the renderer's axis ranges
 * inside its margins (what lies outside is cut off), with the renderer's text labels and grid. Its content
 * description lists the series and their values.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String[] types;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
        // Unlike achartengine's view, this one sets a content description built from each series
        // title and its y values, for example "Sales: 3 2.5; Costs: 1", with whole values printed
        // without a decimal point.
        StringBuilder description = new StringBuilder();
        for (int s = 0; s < dataset.series.size(); s++) {
            description.append(s == 0 ? "" : "; ").append(dataset.series.get(s).title).append(':');
            for (double[] point : dataset.series.get(s).points) {
                description.append(' ').append(format(point[1]));
            }
        }
        setContentDescription(description.toString());
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private float left() {
        return renderer.margins[1];
    }

    private float right() {
        return getWidth() - renderer.margins[3];
    }

    private float top() {
        return renderer.margins[0];
    }

    private float bottom() {
        return getHeight() - renderer.margins[2] - renderer.labelsTextSize;
    }

    private float x(double value) {
        return (float) (left() + (value - renderer.xMin) / (renderer.xMax - renderer.xMin) * (right() - left()));
    }

    private float y(double value) {
        return (float) (bottom() - (value - renderer.yMin) / (renderer.yMax - renderer.yMin) * (bottom() - top()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.marginsColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.labelsTextSize);
        paint.setStrokeWidth(1);
        for (java.util.Map.Entry<Double, String> label : renderer.yLabels.entrySet()) {
            float y = y(label.getKey());
            if (renderer.showCustomTextGrid || renderer.showGrid) {
                paint.setColor(renderer.gridColor);
                canvas.drawLine(left(), y, right(), y, paint);
            }
            paint.setColor(renderer.yLabelsColor);
            paint.setTextAlign(renderer.yLabelsAlign);
            canvas.drawText(label.getValue(), left() - 4, y, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (java.util.Map.Entry<Double, String> label : renderer.xLabels.entrySet()) {
            float x = x(label.getKey());
            if (renderer.showCustomTextGrid || renderer.showGrid) {
                paint.setColor(renderer.gridColor);
                canvas.drawLine(x, top(), x, bottom(), paint);
            }
            paint.setColor(renderer.xLabelsColor);
            canvas.drawText(label.getValue(), x, getHeight() - renderer.margins[2], paint);
        }
        canvas.save();
        canvas.clipRect(left(), top(), right(), bottom());
        for (int s = 0; s < dataset.series.size(); s++) {
            List<double[]> points = dataset.series.get(s).points;
            paint.setColor(renderer.renderers.get(s).color);
            if ("Bar".equals(types[s])) {
                float half = (float) ((x(1) - x(0)) * (1 - renderer.barSpacing) / 2);
                for (double[] point : points) {
                    canvas.drawRect(x(point[0]) - half, y(point[1]), x(point[0]) + half, y(renderer.yMin), paint);
                }
            } else {
                drawLine(canvas, points, renderer.renderers.get(s));
            }
        }
        canvas.restore();
    }

    private void drawLine(Canvas canvas, List<double[]> points, org.achartengine.renderer.XYSeriesRenderer series) {
        paint.setStrokeWidth(series.lineWidth);
        for (int i = 1; i < points.size(); i++) {
            canvas.drawLine(x(points.get(i - 1)[0]), y(points.get(i - 1)[1]), x(points.get(i)[0]), y(points.get(i)[1]), paint);
        }
        if (series.pointStyle == null) {
            return;
        }
        paint.setStyle(series.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
        float size = renderer.pointSize;
        for (double[] point : points) {
            float x = x(point[0]);
            float y = y(point[1]);
            if (series.pointStyle == org.achartengine.chart.PointStyle.CIRCLE) {
                canvas.drawCircle(x, y, size, paint);
            } else {
                Path diamond = new Path();
                diamond.moveTo(x, y - size);
                diamond.lineTo(x + size, y);
                diamond.lineTo(x, y + size);
                diamond.lineTo(x - size, y);
                diamond.close();
                canvas.drawPath(diamond, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
