package com.calbetra.snor.audio;

// Just a marker for class hierarchy.
public interface Marker {
}
