/*
 * Declares two integer constants, both 7; interface fields are implicitly public, static and
 * final.
 */
package com.calbetra.snor;

/**
 * Static global parameters.
 */
public interface Tuning {

    Integer testAveragingWindow = 7;
    Integer barsAveragingWindow = 7;
}
