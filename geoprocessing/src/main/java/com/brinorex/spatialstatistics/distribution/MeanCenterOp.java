/*
 * Computes a weighted mean center for each case group and writes it as a point feature. execute
 * builds the output schema: a point geometry with XCoord, YCoord and the optional dimension field.
 * It then passes the weight and dimension field names to the inherited execute, which hands each
 * group's events to compute. Each event holds x and y first, then the weight, then the dimension
 * value, and compute reads the columns by these positions.
 */
package com.brinorex.spatialstatistics.distribution;

import org.locationtech.jts.geom.Point;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Mean center: the weighted mean of the feature centroids, sum(w * x) / sum(w) and
 * sum(w * y) / sum(w), for each case group.
 */
public class MeanCenterOp extends AbstractDistributionOperator {

    /**
     * Writes one point for each case group, with XCoord, YCoord and, when a dimension field is
     * given, the mean of its values weighted alike, under the dimension field's name.
     * 
     * @param weightField numeric field, or null to weigh every feature 1
     * @param caseField field whose values group the features, or null for one group
     * @param dimensionField numeric field to average, or null
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String weightField,
            String caseField, String dimensionField) throws IOException {
        SimpleFeatureType schema = addFields(
                buildSchema(inputFeatures.getSchema(), caseField, Point.class), "XCoord",
                "YCoord", dimensionField);
        return execute(inputFeatures, caseField, new String[] { weightField, dimensionField },
                schema);
    }

    @Override
    protected List<Object[]> compute(List<double[]> events) {
        // Column 2, the weight, weights the average of every column. For events (0,0) with weight
        // 1 and (4,0) with weight 3, the center x is (0 * 1 + 4 * 3) / 4 = 3.
        double[] mean = mean(events, 2);
        return Collections.singletonList(
                new Object[] { createPoint(mean[0], mean[1]), mean[0], mean[1], mean[3] });
    }
}
