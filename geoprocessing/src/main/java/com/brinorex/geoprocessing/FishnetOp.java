/*
 * Builds a fishnet of axis-aligned rectangles over an extent and hands them to writeCells in the
 * extent's CRS. The two public execute methods only work out the column and row counts and the
 * cell size, and the private one lays out the cells. The boundary geometry is used only when
 * boundaryInside is set; by default it is ignored.
 */
package com.brinorex.geoprocessing;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.factory.GeoTools;
import org.geotools.util.logging.Logging;

/**
 * Creates a fishnet of rectangular cells over an extent, starting at its lower left corner; with
 * boundaryInside, only the cells that overlap the boundary geometry.
 */
public class FishnetOp extends AbstractGridOperator {

    protected static final Logger LOGGER = Logging.getLogger(FishnetOp.class);

    private Geometry geometryBoundary;

    private boolean boundaryInside = false;

    public void setGeometryBoundary(Geometry geometryBoundary) {
        this.geometryBoundary = geometryBoundary;
    }

    public void setBoundaryInside(boolean boundaryInside) {
        this.boundaryInside = boundaryInside;
    }

    /**
     * Divides the extent into columns by rows equal cells.
     */
    public SimpleFeatureSource execute(ReferencedEnvelope extent, int columns, int rows)
            throws IOException {
        // The cell size comes from the counts: an extent 10 wide in 4 columns gives cells 2.5 wide
        // that end exactly on the extent's edge.
        return execute(extent, columns, rows, extent.getWidth() / columns,
                extent.getHeight() / rows);
    }

    /**
     * Cells of width by height, as many columns and rows as cover the extent; the last column and
     * row may reach beyond it.
     */
    public SimpleFeatureSource execute(ReferencedEnvelope extent, double width, double height)
            throws IOException {
        // A ratio within rounding of a whole number (2.1 / 0.7 = 3.0000000000000004) counts as it.
        return execute(extent, (int) Math.ceil(extent.getWidth() / width - 1e-9),
                (int) Math.ceil(extent.getHeight() / height - 1e-9), width, height);
    }

    /**
     * Lays out columns by rows cells from the lower left corner; with cells 3 wide over an extent
     * 10 wide, the caller asks for 4 columns, the last spanning 9 to 12.
     */
    private SimpleFeatureSource execute(ReferencedEnvelope extent, int columns, int rows,
            double width, double height) throws IOException {
        GeometryFactory gf = JTSFactoryFinder.getGeometryFactory(GeoTools.getDefaultHints());
        List<Geometry> cells = new ArrayList<Geometry>();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Cells go row by row from the bottom, left to right in each row, so uids run the
                // same way: with 3 columns and no cell dropped, the cell above the first is number
                // 4.
                double minX = extent.getMinX() + column * width;
                double minY = extent.getMinY() + row * height;
                cells.add(gf.toGeometry(new Envelope(minX, minX + width, minY, minY + height)));
            }
        }
        // Without boundaryInside the geometry boundary is not passed, and every cell is written.
        return writeCells(cells, boundaryInside ? geometryBoundary : null,
                extent.getCoordinateReferenceSystem());
    }
}
