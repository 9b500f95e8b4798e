/*
 * Builds the cells of a polar grid: rings around a point from JTSFactory's multiple ring buffer,
 * each intersected with angular wedges to give sectors. The three settings (start and direction,
 * number of sides, band or disk) are read at each createPolarGrids call, so they must be set
 * before it.
 */
package com.brinorex.geoprocessing;

import com.brinorex.gxt.geometry.JTSFactory;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Base of the polar grid operators: around a centre, a ring for each radius, each cut into sides
 * sectors.
 */
public abstract class AbstractPolarGridOperator extends AbstractOperator {

    /**
     * Where the sectors start and how they are numbered: POLAR at north, clockwise (as bearings);
     * BASE at the x axis (east), counter-clockwise (as math angles).
     */
    public enum RadialType {
        POLAR, BASE
    }

    private RadialType radialType = RadialType.POLAR;

    private int sides = 8;

    private boolean outsideOnly = true;

    public void setRadialType(RadialType radialType) {
        this.radialType = radialType;
    }

    public void setSides(int sides) {
        this.sides = sides;
    }

    public void setOutsideOnly(boolean outsideOnly) {
        this.outsideOnly = outsideOnly;
    }

    /**
     * The cells around center, [ring][sector]: a ring for each radius (in rising order), cut into
     * sides sectors (a whole ring when sides is below 2). With outsideOnly a ring is the band
     * between its radius and the one before (JTSFactory's multiple ring buffer); else the whole
     * disk of its radius.
     */
    protected Geometry[][] createPolarGrids(Point center, double[] radius) {
        Geometry[] rings = JTSFactory.newInstance().multipleRingBuffer(center, radius, outsideOnly);
        // count is at least 1, so sides of 0 or below yield one cell per ring, the ring itself.
        int count = Math.max(sides, 1);
        double start = radialType == RadialType.POLAR ? Math.PI / 2 : 0;
        // With sides 4 and POLAR, step is -π/2, so sector 0 runs from north (π/2) to east (0) and
        // sector 1 from east to south; with BASE, sector 0 runs from east to north.
        double step = (radialType == RadialType.POLAR ? -2 : 2) * Math.PI / count;
        // The wedge reaches twice the last radius, the largest when radius is in rising order, so
        // it covers the whole sector of every ring; radius must hold at least one value.
        double far = 2 * radius[radius.length - 1];

        Geometry[][] cells = new Geometry[rings.length][count];
        for (int ring = 0; ring < rings.length; ring++) {
            for (int sector = 0; sector < count; sector++) {
                cells[ring][sector] = count == 1 ? rings[ring]
                        : rings[ring].intersection(wedge(center, start + sector * step, step, far));
            }
        }
        return cells;
    }

    /**
     * The polygon from center over the given angle, out to far: its outer edges span at most 90
     * degrees each, so they keep farther than far / sqrt(2) from the centre.
     */
    private static Polygon wedge(Point center, double start, double angle, double far) {
        // One edge per started quarter turn: π/4 (8 sides) gives 1 edge, 2π/3 (3 sides) gives 2.
        // With far = 2r, an edge spanning 90° comes nearest the centre at far·cos 45° ≈ 1.41r,
        // still outside the ring of radius r.
        int edges = (int) Math.ceil(Math.abs(angle) / (Math.PI / 2));
        Coordinate c = center.getCoordinate();
        // The centre, then edges + 1 arc points, then the centre again to close the ring.
        Coordinate[] coords = new Coordinate[edges + 3];
        coords[0] = c;
        for (int i = 0; i <= edges; i++) {
            double a = start + angle * i / edges;
            coords[i + 1] = new Coordinate(c.x + far * Math.cos(a), c.y + far * Math.sin(a));
        }
        coords[edges + 2] = c;
        return center.getFactory().createPolygon(coords);
    }
}
