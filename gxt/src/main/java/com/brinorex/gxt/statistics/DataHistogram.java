/*
 * Subclasses fill two parallel arrays from a coverage band, which callers then read.
 */
package com.brinorex.gxt.statistics;

import org.geotools.coverage.grid.GridCoverage2D;

/**
 * The distinct values of a data set in ascending order, each with the number of times it occurs.
 */
public abstract class DataHistogram {

    /**
     * Same length as arrayFrequencies, and sorted ascending; both are empty until
     * calculateHistogram runs.
     */
    protected double[] arrayValues = new double[0];

    protected int[] arrayFrequencies = new int[0];

    /**
     * Counts the values of one band, leaving out NaN and noData cells.
     */
    public abstract void calculateHistogram(GridCoverage2D inputCoverage, int bandIndex, double noData);

    public double[] getArrayValues() {
        return arrayValues;
    }

    public int[] getArrayFrequencies() {
        return arrayFrequencies;
    }
}
