/*
 * Lays out a hexagon grid over an extent with GeoTools' Hexagons, then passes the hexagon polygons
 * to writeCells. writeCells numbers them and, when a bounds source is set, keeps only those whose
 * interior meets the union of its features. Orientation and bounds source are read at execute
 * time, so they must be set before it.
 */
package com.brinorex.geoprocessing;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.union.UnaryUnionOp;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.grid.DefaultGridFeatureBuilder;
import org.geotools.grid.hexagon.HexagonOrientation;
import org.geotools.grid.hexagon.Hexagons;
import org.geotools.util.logging.Logging;

/**
 * Creates a grid of hexagons within an extent (GeoTools' Hexagons lays them out); with a bounds
 * source, only the hexagons that overlap its features.
 */
public class HexagonOp extends AbstractGridOperator {

    protected static final Logger LOGGER = Logging.getLogger(HexagonOp.class);

    private HexagonOrientation orientation = HexagonOrientation.FLAT;

    private SimpleFeatureCollection boundsSource;

    public void setOrientation(HexagonOrientation orientation) {
        this.orientation = orientation;
    }

    public void setBoundsSource(SimpleFeatureCollection boundsSource) {
        this.boundsSource = boundsSource;
    }

    /**
     * Hexagons of the given side length (the distance from centre to vertex) that lie wholly
     * within the extent.
     */
    public SimpleFeatureSource execute(ReferencedEnvelope extent, double sideLen)
            throws IOException {
        // Only the polygons of this grid source are taken; its own attributes are dropped and the
        // cells are rewritten with uid into the output type.
        SimpleFeatureSource grid = Hexagons.createGrid(extent, sideLen, orientation,
                new DefaultGridFeatureBuilder(extent.getCoordinateReferenceSystem()));
        // Merging all bounds geometries into one gives writeCells a single geometry whose parts it
        // tests one by one; features that overlap merge into one part.
        Geometry boundary = boundsSource == null ? null
                : UnaryUnionOp.union(geometries(boundsSource));
        return writeCells(geometries(grid.getFeatures()), boundary,
                extent.getCoordinateReferenceSystem());
    }

    private static List<Geometry> geometries(SimpleFeatureCollection features) {
        // DataUtilities.list loads every feature into memory before the geometries are taken.
        return DataUtilities.list(features).stream()
                .map(feature -> (Geometry) feature.getDefaultGeometry())
                .collect(Collectors.toList());
    }
}
