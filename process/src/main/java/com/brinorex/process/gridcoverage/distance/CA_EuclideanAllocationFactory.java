/*
 * Describes the Euclidean allocation process to the GeoTools process framework. It names the
 * process in the "kopss" namespace, creates CA_EuclideanAllocationProcess instances, and publishes
 * the input parameters and the single coverage result. The static Parameter constants are shared
 * with the process class, which uses their keys and fallbacks when reading its input map and
 * writing its result map.
 */
package com.brinorex.process.gridcoverage.distance;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * Process factory for Euclidean Allocation. Each cell of the output coverage
 * is assigned the nearest source of the incoming feature collection.
 *
 */
public class CA_EuclideanAllocationFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "CA_EuclideanAllocation";

	public CA_EuclideanAllocationFactory() {
		// The process is identified by the namespace plus PROCESS_NAME, and getTitle reuses the
		// same constant.
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// Each call builds a new process, which matters because a process instance runs only once.
		return new CA_EuclideanAllocationProcess(this);
	}

	/**
	 * The short constructor form makes this parameter required, occurring exactly once.
	 */
	public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<>("inputFeatures",
			SimpleFeatureCollection.class, Text.text("The input source locations"),
			Text.text("The input source locations"));
	/**
	 * Optional; its value is passed to the allocation op without any type check here.
	 */
	public static final Parameter<String> sourceField = new Parameter<>("sourceField", String.class,
			Text.text("The field used to assign values to the source locations"),
			Text.text("The field used to assign values to the source locations. It must be integer type."), false, 0,
			1, null, null);
	/**
	 * The Double.MAX_VALUE sample matches the fallback the process uses, so no distance cap
	 * applies unless a value is given.
	 */
	public static final Parameter<Double> maximumDistance = new Parameter<>("maximumDistance", Double.class,
			Text.text("Maximum distance"),
			Text.text("Defines the threshold that the accumulative distance values cannot exceed."), false, 0,
			1, Double.MAX_VALUE, null);
	/**
	 * The 0.0 sample matches the process fallback, which then derives the cell size from the
	 * extent.
	 */
	public static final Parameter<Double> cellSize = new Parameter<>("cellSize", Double.class,
			Text.text("Output cell size"), Text.text("The cell size for the output gridcoverage"),
			false, 0, 1, 0.0, null);
	/**
	 * When absent, the process uses the bounds of the input features.
	 */
	public static final Parameter<ReferencedEnvelope> extent = new Parameter<>("extent", ReferencedEnvelope.class,
			Text.text("Extent of the output dataset"),
			Text.text("The extent for the output gridcoverage: WPS BoundingBoxData"), false, 0, 1,
			null, null);

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// A LinkedHashMap keeps the parameters in the order they are put below.
		HashMap<String, Parameter<?>> parameterInfo = new LinkedHashMap<>();

		parameterInfo.put(inputFeatures.key, inputFeatures);
		parameterInfo.put(sourceField.key, sourceField);
		parameterInfo.put(maximumDistance.key, maximumDistance);
		parameterInfo.put(cellSize.key, cellSize);
		parameterInfo.put(extent.key, extent);

		return parameterInfo;
	}

	public static final Parameter<GridCoverage2D> RESULT = new Parameter<>("result", GridCoverage2D.class,
			Text.text("Result"), Text.text("Result"));
	/**
	 * Built once in the static block and shared; getResultInfo hands out a read-only view so
	 * callers cannot change it.
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<>();
	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// The parameters are ignored, so every run advertises the same single result.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"Calculates, for each cell, the nearest source based on euclidean distance. Example of usage: What is the closest town?");
	}

	@Override
	protected String getVersion() {
		return "1.0.0";
	}

	@Override
	protected boolean supportsProgress() {
		// True because execute reports its steps to the progress monitor.
		return true;
	}
}
