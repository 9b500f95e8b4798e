/*
 * Joins a table without geometry to point features on a key field through JoinAttributeOp. It
 * checks that the joined type adds the table's columns with a clashing name renamed and a long one
 * shortened. KEEP_ALL keeps unmatched features with nulls, KEEP_COMMON drops them, and an Integer
 * key matches a Double one.
 */
package com.brinorex.geoprocessing.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinorex.geoprocessing.enumeration.JoinType;
import org.locationtech.jts.io.WKTReader;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class JoinAttributeOpTest {

    @Test
    public void joinTableToFeaturesOnKey() throws Exception {
        SimpleFeatureType parcelType = DataUtilities.createType("parcel",
                "geom:Point,CODE:Integer,NAME:String");
        ListFeatureCollection parcels = new ListFeatureCollection(parcelType);
        WKTReader reader = new WKTReader();
        // Codes 1 to 3, each point at x = code, so code 1 will find no table row.
        for (int code = 1; code <= 3; code++) {
            parcels.add(SimpleFeatureBuilder.build(parcelType, new Object[] {
                    reader.read("POINT (" + code + " 0)"), code, "p" + code }, null));
        }
        // Table rows keyed by a Double code (as numbers are read from text): 3 and 2 match,
        // 9 matches no parcel, and the second row of code 3 is not joined.
        SimpleFeatureType landuseType = DataUtilities.createType("landuse",
                "CODE:Double,landuse_code:String");
        ListFeatureCollection landuse = new ListFeatureCollection(landuseType);
        Object[][] rows = { { 3.0, "forest" }, { 2.0, "field" }, { 9.0, "water" }, { 3.0, "urban" } };
        for (Object[] row : rows) {
            landuse.add(SimpleFeatureBuilder.build(landuseType, row, null));
        }

        // Names lose their type prefix and are cut to 10 characters; the second CODE is renamed.
        SimpleFeature[] all = DataUtilities.list(new JoinAttributeOp().execute(parcels, "CODE",
                landuse, "CODE", JoinType.KEEP_ALL).getFeatures()).toArray(new SimpleFeature[0]);
        // KEEP_ALL keeps all three parcels, in input order.
        assertEquals(3, all.length);
        // landuse_code has 12 characters and becomes landuse_co; the table's CODE clashes with the
        // parcels' and becomes CODE_1.
        assertEquals("[geom, CODE, NAME, CODE_1, landuse_co]", all[0].getFeatureType()
                .getAttributeDescriptors().stream().map(d -> d.getLocalName()).toList().toString());
        assertEquals(reader.read("POINT (1 0)"), all[0].getDefaultGeometry());
        // The unmatched parcel gets null in the joined columns.
        assertNull(all[0].getAttribute("CODE_1"));
        assertNull(all[0].getAttribute("landuse_co"));
        assertEquals("p2", all[1].getAttribute("NAME"));
        // The table's key keeps its Double type in the joined column.
        assertEquals(2.0, all[1].getAttribute("CODE_1"));
        assertEquals("field", all[1].getAttribute("landuse_co"));
        // Code 3 takes forest, the first of its two rows.
        assertEquals("forest", all[2].getAttribute("landuse_co"));

        SimpleFeature[] common = DataUtilities.list(new JoinAttributeOp().execute(parcels, "CODE",
                landuse, "CODE", JoinType.KEEP_COMMON).getFeatures()).toArray(new SimpleFeature[0]);
        // KEEP_COMMON drops parcel 1, the only one without a match.
        assertEquals(2, common.length);
        // The parcel's own CODE stays an Integer, though it matched the Double 2.0.
        assertEquals(2, common[0].getAttribute("CODE"));
        assertEquals("field", common[0].getAttribute("landuse_co"));
        assertEquals(3, common[1].getAttribute("CODE"));
        assertEquals("forest", common[1].getAttribute("landuse_co"));
    }
}
