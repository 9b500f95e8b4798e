/*
 * Shifts the X and Y of every coordinate in place when passed to Geometry.apply.
 */
package com.brinorex.gxt.geometry;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;

/**
 * Moves every coordinate of the geometry it is applied to by deltaX and deltaY, in place.
 */
public class CoordinateTranslateFilter implements CoordinateSequenceFilter {

    double deltaX;

    double deltaY;

    public CoordinateTranslateFilter(double deltaX, double deltaY) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    @Override
    public void filter(CoordinateSequence seq, int i) {
        // Only X and Y change; Z and M stay. With deltas 5 and -3, (10, 20) becomes (15, 17).
        seq.setOrdinate(i, CoordinateSequence.X, seq.getX(i) + deltaX);
        seq.setOrdinate(i, CoordinateSequence.Y, seq.getY(i) + deltaY);
    }

    @Override
    public boolean isDone() {
        // Never done early, so apply visits every coordinate of every sequence.
        return false;
    }

    /** True, so the geometry drops its cached envelope after the move. */
    @Override
    public boolean isGeometryChanged() {
        return true;
    }
}
