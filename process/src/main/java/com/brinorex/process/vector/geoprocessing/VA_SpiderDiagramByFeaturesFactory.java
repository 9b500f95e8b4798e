/*
 * Describes the VA_SpiderDiagramByFeatures process to the GeoTools process framework: its name
 * under the kopss namespace, its five inputs, its single RESULT output and how to create an
 * instance. The Parameter descriptors are public static so VA_SpiderDiagramByFeaturesProcess can
 * use their keys to build and read its input and result maps, which keeps both sides on the same
 * names.
 */
package com.brinorex.process.vector.geoprocessing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_SpiderDiagramByFeaturesFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "VA_SpiderDiagramByFeatures";

	public VA_SpiderDiagramByFeaturesFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	public static final Parameter<SimpleFeatureCollection> originFeatures = new Parameter<SimpleFeatureCollection>(
	"originFeatures", SimpleFeatureCollection.class, Text.text("Origin features"), Text.text("The origin features"));

	public static final Parameter<SimpleFeatureCollection> destFeatures = new Parameter<SimpleFeatureCollection>(
	"destFeatures", SimpleFeatureCollection.class, Text.text("Destination features"), Text.text("The destination features"));

	/**
	 * Not required and given at most once. The Boolean.TRUE here matches the fallback the process
	 * passes to ParamUtil when the key is absent.
	 */
	public static final Parameter<Boolean> centroid = new Parameter<Boolean>(
	"centroid", Boolean.class, Text
	.text("Create line using feature's centroid"), Text
	.text("Create line using feature's centroid"), false,
	0, 1, Boolean.TRUE, null);
	
	public static final Parameter<Boolean> preserverAttributes = new Parameter<Boolean>(
	"preserverAttributes", Boolean.class, Text
	.text("Preserve origin feature's attributes"), Text
	.text("Preserve origin feature's attributes"), false,
	0, 1, Boolean.TRUE, null);

	public static final Parameter<Double> maximumDistance = new Parameter<Double>(
	"maximumDistance", Double.class, Text
	.text("Maximum distance"), Text
	.text("Maximum distance"), false,
	0, 1, Double.MAX_VALUE, null);


	/**
	 * A LinkedHashMap keeps insertion order, so clients listing the inputs see the origin and
	 * destination collections first, then the flags and the distance.
	 */
	protected Map<String, Parameter<?>> getParameterInfo() {
		@SuppressWarnings("rawtypes")
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
		parameterInfo.put(originFeatures.key, originFeatures);
		parameterInfo.put(destFeatures.key, destFeatures);
		parameterInfo.put(centroid.key, centroid);
		parameterInfo.put(preserverAttributes.key, preserverAttributes);
		parameterInfo.put(maximumDistance.key, maximumDistance);
		return parameterInfo;
	}

	public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
	"result", SimpleFeatureCollection.class, Text
	.text("Result spider diagram feature collection"), Text
	.text("Result spider diagram feature collection"));

	/**
	 * Built once in the static block. getResultInfo ignores its argument and returns a read-only
	 * view, so callers cannot change this shared map.
	 */
	static final Map<String, Parameter<?>> resultInfo;

	static {
		resultInfo = new TreeMap<String, Parameter<?>>();
		resultInfo.put(RESULT.key, RESULT);
	}

	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters)
	throws IllegalArgumentException {
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	protected org.geotools.process.Process create() {
		return new VA_SpiderDiagramByFeaturesProcess(this);
	}

	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	protected InternationalString getDescription() {
		return Text.text("Creates a line features representing the shortest distance between center and destination features.");
	}

	protected String getVersion() {
		return "1.0.0";
	}

	protected boolean supportsProgress() {
		return true;
	}
}
