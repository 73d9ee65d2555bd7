package com.calbetra.snor;

/**
 * Static global parameters.
 */
public interface Tuning {

    /**
     * Interface fields are implicitly public, static and final.
     */
    Integer firstValue = 7;
    Integer secondValue = 7;
}
