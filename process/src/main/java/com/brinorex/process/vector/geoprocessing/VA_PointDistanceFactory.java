/*
 * Describes a single GeoTools process that measures distances from input point features to near
 * point features within an optional search radius. It declares the input and result parameters and
 * exposes them in fixed maps. It creates a VA_PointDistanceProcess bound to this factory, which
 * looks up its arguments and stores its DistanceMatrixResult under the same parameter keys.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.proximity.DistanceMatrixOp;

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

/**
 * A process factory for computing a distance matrix between input features and near features.
 */
public class VA_PointDistanceFactory extends SingleProcessFactory {
    private static final String PROCESS_NAME = "VA_PointDistance";

    public VA_PointDistanceFactory() {
        // The process is registered under the "kopss" namespace, and the local part of the name
        // matches the title returned below.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
            "inputFeatures", SimpleFeatureCollection.class, Text.text("Input features"),
            Text.text("inputFeatures"));

    public static final Parameter<SimpleFeatureCollection> nearFeatures = new Parameter<SimpleFeatureCollection>(
            "nearFeatures", SimpleFeatureCollection.class, Text.text("Near features"),
            Text.text("nearFeatures"));
    
    /**
     * Optional, with at most one value and 0.0 as its sample value; the process also falls back to
     * 0.0 when the key is absent.
     */
    public static final Parameter<Double> searchRadius = new Parameter<Double>(
            "searchRadius", Double.class, Text.text("Search Radius"),
            Text.text("searchRadius"), false, 0, 1, 0.0, null);
    
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps the parameters in the order they are put here: inputFeatures,
        // nearFeatures, then searchRadius.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
        parameterInfo.put(inputFeatures.key, inputFeatures);
        parameterInfo.put(nearFeatures.key, nearFeatures);
        parameterInfo.put(searchRadius.key, searchRadius);
        return parameterInfo;
    }

    public static final Parameter<DistanceMatrixOp.DistanceMatrixResult> RESULT = new Parameter<DistanceMatrixOp.DistanceMatrixResult>(
            "result", DistanceMatrixOp.DistanceMatrixResult.class, Text.text("Result"),
            Text.text("Result DistanceMatrix"));

    /**
     * Shared static map holding the single result entry; it is filled once when the class loads.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters)
            throws IllegalArgumentException {
        // Ignores the supplied parameters and returns a read-only view, so callers cannot alter
        // the shared static map.
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    protected org.geotools.process.Process create() {
        // Each call gives a new process instance, and each instance can run only once.
        return new VA_PointDistanceProcess(this);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
        return Text
                .text("Determines the distances from input point features to all points in the near features "
                        + "within a specified search radius.");
    }

    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // The process reports its progress through the listener it is given.
        return true;
    }
}
