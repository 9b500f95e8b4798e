/*
 * Builds an in-memory distance table between two feature collections with a nested loop. Each
 * input feature is measured against every near feature without a spatial index, so the work grows
 * as the number of inputs times the number of nears. The result keeps its rows in a mutable list
 * and renders them as CSV through toString.
 */
package com.brinorex.geoprocessing.proximity;

import org.locationtech.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Computes the distances from each input feature to the near features within a search radius, as
 * a table of INPUT_FID, NEAR_FID and DISTANCE rows.
 */
public class DistanceMatrixOp {

    /**
     * Gives a row for each pair of an input and a near feature whose distance is at most the
     * search radius, in input order and, for each input feature, in near order. A search radius
     * of 0 or less takes all the near features.
     */
    public DistanceMatrixResult execute(SimpleFeatureCollection inputFeatures,
            SimpleFeatureCollection nearFeatures, double searchRadius) {
        DistanceMatrixResult result = new DistanceMatrixResult();
        // The near features are listed once, outside the loop, so their collection is read only
        // one time and not once per input feature.
        List<SimpleFeature> nears = DataUtilities.list(nearFeatures);
        for (SimpleFeature input : DataUtilities.list(inputFeatures)) {
            Geometry geometry = (Geometry) input.getDefaultGeometry();
            for (SimpleFeature near : nears) {
                // JTS distance is the minimum distance between the two geometries, in the units of
                // their coordinates, and 0 when they touch or overlap.
                double distance = geometry.distance((Geometry) near.getDefaultGeometry());
                // With radius 5, a pair at distance 5 is kept and one at 5.1 is dropped. With
                // radius 0 or -1 every pair is kept, so 3 inputs and 4 nears give 12 rows.
                if (searchRadius <= 0 || distance <= searchRadius) {
                    result.getItems().add(new DistanceMatrixItem(input.getID(), near.getID(), distance));
                }
            }
        }
        return result;
    }

    /**
     * The distance table; its text is the table as CSV, with a header row.
     */
    public static class DistanceMatrixResult {

        /**
         * getItems returns this list itself, so callers add rows to the table or change it
         * directly.
         */
        private final List<DistanceMatrixItem> items = new ArrayList<DistanceMatrixItem>();

        public List<DistanceMatrixItem> getItems() {
            return items;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("INPUT_FID,NEAR_FID,DISTANCE");
            for (DistanceMatrixItem item : items) {
                // Each row starts with a newline, so the text has no trailing newline; the
                // distance prints as Double.toString would give it, for example 2.5.
                sb.append('\n').append(item.getInputFid()).append(',').append(item.getNearFid())
                        .append(',').append(item.getDistance());
            }
            return sb.toString();
        }
    }

    /**
     * One row: the IDs of an input and a near feature and their distance.
     */
    public static class DistanceMatrixItem {

        private final String inputFid;

        private final String nearFid;

        private final double distance;

        public DistanceMatrixItem(String inputFid, String nearFid, double distance) {
            this.inputFid = inputFid;
            this.nearFid = nearFid;
            this.distance = distance;
        }

        public String getInputFid() {
            return inputFid;
        }

        public String getNearFid() {
            return nearFid;
        }

        public double getDistance() {
            return distance;
        }
    }
}
