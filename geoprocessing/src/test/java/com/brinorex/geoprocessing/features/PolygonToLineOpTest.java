/*
 * Turns polygon features into line features through PolygonToLineOp. It checks that each feature
 * keeps its rings as lines under the type name set on the op, with its other attributes unchanged.
 */
package com.brinorex.geoprocessing.features;

import static org.junit.Assert.assertEquals;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class PolygonToLineOpTest {

    @Test
    public void polygonsBecomeTheirBoundaryLines() throws Exception {
        SimpleFeatureType type = DataUtilities.createType("parcel",
                "geom:MultiPolygon,NAME:String,AREA:Double");
        ListFeatureCollection parcels = new ListFeatureCollection(type);
        WKTReader reader = new WKTReader();
        // A square of 10 with a hole of 2, and two squares of 1.
        parcels.add(SimpleFeatureBuilder.build(type, new Object[] { reader.read(
                "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 4 2, 4 4, 2 4, 2 2))"), "holed",
                96.0 }, null));
        parcels.add(SimpleFeatureBuilder.build(type, new Object[] { reader.read(
                "MULTIPOLYGON (((20 0, 21 0, 21 1, 20 1, 20 0)), ((30 0, 31 0, 31 1, 30 1, 30 0)))"),
                "pair", 2.0 }, null));

        PolygonToLineOp op = new PolygonToLineOp();
        // Set before execute; the result's type carries this name.
        op.setOutputTypeName("boundary");
        SimpleFeature[] lines = DataUtilities.list(op.execute(parcels).getFeatures())
                .toArray(new SimpleFeature[0]);

        // One output feature per input feature, not one per ring or part.
        assertEquals(2, lines.length);
        assertEquals("boundary", lines[0].getFeatureType().getTypeName());
        Geometry holed = (Geometry) lines[0].getDefaultGeometry();
        // Exact comparison: the outer ring comes first and the hole second, each keeping its
        // vertex order.
        assertEquals(reader.read("MULTILINESTRING ((0 0, 10 0, 10 10, 0 10, 0 0), "
                + "(2 2, 4 2, 4 4, 2 4, 2 2))"), holed);
        assertEquals("holed", lines[0].getAttribute("NAME"));
        // The AREA value (100 less the hole's 4) is copied, not recomputed.
        assertEquals(96.0, lines[0].getAttribute("AREA"));
        Geometry pair = (Geometry) lines[1].getDefaultGeometry();
        // The two squares give two lines.
        assertEquals(2, pair.getNumGeometries());
        // Each unit square has a perimeter of 4, so 8 in all; lines have no area.
        assertEquals(8.0, pair.getLength(), 1e-12);
        assertEquals(0.0, pair.getArea(), 1e-12);
        assertEquals("pair", lines[1].getAttribute("NAME"));
    }
}
