/*
 * Turns a list of cell polygons into a feature type in the output store: the default polygon type
 * of the output type name plus an Integer uid. writeCells optionally keeps only the cells that
 * meet a boundary, then numbers and writes them; subclasses build the cells and call it once per
 * run.
 */
package com.brinorex.geoprocessing;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Base of the operators that write a grid of polygon cells, each cell a feature numbered by
 * UID_FIELD from 1.
 */
public abstract class AbstractGridOperator extends AbstractOperator {

    /** Name of the attribute that numbers the cells. */
    static final String UID_FIELD = "uid";

    /**
     * Writes the cells in the given CRS: all of them, or with a boundary only those that meet
     * the inside of one of its parts (a cell that only touches the boundary is left out). The
     * parts are tested one by one, as JTS relates no GeometryCollection.
     */
    protected SimpleFeatureSource writeCells(List<Geometry> cells, Geometry boundary,
            CoordinateReferenceSystem crs) throws IOException {
        final SimpleFeatureType featureType = FeatureTypes.add(
                FeatureTypes.getDefaultType(getOutputTypeName(), Polygon.class, crs), UID_FIELD,
                Integer.class);
        // Each part is prepared once and reused for every cell, which keeps the per-cell tests
        // cheap on a large grid; an empty boundary gives no part that meets any cell, so no cell
        // is written.
        List<PreparedGeometry> parts = new ArrayList<PreparedGeometry>();
        for (int i = 0; boundary != null && i < boundary.getNumGeometries(); i++) {
            parts.add(PreparedGeometryFactory.prepare(boundary.getGeometryN(i)));
        }

        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        int uid = 0;
        try {
            for (Geometry cell : cells) {
                // Intersecting without touching means the interiors meet: a cell sharing only an
                // edge or a corner with a part is dropped, one overlapping it by any area is kept.
                if (boundary == null || parts.stream()
                        .anyMatch(part -> part.intersects(cell) && !part.touches(cell))) {
                    SimpleFeature newFeature = featureWriter.buildFeature(null);
                    newFeature.setDefaultGeometry(cell);
                    // uid counts only kept cells, so the numbers run 1..n without gaps, in the
                    // order of the cell list.
                    newFeature.setAttribute(UID_FIELD, ++uid);
                    featureWriter.write(newFeature);
                }
            }
        } catch (IOException e) {
            // On a write failure the inserter is told to roll back and the exception is not
            // rethrown; close still runs and the feature source is returned.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close();
        }

        return featureWriter.getFeatureSource();
    }
}
