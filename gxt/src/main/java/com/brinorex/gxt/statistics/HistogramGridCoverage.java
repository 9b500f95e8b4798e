/*
 * Builds the histogram from all samples of one band, counted in a sorted map and then copied into
 * the arrays.
 */
package com.brinorex.gxt.statistics;

import java.awt.image.Raster;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.coverage.grid.GridCoverage2D;

/**
 * Histogram of the cell values of one band of a grid coverage.
 */
public class HistogramGridCoverage extends DataHistogram {

    @Override
    public void calculateHistogram(GridCoverage2D inputCoverage, int bandIndex, double noData) {
        // getData copies the whole image into one Raster, so memory grows with the image size.
        Raster raster = inputCoverage.getRenderedImage().getData();
        // Samples come back as doubles whatever the raster's data type.
        double[] samples = raster.getSamples(raster.getMinX(), raster.getMinY(), raster.getWidth(),
                raster.getHeight(), bandIndex, (double[]) null);

        TreeMap<Double, Integer> counts = new TreeMap<Double, Integer>();
        for (double value : samples) {
            // NaN is tested apart because NaN != noData is true for every noData. When noData is
            // NaN, the second test leaves nothing out.
            if (!Double.isNaN(value) && value != noData) {
                // TreeMap keeps keys ascending; Double ordering treats -0.0 and 0.0 as separate
                // values.
                counts.merge(value, 1, Integer::sum);
            }
        }

        arrayValues = new double[counts.size()];
        arrayFrequencies = new int[counts.size()];
        int index = 0;
        // Samples 3, 1, 3 and one noData cell give values [1, 3] and frequencies [1, 2].
        for (Map.Entry<Double, Integer> entry : counts.entrySet()) {
            arrayValues[index] = entry.getKey();
            arrayFrequencies[index++] = entry.getValue();
        }
    }
}
