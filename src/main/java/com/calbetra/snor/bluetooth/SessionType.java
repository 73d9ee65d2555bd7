package com.calbetra.snor.bluetooth;

/**
 * What the media screen is shown for: the work phase of a movie session, or a relax break.
 */
public enum SessionType {
    WORK_SHOW_MEDIA,
    RELAX_SHOW_MEDIA
}
