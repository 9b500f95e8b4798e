/*
 * Holds the search radius that RasterInterpolationIDWOp.search reads: a flag for variable or
 * fixed, plus a point count and a distance. The setters set all three together and store the
 * arguments as given.
 */
package com.brinorex.gridcoverage;

/**
 * The search radius of an interpolation: variable (a number of nearest points, with a maximum
 * distance) or fixed (a distance, with a number of points). A value not given is 0. A new radius
 * is variable over 12 points.
 */
public class RasterRadius {

	/**
	 * True makes numberOfPoints the main limit and distance a cap on it. False makes distance the
	 * main limit and numberOfPoints a fallback minimum.
	 */
	boolean variable = true;

	int numberOfPoints = 12;

	double distance = 0.0;

	/** A variable radius over the nearest numberOfPoints points, with no distance limit. */
	public void setVariable(int numberOfPoints) {
		setVariable(numberOfPoints, 0.0);
	}

	/** A variable radius over the nearest numberOfPoints points within distance. */
	public void setVariable(int numberOfPoints, double distance) {
		// Every setter writes all three fields, so nothing from an earlier setVariable or setFixed
		// call carries over.
		this.variable = true;
		this.numberOfPoints = numberOfPoints;
		this.distance = distance;
	}

	/** A fixed radius of distance, with no minimum number of points. */
	public void setFixed(double distance) {
		setFixed(distance, 0);
	}

	/** A fixed radius of distance, with numberOfPoints points. */
	public void setFixed(double distance, int numberOfPoints) {
		this.variable = false;
		this.distance = distance;
		this.numberOfPoints = numberOfPoints;
	}

	public boolean isVariable() {
		return variable;
	}

	public int getNumberOfPoints() {
		return numberOfPoints;
	}

	public double getDistance() {
		return distance;
	}
}
