/*
 * Reads the coverage's noData, counts the band through HistogramGridCoverage, and derives minimum,
 * maximum and mean from the histogram.
 */
package com.brinorex.gxt.statistics;

import it.geosolutions.jaiext.range.NoDataContainer;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.util.CoverageUtilities;

/**
 * Basic statistics of the cell values of a coverage.
 */
public class DataStatistics {

    /**
     * Statistics of one band. The noData value is the coverage's own (NaN when it has none); its
     * cells and NaN cells are left out. A band without values gives NaN statistics.
     */
    public StatisticsResults getStatistics(GridCoverage2D inputCoverage, int bandIndex) {
        StatisticsResults result = new StatisticsResults();
        NoDataContainer noData = CoverageUtilities.getNoDataProperty(inputCoverage);
        if (noData != null) {
            // Without a noData property the value stays NaN, so only NaN cells are left out.
            result.noDataValue = noData.getAsSingleValue();
        }

        DataHistogram histogram = new HistogramGridCoverage();
        histogram.calculateHistogram(inputCoverage, bandIndex, result.noDataValue);
        double[] values = histogram.getArrayValues();
        int[] frequencies = histogram.getArrayFrequencies();
        // When every cell is noData or NaN, the statistics stay NaN, though noDataValue is still
        // set.
        if (values.length == 0) {
            return result;
        }

        double sum = 0;
        // A long, so very large bands do not overflow the cell count.
        long count = 0;
        for (int i = 0; i < values.length; i++) {
            // Each distinct value is weighted by its count: values 2 and 5 with counts 3 and 1
            // give sum 11, count 4 and mean 2.75. The minimum and maximum come from the ends of
            // the sorted values.
            sum += values[i] * frequencies[i];
            count += frequencies[i];
        }
        result.minimum = values[0];
        result.maximum = values[values.length - 1];
        result.mean = sum / count;
        return result;
    }
}
