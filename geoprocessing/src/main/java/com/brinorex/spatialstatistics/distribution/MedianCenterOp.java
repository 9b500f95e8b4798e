/*
 * Finds, for each case group, the point of least weighted total distance to the event centroids,
 * and writes it with the unweighted median of each attribute field. execute keeps the attribute
 * fields on the instance for compute, turning null into an empty array. It passes the weight field
 * first, so events hold x, y, the weight and then one value per attribute. compute starts from the
 * weighted mean and repeats Weiszfeld steps until the center settles or MAX_ITERATIONS is reached.
 */
package com.brinorex.spatialstatistics.distribution;

import org.locationtech.jts.geom.Point;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Median center: the point that minimizes the weighted sum of Euclidean distances to the feature
 * centroids, found by iteration (Weiszfeld) from the weighted mean center.
 */
public class MedianCenterOp extends AbstractDistributionOperator {

    /** The iteration stops when the center moves no more than this, in map units. */
    static final double TOLERANCE = 1e-9;

    /**
     * Upper bound on Weiszfeld steps, so that a slowly converging group still ends with the last
     * center reached.
     */
    static final int MAX_ITERATIONS = 1000;

    private String[] attributeFields;

    /**
     * Writes one point for each case group, with XCoord, YCoord and the median of the values of
     * each attribute field, under the field's name.
     * 
     * @param weightField numeric field, or null to weigh every feature 1
     * @param caseField field whose values group the features, or null for one group
     * @param attributeFields numeric fields, or null
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String weightField,
            String caseField, String[] attributeFields) throws IOException {
        this.attributeFields = attributeFields == null ? new String[0] : attributeFields;
        SimpleFeatureType schema = addFields(addFields(
                buildSchema(inputFeatures.getSchema(), caseField, Point.class), "XCoord",
                "YCoord"), this.attributeFields);
        return execute(inputFeatures, caseField,
                join(new String[] { weightField }, this.attributeFields), schema);
    }

    @Override
    protected List<Object[]> compute(List<double[]> events) {
        double[] mean = mean(events, 2);
        double x = mean[0], y = mean[1];
        // Each pass moves the center to the average of the events weighted by w / d. For equal
        // weights at (0,0) and (4,0), the start (2,0) gives distances 2 and 2, so sumX is 2 over a
        // sum of 1: x stays 2, the shift is 0, and the loop ends at once.
        for (int k = 0; k < MAX_ITERATIONS; k++) {
            // Each event pulls by its weight over its distance; one on the center is left out.
            double sumX = 0, sumY = 0, sum = 0;
            for (double[] event : events) {
                double distance = Math.hypot(event[0] - x, event[1] - y);
                if (distance > 0) {
                    sumX += event[2] * event[0] / distance;
                    sumY += event[2] * event[1] / distance;
                    sum += event[2] / distance;
                }
            }
            // sum is 0 when, for example, every event lies on the current center; no step can then
            // be taken, so the current center stands.
            if (sum == 0) {
                break;
            }
            double shift = Math.hypot(sumX / sum - x, sumY / sum - y);
            x = sumX / sum;
            y = sumY / sum;
            if (shift <= TOLERANCE) {
                break;
            }
        }

        Object[] row = new Object[attributeFields.length + 3];
        row[0] = createPoint(x, y);
        row[1] = x;
        row[2] = y;
        for (int i = 0; i < attributeFields.length; i++) {
            double[] values = new double[events.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = events.get(j)[i + 3];
            }
            // The medians ignore the weights. For the sorted values 1, 2, 3, 4, half is 2 and the
            // median is (2 + 3) / 2 = 2.5; an odd count takes the middle value.
            Arrays.sort(values);
            int half = values.length / 2;
            row[i + 3] = values.length % 2 == 1 ? values[half]
                    : (values[half - 1] + values[half]) / 2;
        }
        return Collections.singletonList(row);
    }
}
