/*
 * Builds almost every parameter from the objects of VA_SpiderDiagramByFeaturesFactory, so a change
 * to their keys, titles or defaults there changes this process as well. Only the two key fields
 * are declared here. getParameterInfo places each key field right after its feature collection.
 * getResultInfo wraps the other factory's static resultInfo map read-only instead of keeping one
 * of its own.
 */
package com.brinorex.process.vector.geoprocessing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * Declares the inputs and single result of VA_SpiderDiagramByAttributesProcess under the kopss
 * namespace: those of VA_SpiderDiagramByFeatures and the two key fields that pair origin and
 * destination features.
 */
public class VA_SpiderDiagramByAttributesFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "VA_SpiderDiagramByAttributes";

	public VA_SpiderDiagramByAttributesFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	/**
	 * Same object as in VA_SpiderDiagramByFeaturesFactory, so both processes read origin features
	 * under one key.
	 */
	public static final Parameter<SimpleFeatureCollection> originFeatures = VA_SpiderDiagramByFeaturesFactory.originFeatures;

	/** Required: the origin field whose value a destination's key value must equal. */
	public static final Parameter<String> originKey = new Parameter<String>(
	"originKey", String.class, Text.text("Origin key field"), Text.text("The key field of the origin features"));

	public static final Parameter<SimpleFeatureCollection> destFeatures = VA_SpiderDiagramByFeaturesFactory.destFeatures;

	/** Required: the destination field matched against the origin key field. */
	public static final Parameter<String> destKey = new Parameter<String>(
	"destKey", String.class, Text.text("Destination key field"), Text.text("The key field of the destination features"));

	public static final Parameter<Boolean> centroid = VA_SpiderDiagramByFeaturesFactory.centroid;

	public static final Parameter<Boolean> preserverAttributes = VA_SpiderDiagramByFeaturesFactory.preserverAttributes;

	public static final Parameter<Double> maximumDistance = VA_SpiderDiagramByFeaturesFactory.maximumDistance;

	/**
	 * Shared with the other factory, so both processes store their output under the same result
	 * key.
	 */
	public static final Parameter<SimpleFeatureCollection> RESULT = VA_SpiderDiagramByFeaturesFactory.RESULT;

	protected Map<String, Parameter<?>> getParameterInfo() {
		// LinkedHashMap keeps this order: origin features, origin key, destination features,
		// destination key, then the shared options.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
		parameterInfo.put(originFeatures.key, originFeatures);
		parameterInfo.put(originKey.key, originKey);
		parameterInfo.put(destFeatures.key, destFeatures);
		parameterInfo.put(destKey.key, destKey);
		parameterInfo.put(centroid.key, centroid);
		parameterInfo.put(preserverAttributes.key, preserverAttributes);
		parameterInfo.put(maximumDistance.key, maximumDistance);
		return parameterInfo;
	}

	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters)
	throws IllegalArgumentException {
		// resultInfo belongs to VA_SpiderDiagramByFeaturesFactory, so both processes report the
		// same single result. The wrapper stops callers here from changing that shared map.
		return Collections.unmodifiableMap(VA_SpiderDiagramByFeaturesFactory.resultInfo);
	}

	@Override
	protected org.geotools.process.Process create() {
		return new VA_SpiderDiagramByAttributesProcess(this);
	}

	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	protected InternationalString getDescription() {
		return Text.text("Creates line features from origin features to the destination features of the same key value.");
	}

	protected String getVersion() {
		return "1.0.0";
	}

	protected boolean supportsProgress() {
		return true;
	}
}
