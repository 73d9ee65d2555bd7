/*
 * Builds combined achartengine views: a pressure bar chart with a red reference line at 250, an
 * efficiency line and miss markers, and a test chart with a black line at 700. Each series is
 * added to the dataset in the same order as its renderer and its entry in the types array, because
 * the chart pairs them by position. Both charts share the axis, label and grid style from
 * barChartRenderer, and the test chart then raises its y maximum. Item i of each input list is
 * drawn at x = i + 1.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;

import com.calbetra.snor.R;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartBuilder {

    /**
     * y holds one pressure per bar and efficiency values are scaled by 5 onto the same 0..500
     * axis; barsNumber sets the x range and labels and can differ from the list sizes.
     */
    public static GraphicalView buildPressureChart(Context context, List<Integer> y, int color, List<Integer> efficiency,
                                                   int barsNumber, boolean notDecelerated) {

        XYSeries missed = new XYSeries("miss");
        XYSeries avPressSeries = newSeries(y, missed, notDecelerated);

        XYSeriesRenderer avPressureRenderer = new XYSeriesRenderer();
        avPressureRenderer.setColor(color);

        // Misses get their own series on the baseline, drawn through this renderer as filled black
        // diamonds.
        XYSeriesRenderer indicesRenderer = new XYSeriesRenderer();
        indicesRenderer.setPointStyle(PointStyle.DIAMOND);
        indicesRenderer.setFillPoints(true);
        indicesRenderer.setColor(Color.BLACK);

        XYSeries borderLineSeries = borderSeries(250, barsNumber);

        XYSeriesRenderer borderLineRenderer = new XYSeriesRenderer();
        int borderLineColor = Color.RED;
        borderLineRenderer.setColor(borderLineColor);
        borderLineRenderer.setLineWidth(2);

        XYSeries scndSeries = getEfficiencySeries(efficiency);

        XYSeriesRenderer scndRenderer = scndSeriesRenderer(Color.RED);

        // initialize a multiple series dataset
        XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

        mDataset.addSeries(avPressSeries);
        mDataset.addSeries(borderLineSeries);
        mDataset.addSeries(scndSeries);
        mDataset.addSeries(missed);

        XYMultipleSeriesRenderer mRenderer = barChartRenderer(context, barsNumber);

        mRenderer.addSeriesRenderer(avPressureRenderer);
        mRenderer.addSeriesRenderer(borderLineRenderer);
        mRenderer.addSeriesRenderer(scndRenderer);
        mRenderer.addSeriesRenderer(indicesRenderer);

        // Four types match the four series: pressures as bars, the reference line, the efficiency
        // line, and the miss series as a line with diamond points.
        String[] types = new String[] {"Bar", "Line", "Line", "Line"};

        return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, types);
    }

    // fills the pressure series and collects misses (-2) into the given series
    private static XYSeries newSeries(List<Integer> y, XYSeries missed, boolean notDecelerated) {
        XYSeries series = new XYSeries("avPressure");

        for (int i = 0; i < y.size(); i++) {
            // Negative codes become empty bars of height 0, so [120, -1, -2] gives bars 120, 0, 0;
            // only the -2 also gets a miss marker, and only when notDecelerated is true.
            if (y.get(i) < 0) series.add(i + 1, 0);
            else series.add(i + 1, y.get(i));

            if (y.get(i) == -2 && notDecelerated)
                missed.add(i + 1, 0);
        }
        return series;
    }

    /**
     * Spans the constant-height line from x = 0.5 to barsNumber + 0.5, the whole x axis, with a
     * point at each bar; since y never changes, the line looks the same whatever order the points
     * are kept in, and with barsNumber 0 it stays empty.
     */
    private static XYSeries borderSeries(int y, int barsNumber) {
        XYSeries series = new XYSeries("middleLine");
        for (int k = 0; k < barsNumber; k++) {
            if (k == 0)
                series.add(0.5, y);
            if (k == barsNumber - 1)
                series.add(k + 1.5, y);
            series.add(k + 1, y);
        }
        return series;
    }

    private static XYSeries getEfficiencySeries(List<Integer> data) {
        XYSeries series = new XYSeries("efficiency");

        for (int i = 0; i < data.size(); i++) {

            // Negative values are left out, so the line skips those items while the rest keep x =
            // i + 1; a value of 40 is drawn at 200.
            if (data.get(i) >= 0)
                series.add(i + 1, data.get(i) * 5);
        }
        return series;
    }

    private static XYSeriesRenderer scndSeriesRenderer(int color) {
        XYSeriesRenderer scndRenderer = new XYSeriesRenderer();
        scndRenderer.setColor(color);
        scndRenderer.setPointStyle(PointStyle.CIRCLE);
        scndRenderer.setLineWidth(2);
        scndRenderer.setFillPoints(false);

        return scndRenderer;
    }

    private static XYMultipleSeriesRenderer barChartRenderer(Context context, int barsNumber) {

        // define chart style and settings
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        multiRenderer.setZoomEnabled(false, false);
        multiRenderer.setPanEnabled(false);
        multiRenderer.setShowGrid(true);
        multiRenderer.setShowLegend(false);

        // achartengine reads the margins as top, left, bottom, right; the margin color has alpha
        // 0, so the margins are transparent.
        int margins[] = {22, 55, 0, 15};
        multiRenderer.setMargins(margins);
        multiRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        multiRenderer.setGridColor(context.getResources().getColor(R.color.grey));

        double gap = 0.1;
        multiRenderer.setBarSpacing(gap);

        // Half a unit on each side centers bar i on x = i, with the axis ending just past the last
        // bar.
        double xAxisMin = 0.5;
        double xAxisMax = barsNumber + 0.5;

        double yAxisMin = 0;
        double yAxisMax = 500;
        multiRenderer.setXAxisMin(xAxisMin);
        multiRenderer.setXAxisMax(xAxisMax);
        multiRenderer.setYAxisMin(yAxisMin);
        multiRenderer.setYAxisMax(yAxisMax);

        // Only the screen size bits are kept; extra-large screens get label size 25, all others
        // 20.
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        float fontSize;
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            fontSize = 25;
        else
            fontSize = 20;
        multiRenderer.setLabelsTextSize(fontSize);

        // Zero automatic labels leaves only the custom ones added below; each bar number i is
        // placed at i + 0.5.
        multiRenderer.setXLabels(0);
        for (int i = 1; i <= barsNumber; i++) {

            multiRenderer.addXTextLabel(i + 0.5, Integer.toString(i));
        }

        multiRenderer.setYLabels(0);
        // The unit caption sits at 475 in place of a number, above the 400 mark.
        multiRenderer.addYTextLabel(475, "mb.");
        multiRenderer.addYTextLabel(400, Integer.toString(400));
        multiRenderer.addYTextLabel(300, Integer.toString(300));
        multiRenderer.addYTextLabel(200, Integer.toString(200));
        multiRenderer.addYTextLabel(100, Integer.toString(100));
        multiRenderer.addYTextLabel(0, Integer.toString(0));

        multiRenderer.setShowCustomTextGrid(true);
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        multiRenderer.setXLabelsColor(context.getResources().getColor(R.color.grey));
        multiRenderer.setYLabelsColor(0, Color.BLACK);
        multiRenderer.setPointSize(13);

        return multiRenderer;
    }

    public static GraphicalView buildTestChart(Context context, List<Integer> y, int color, int barsNumber) {
        XYSeries missed = new XYSeries("miss");
        XYSeries avPressSeries = new XYSeries("testResult");

        // Unlike the pressure chart, values go in unchanged, negatives included, and every -2 is
        // marked as a miss.
        for (int i = 0; i < y.size(); i++) {

            avPressSeries.add(i + 1, y.get(i));
            if (y.get(i) == -2)
                missed.add(i + 1, 0);
        }

        XYSeriesRenderer avPressureRenderer = new XYSeriesRenderer();
        avPressureRenderer.setColor(color);

        XYSeriesRenderer indicesRenderer = new XYSeriesRenderer();
        indicesRenderer.setPointStyle(PointStyle.DIAMOND);
        indicesRenderer.setFillPoints(true);
        indicesRenderer.setColor(Color.BLACK);

        XYSeries borderLineSeries = new XYSeries("middleLine");

        // Same line shape as borderSeries, at height 700.
        for (int k = 0; k < barsNumber; k++) {
            if (k == 0)
                borderLineSeries.add(0.5, 700);
            if (k == barsNumber - 1)
                borderLineSeries.add(k + 1.5, 700);
            borderLineSeries.add(k + 1, 700);
        }

        XYSeriesRenderer borderLineRenderer = new XYSeriesRenderer();
        int borderLineColor = Color.BLACK;
        borderLineRenderer.setColor(borderLineColor);
        borderLineRenderer.setLineWidth(2);

        XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

        mDataset.addSeries(avPressSeries);
        mDataset.addSeries(borderLineSeries);
        mDataset.addSeries(missed);

        XYMultipleSeriesRenderer mRenderer = barChartRenderer(context, barsNumber);
        // Test pressures and the line at 700 reach above the shared 0..500 axis.
        mRenderer.setYAxisMax(750);

        mRenderer.addSeriesRenderer(avPressureRenderer);
        mRenderer.addSeriesRenderer(borderLineRenderer);
        mRenderer.addSeriesRenderer(indicesRenderer);

        // Three types for the three series, in the order they were added.
        String[] types = new String[] {"Bar", "Line", "Line"};

        return ChartFactory.getCombinedXYChartView(context, mDataset, mRenderer, types);
    }
}
