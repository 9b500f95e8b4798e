/*
 * Interpolates by inverse distance weighting. prepare indexes the samples in an STRtree; valueAt
 * asks search for the samples the RasterRadius allows and averages their values with 1 / d^power
 * weights. execute stores power and radius before interpolate runs, so they apply to every cell of
 * that run.
 */
package com.brinorex.gridcoverage.interpolation;

import java.util.ArrayList;
import java.util.List;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.strtree.ItemDistance;
import org.locationtech.jts.index.strtree.STRtree;

import com.brinorex.gridcoverage.RasterRadius;

/**
 * Inverse distance weighted interpolation (Shepard, 1968): a cell takes the mean of the values of
 * the samples in its search radius, each weighted by 1 / d^power, d its distance from the cell's
 * centre. A cell on a sample takes the sample's value; a cell with no sample in its radius NoData.
 */
public class RasterInterpolationIDWOp extends AbstractInterpolationOperator {

	/**
	 * Coordinate.distance is planar, so the sample value held in z plays no part in the distance.
	 */
	static final ItemDistance SAMPLE_DISTANCE = (a, b) -> ((Coordinate) a.getItem())
			.distance((Coordinate) b.getItem());

	double power = 2.0;

	RasterRadius radius;

	STRtree sampleIndex;

	/**
	 * Interpolates the values of inputField of the point features with the given exponent of
	 * distance over the search radius.
	 */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, String inputField, double power,
			RasterRadius radius) {
		this.power = power;
		this.radius = radius;
		return interpolate(inputFeatures, inputField);
	}

	@Override
	protected void prepare(List<Coordinate> samples) {
		sampleIndex = new STRtree();
		for (Coordinate sample : samples) {
			sampleIndex.insert(new Envelope(sample), sample);
		}
		// The tree is complete before any search, and no samples are added after this.
		sampleIndex.build();
	}

	@Override
	protected double valueAt(Coordinate cell) {
		double weights = 0.0, weightedValues = 0.0;
		for (Coordinate sample : search(cell)) {
			double distance = sample.distance(cell);
			if (distance == 0.0) {
				// A cell centre that lies on a sample returns that sample's value at once, which
				// also avoids dividing by zero.
				return sample.getZ();
			}
			double weight = 1.0 / Math.pow(distance, power);
			weights += weight;
			weightedValues += weight * sample.getZ();
		}
		// Example with power 2: samples at distance 1 with value 10 and at distance 2 with value
		// 20 weigh 1 and 0.25, giving (10 + 5) / 1.25 = 12. When no sample is found, weights stays
		// 0 and the cell is NoData.
		return weights == 0.0 ? NoData : weightedValues / weights;
	}

	/**
	 * The samples of the cell's search radius. Variable: the nearest numberOfPoints, those within
	 * distance when it is above 0. Fixed: those within distance, or the nearest numberOfPoints when
	 * fewer are.
	 */
	List<Coordinate> search(Coordinate cell) {
		List<Coordinate> samples = new ArrayList<Coordinate>();
		double distance = radius.getDistance();
		if (radius.isVariable()) {
			for (Object sample : nearest(cell, radius.getNumberOfPoints())) {
				// A distance of 0 or below means no distance cap for a variable radius.
				if (distance <= 0.0 || ((Coordinate) sample).distance(cell) <= distance) {
					samples.add((Coordinate) sample);
				}
			}
		} else {
			Envelope searchEnvelope = new Envelope(cell);
			// The square envelope only narrows the candidates; the distance test below keeps the
			// circle.
			searchEnvelope.expandBy(distance);
			for (Object sample : sampleIndex.query(searchEnvelope)) {
				if (((Coordinate) sample).distance(cell) <= distance) {
					samples.add((Coordinate) sample);
				}
			}
			// Example: distance 50 and numberOfPoints 3, with two samples within 50, switches to
			// the three nearest samples, even those beyond 50. numberOfPoints 0 never falls back.
			if (samples.size() < radius.getNumberOfPoints()) {
				samples.clear();
				for (Object sample : nearest(cell, radius.getNumberOfPoints())) {
					samples.add((Coordinate) sample);
				}
			}
		}
		return samples;
	}

	Object[] nearest(Coordinate cell, int count) {
		return sampleIndex.nearestNeighbour(new Envelope(cell), cell, SAMPLE_DISTANCE, count);
	}
}
