/*
 * Package-private fields that stay NaN until DataStatistics fills them in the same package.
 */
package com.brinorex.gxt.statistics;

/**
 * Minimum, maximum and mean of one band of a coverage, with the noData value left out of them.
 */
public class StatisticsResults {

    double noDataValue = Double.NaN;

    double minimum = Double.NaN;

    double maximum = Double.NaN;

    double mean = Double.NaN;

    public double getNoDataValue() {
        return noDataValue;
    }

    public double getMinimum() {
        return minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public double getMean() {
        return mean;
    }
}
