/*
 * Mutable settings object: setCircle and setRectangle switch the shape and units, and the getters
 * report the stored values whichever shape is current.
 */
package com.brinorex.gridcoverage;

/**
 * The window of cells around a focus cell that a neighbourhood operation reads: a circle of a
 * radius or a rectangle of a width and height, measured in cells or in map units. A new
 * neighbourhood is a rectangle of 3 by 3 cells.
 */
public class RasterNeighborhood {

	/** The units of the radius, width and height. */
	public static enum NeighborUnits {
		CELL, MAP
	}

	/** The shape of the window. */
	public static enum NeighborhoodType {
		CIRCLE, RECTANGLE
	}

	NeighborhoodType neighborType = NeighborhoodType.RECTANGLE;

	NeighborUnits neighborUnits = NeighborUnits.CELL;

	/**
	 * 0 until setCircle sets it.
	 */
	double radius = 0.0;

	double width = 3.0;

	double height = 3.0;

	/** Makes this neighbourhood a circle of the given radius. */
	public void setCircle(double radius, NeighborUnits units) {
		// Width and height keep their last values, just as setRectangle keeps radius, so callers
		// must check getNeighborType before reading sizes.
		this.neighborType = NeighborhoodType.CIRCLE;
		this.radius = radius;
		this.neighborUnits = units;
	}

	/** Makes this neighbourhood a rectangle of the given width and height. */
	public void setRectangle(double width, double height, NeighborUnits units) {
		this.neighborType = NeighborhoodType.RECTANGLE;
		this.width = width;
		this.height = height;
		this.neighborUnits = units;
	}

	public NeighborhoodType getNeighborType() {
		return neighborType;
	}

	public NeighborUnits getNeighborUnits() {
		return neighborUnits;
	}

	public double getRadius() {
		return radius;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
