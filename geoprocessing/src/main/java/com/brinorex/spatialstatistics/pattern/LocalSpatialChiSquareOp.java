/*
 * Computes a local spatial chi-square for each feature. It reads an observed field and a
 * population field, then takes expected counts and Pearson residuals from
 * GlobalSpatialChiSquareOp.residuals. It weighs each residual by its neighbours through the
 * inherited spatial weights and writes all three columns back onto the features.
 */
package com.brinorex.spatialstatistics.pattern;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;

/**
 * Local spatial chi-square: the share of each feature in the global spatial chi-square (as the
 * local indicators of spatial association of Anselin 1995 sum to their global statistic),
 * chi2_i = z_i * sum_j w_ij * z_j with the Pearson residuals z of GlobalSpatialChiSquareOp.
 * Positive where a feature and its neighbours lie on the same side of their expected counts.
 */
public class LocalSpatialChiSquareOp extends AbstractStatisticsOperation {

    /**
     * Writes the features with Expected (count), Residual (Pearson residual) and LocChiSq
     * (local spatial chi-square) appended.
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String obsField,
            String popField) throws IOException {
        // Must run first, because values[0] and values[1] below hold the two fields' columns for
        // these features.
        readFeatures(inputFeatures, obsField, popField);
        double[][] residuals = GlobalSpatialChiSquareOp.residuals(values[0], values[1]);
        double[] z = residuals[1];
        double[][] w = spatialWeights();

        double[] local = new double[z.length];
        for (int i = 0; i < z.length; i++) {
            for (int j = 0; j < z.length; j++) {
                // For z = {1, -2} and w = {{0, 1}, {1, 0}}, local[0] = 1 * 1 * -2 = -2 and
                // local[1] = -2 * 1 * 1 = -2. Both are negative because the two features lie on
                // opposite sides of their expected counts.
                local[i] += z[i] * w[i][j] * z[j];
            }
        }
        return writeFeatures(inputFeatures.getSchema(),
                new String[] { "Expected", "Residual", "LocChiSq" },
                new double[][] { residuals[0], z, local });
    }
}
