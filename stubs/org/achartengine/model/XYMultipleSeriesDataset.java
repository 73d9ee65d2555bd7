package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine's dataset: the series of a chart, in order, read by GraphicalView.
 */
public class XYMultipleSeriesDataset {

    public final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }
}
