/*
 * Runs MinimumBoundingGeometryOp on two polygons, a corner-cut square and an L, for each
 * BoundingGeometryType and checks the area of each result. It then runs through a feature source
 * with a CQL filter and checks the exact output geometry.
 */
package com.brinorex.geoprocessing.features;

import static org.junit.Assert.assertEquals;

import com.brinorex.geoprocessing.enumeration.BoundingGeometryType;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.filter.text.cql2.CQL;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class MinimumBoundingGeometryOpTest {

    @Test
    public void boundingGeometryOfEachType() throws Exception {
        // No CRS, so areas are in plain coordinate units.
        SimpleFeatureType type = DataUtilities.createType("parcel", "geom:Polygon,NAME:String");
        ListFeatureCollection parcels = new ListFeatureCollection(type);
        WKTReader reader = new WKTReader();
        // A square of 10 with the corner at (0 10) cut off, and an L of 4 by 3 (area 6).
        parcels.add(SimpleFeatureBuilder.build(type, new Object[] {
                reader.read("POLYGON ((0 0, 10 0, 10 10, 9 10, 0 1, 0 0))"), "cut" }, null));
        parcels.add(SimpleFeatureBuilder.build(type, new Object[] {
                reader.read("POLYGON ((0 0, 4 0, 4 1, 1 1, 1 3, 0 3, 0 0))"), "L" }, null));

        // The cut square: its least width is 11 / sqrt(2), across the cut, by a length of
        // 20 / sqrt(2) (area 110), the least area is the envelope's; its circle runs through
        // (0 0) and (10 10): r^2 = 50, drawn as 32 sides (area 16 r^2 sin(pi / 16)). The L: its
        // hull fills the corner (9), its circle runs through (4 0) and (0 3) (r = 2.5).
        Object[][] expected = { { BoundingGeometryType.ENVELOPE, 100.0, 12.0 },
                { BoundingGeometryType.RECTANGLE_BY_AREA, 100.0, 12.0 },
                { BoundingGeometryType.RECTANGLE_BY_WIDTH, 110.0, 12.0 },
                { BoundingGeometryType.CONVEX_HULL, 59.5, 9.0 },
                { BoundingGeometryType.CIRCLE, 800 * Math.sin(Math.PI / 16), 100 * Math.sin(Math.PI / 16) } };
        // A fresh op for each type; the results must come back two, in input order, with NAME
        // copied.
        for (Object[] row : expected) {
            SimpleFeature[] result = DataUtilities.list(new MinimumBoundingGeometryOp().execute(
                    parcels, (BoundingGeometryType) row[0]).getFeatures()).toArray(new SimpleFeature[0]);
            assertEquals(2, result.length);
            for (int i = 0; i < 2; i++) {
                // The message names the type and feature index; 1e-9 absorbs rounding in the
                // circle's sine.
                assertEquals(row[0] + " " + i, (Double) row[i + 1],
                        ((Geometry) result[i].getDefaultGeometry()).getArea(), 1e-9);
                // NAME ties each result back to its input feature.
                assertEquals(i == 0 ? "cut" : "L", result[i].getAttribute("NAME"));
            }
        }

        // Through a feature source with a filter: only the L, enclosed by its envelope.
        SimpleFeatureSource source = new MinimumBoundingGeometryOp().execute(
                DataUtilities.source(parcels), CQL.toFilter("NAME = 'L'"),
                BoundingGeometryType.ENVELOPE);
        SimpleFeature[] result = DataUtilities.list(source.getFeatures()).toArray(new SimpleFeature[0]);
        // The filter leaves only the L, so there is one result.
        assertEquals(1, result.length);
        // Geometry.equals(Object) compares vertex by vertex, so the ring must start at (0 0) and
        // pass (0 3) before (4 3).
        assertEquals(reader.read("POLYGON ((0 0, 0 3, 4 3, 4 0, 0 0))"),
                result[0].getDefaultGeometry());
    }
}
