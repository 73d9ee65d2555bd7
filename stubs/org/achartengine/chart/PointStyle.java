package org.achartengine.chart;

/**
 * Stand-in for achartengine's point styles: the marker drawn at each point of a line.
 */
public enum PointStyle {
    CIRCLE,
    DIAMOND
}
