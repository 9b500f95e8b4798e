/*
 * Builds, for each case group, a standard deviational ellipse from the weighted second moments
 * that StandardDistanceOp.moments returns. It reuses that class's createEllipse and its
 * stdDeviation setting. execute only swaps in a schema with the ellipse fields. compute turns the
 * variances and the covariance into the rotation and the two semi-axes.
 */
package com.brinorex.spatialstatistics.distribution;

import org.locationtech.jts.geom.Polygon;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Standard deviational ellipse: around the weighted mean center, with A = sum(w * dx^2) -
 * sum(w * dy^2), C = 2 * sum(w * dx * dy) and B = sqrt(A^2 + C^2), the y axis is turned clockwise
 * from north by the angle t of tan(t) = (A + B) / C, the direction of the greatest spread; the
 * standard distances along the turned axes are sqrt(2 * sum(w * (dx cos t - dy sin t)^2) / sum(w))
 * and sqrt(2 * sum(w * (dx sin t + dy cos t)^2) / sum(w)), times the number of standard
 * deviations (with the factor 2, a spread alike in all directions gives the standard distance).
 */
public class StandardDistanceEllipseOp extends StandardDistanceOp {

    /**
     * Writes one ellipse for each case group, with CenterX, CenterY, XStdDist and YStdDist (its
     * semi-axes along the turned x and y axes) and Rotation (degrees clockwise from north, 0 to
     * 180).
     */
    @Override
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String weightField,
            String caseField) throws IOException {
        SimpleFeatureType schema = addFields(
                buildSchema(inputFeatures.getSchema(), caseField, Polygon.class), "CenterX",
                "CenterY", "XStdDist", "YStdDist", "Rotation");
        return execute(inputFeatures, caseField, new String[] { weightField }, schema);
    }

    @Override
    protected List<Object[]> compute(List<double[]> events) {
        double[] moments = moments(events);
        // a, c and b are the class formula's A, C and B divided by sum(w). That common scale
        // changes neither the angle nor the semi-axes derived below.
        double a = moments[2] - moments[3], c = 2 * moments[4];
        double b = Math.sqrt(a * a + c * c);
        // a + b is never negative, because b is at least |a|, so atan2 gives 0 to pi. For an
        // east-west spread (x variance 4, y variance 0, no covariance), a = 4, b = 4 and c = 0,
        // giving pi / 2, or 90 degrees. A north-south spread gives atan2(0, 0) = 0.
        double rotation = Math.atan2(a + b, c);
        // The spreads along the turned axes are the least and the greatest variance, whose sum
        // is that of the x and y variances and whose difference is B; the least, 0 for collinear
        // points, may come out a rounding below 0.
        double xStdDist = Math.sqrt(Math.max(0, moments[2] + moments[3] - b)) * stdDeviation;
        // The turned y axis carries the greatest spread, so the east-west example gets yStdDist
        // sqrt(4 + 0 + 4) = sqrt(8) and xStdDist 0.
        double yStdDist = Math.sqrt(moments[2] + moments[3] + b) * stdDeviation;
        return Collections.singletonList(new Object[] {
                createEllipse(moments[0], moments[1], xStdDist, yStdDist, rotation), moments[0],
                moments[1], xStdDist, yStdDist, Math.toDegrees(rotation) });
    }
}
