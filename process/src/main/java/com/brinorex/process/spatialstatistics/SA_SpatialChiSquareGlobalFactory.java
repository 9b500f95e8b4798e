/*
 * Describes the global spatial chi-square process to the GeoTools process framework: its name, its
 * inputs and its single Double result. The input parameter objects are the same objects held by
 * SA_SpatialChiSquareLocalFactory, and getParameterInfo returns the local factory's own map.
 * Because of this, any change to a local input changes this process as well. create() hands this
 * factory to each SA_SpatialChiSquareGlobalProcess. getResultInfo exposes the static resultInfo
 * map, which is filled once when the class loads.
 */
package com.brinorex.process.spatialstatistics;

import com.brinorex.gxt.enumeration.DistanceMethod;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.SpatialConcept;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.StandardizationMethod;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.Process;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * Registers the SA_SpatialChiSquareGlobal process under the "kopss" namespace. create() returns a
 * new process each time because a process instance runs only once.
 */
public class SA_SpatialChiSquareGlobalFactory extends SingleProcessFactory {

    private static final String PROCESS_NAME = "SA_SpatialChiSquareGlobal";

    public SA_SpatialChiSquareGlobalFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    @Override
    protected Process create() {
        return new SA_SpatialChiSquareGlobalProcess(this);
    }

    // The inputs are those of SA_SpatialChiSquareLocal, with the same defaults.
    protected static final Parameter<SimpleFeatureCollection> inputFeatures = SA_SpatialChiSquareLocalFactory.inputFeatures;

    /**
     * Same object as the local factory's field, so its key, title and default are defined there
     * and nowhere else.
     */
    protected static final Parameter<String> popField = SA_SpatialChiSquareLocalFactory.popField;

    protected static final Parameter<String> obsField = SA_SpatialChiSquareLocalFactory.obsField;

    protected static final Parameter<SpatialConcept> spatialConcept = SA_SpatialChiSquareLocalFactory.spatialConcept;

    protected static final Parameter<DistanceMethod> distanceMethod = SA_SpatialChiSquareLocalFactory.distanceMethod;

    protected static final Parameter<StandardizationMethod> standardization = SA_SpatialChiSquareLocalFactory.standardization;

    protected static final Parameter<Double> searchDistance = SA_SpatialChiSquareLocalFactory.searchDistance;

    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A fresh local factory is built on every call. The global process therefore reports
        // exactly the keys, order and defaults the local one reports. Nothing here can list an
        // input that the local process lacks, or drop one it has.
        return new SA_SpatialChiSquareLocalFactory().getParameterInfo();
    }

    /**
     * The process stores the global spatial chi-square under this key ("result").
     */
    protected static final Parameter<Double> RESULT
            = new Parameter<Double>("result", Double.class,
                    Text.text("Result"), Text.text("Global Spatial Chi-Square"));

    /**
     * TreeMap keyed by parameter key, holding only the RESULT entry. The static block fills it
     * after RESULT exists, because static fields and blocks run in textual order.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

    static {

        resultInfo.put(RESULT.key, RESULT);
    }

    /**
     * Always the same one-entry map: the parameters passed in are not consulted.
     */
    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
        // Callers get a read-only view of the shared static map, so they cannot change it for
        // other callers.
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Measures spatial cluster based on feature locations and attribute values using the Global Spatial Chi-Square statistic.");
    }

    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // Returning true tells the framework that this process accepts a progress listener.
        return true;
    }
}
