/*
 * Computes, for each case group, a circle of one standard distance around the weighted mean
 * center, scaled by a configurable number of standard deviations. execute builds a polygon schema
 * with CenterX, CenterY and StdDist, and the inherited execute calls compute per group. The static
 * moments and createEllipse helpers are shared with the ellipse subclass, which also reads
 * stdDeviation.
 */
package com.brinorex.spatialstatistics.distribution;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Standard distance: around the weighted mean center, the circle of radius
 * sqrt(sum(w * ((x - mx)^2 + (y - my)^2)) / sum(w)), times the number of standard deviations.
 */
public class StandardDistanceOp extends AbstractDistributionOperator {

    /**
     * Multiplier on every radius and semi-axis. It is protected so the ellipse subclass applies
     * the same setting, and it is read when compute runs, so it must be set before execute.
     */
    protected double stdDeviation = 1;

    /**
     * Number of standard deviations the circle (or ellipse) spans: 1 (default), 2 or 3.
     */
    public void setStdDeviation(double stdDeviation) {
        // The value is stored as given, with no range check.
        this.stdDeviation = stdDeviation;
    }

    /**
     * Writes one circle for each case group, with CenterX, CenterY and StdDist (its radius).
     * 
     * @param weightField numeric field, or null to weigh every feature 1
     * @param caseField field whose values group the features, or null for one group
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String weightField,
            String caseField) throws IOException {
        SimpleFeatureType schema = addFields(
                buildSchema(inputFeatures.getSchema(), caseField, Polygon.class), "CenterX",
                "CenterY", "StdDist");
        return execute(inputFeatures, caseField, new String[] { weightField }, schema);
    }

    @Override
    protected List<Object[]> compute(List<double[]> events) {
        double[] moments = moments(events);
        // Equal weights at (0,0) and (2,0) give center (1,0), x variance 1 and y variance 0, so
        // the radius is 1 at one standard deviation and 2 at two.
        double radius = Math.sqrt(moments[2] + moments[3]) * stdDeviation;
        return Collections.singletonList(new Object[] {
                createEllipse(moments[0], moments[1], radius, radius, 0), moments[0], moments[1],
                radius });
    }

    /**
     * The weighted mean center and the weighted second moments about it: {mx, my,
     * sum(w * dx^2) / sum(w), sum(w * dy^2) / sum(w), sum(w * dx * dy) / sum(w)}.
     */
    static double[] moments(List<double[]> events) {
        double[] mean = mean(events, 2);
        double[] moments = { mean[0], mean[1], 0, 0, 0 };
        double sumWeight = 0;
        for (double[] event : events) {
            // The weights are summed in the same loop so that the moments can be divided by them
            // afterwards; dx and dy are measured from the weighted mean found first.
            sumWeight += event[2];
            double dx = event[0] - mean[0], dy = event[1] - mean[1];
            moments[2] += event[2] * dx * dx;
            moments[3] += event[2] * dy * dy;
            moments[4] += event[2] * dx * dy;
        }
        // Only the three second moments, from index 2 on, are divided; indexes 0 and 1 already
        // hold the center.
        for (int i = 2; i < moments.length; i++) {
            moments[i] /= sumWeight;
        }
        return moments;
    }

    /**
     * The ellipse of the given semi-axes along x and y, turned clockwise by rotation (radians).
     */
    static Polygon createEllipse(double x, double y, double xRadius, double yRadius,
            double rotation) {
        GeometricShapeFactory shapeFactory = new GeometricShapeFactory(gf);
        shapeFactory.setCentre(new Coordinate(x, y));
        shapeFactory.setWidth(2 * xRadius);
        shapeFactory.setHeight(2 * yRadius);
        // The angle is negated because the shape factory turns counter-clockwise, so a positive
        // rotation turns the ellipse clockwise from north, as callers pass it. Width and height
        // are full axes, hence twice the radii.
        shapeFactory.setRotation(-rotation);
        return shapeFactory.createEllipse();
    }
}
