/*
 * Empty Marker implementation that DecodingRecorder creates during configure.
 */
package com.calbetra.snor.audio;

class DefaultMarker implements Marker {
}
