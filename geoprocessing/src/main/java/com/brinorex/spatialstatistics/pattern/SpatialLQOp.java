/*
 * Computes a location quotient for each feature. Both fields are read and their totals give the
 * global ratio. For each feature, the two fields are summed over every feature within
 * distanceBand, and the local ratio is divided by the global one.
 */
package com.brinorex.spatialstatistics.pattern;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;

/**
 * Spatial location quotient: the focal location quotient of Cromley and Hanink (2012),
 * LQ_i = (sum_j x_j / sum_j y_j) / (sum(x) / sum(y)) over the features j within the distance
 * band of feature i (itself included). A band of 0 gives the location quotient of each feature
 * alone, (x_i / y_i) / (sum(x) / sum(y)).
 */
public class SpatialLQOp extends AbstractStatisticsOperation {

    /**
     * Writes the features with the location quotient of field1 over field2 in LQ.
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String field1,
            String field2) throws IOException {
        readFeatures(inputFeatures, field1, field2);
        int n = features.size();
        // The totals are computed once, before the O(n^2) neighbour loop.
        double total1 = 0, total2 = 0;
        for (int i = 0; i < n; i++) {
            total1 += values[0][i];
            total2 += values[1][i];
        }

        double[] lq = new double[n];
        for (int i = 0; i < n; i++) {
            double sum1 = 0, sum2 = 0;
            for (int j = 0; j < n; j++) {
                // j == i keeps a feature in its own sums whatever distance(i, i) returns or the
                // band is.
                if (j == i || distance(i, j) <= distanceBand) {
                    sum1 += values[0][j];
                    sum2 += values[1][j];
                }
            }
            // For x = {2, 6} and y = {10, 10} the global ratio is 8 / 20 = 0.4. With no
            // neighbours, lq = {0.2 / 0.4, 0.6 / 0.4} = {0.5, 1.5}; with both features in each
            // band, each gets 1. A sum2 or total of 0 gives Infinity or NaN by double division.
            lq[i] = (sum1 / sum2) / (total1 / total2);
        }
        return writeFeatures(inputFeatures.getSchema(), new String[] { "LQ" },
                new double[][] { lq });
    }
}
