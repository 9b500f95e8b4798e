/*
 * Describes the local spatial chi-square process to GeoTools by registering the name
 * SA_SpatialChiSquareLocal in the kopss namespace. It also builds SA_SpatialChiSquareLocalProcess
 * instances and publishes the input and output Parameter objects. Those static fields double as
 * the key source for SA_SpatialChiSquareLocalProcess, which reads its input map and writes its
 * result map under the same keys, so changing a key here changes both sides. Three inputs are
 * declared with the short constructor, four are optional with fallbacks that match the ones the
 * process applies itself, and the single output is a feature collection.
 */
package com.brinorex.process.spatialstatistics;

import com.brinorex.gxt.enumeration.DistanceMethod;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.SpatialConcept;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.StandardizationMethod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.Process;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class SA_SpatialChiSquareLocalFactory extends SingleProcessFactory {

    private static final String PROCESS_NAME = "SA_SpatialChiSquareLocal";

    public SA_SpatialChiSquareLocalFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    @Override
    protected Process create() {
        // Each call returns a new instance, which matters because the process refuses a second
        // execute call.
        return new SA_SpatialChiSquareLocalProcess(this);
    }

    /**
     * Declared with the short constructor, unlike the optional parameters below that pass false,
     * 0, 1 and a fallback value. The same holds for popField and obsField.
     */
    protected static final Parameter<SimpleFeatureCollection> inputFeatures
            = new Parameter<SimpleFeatureCollection>("inputFeatures", SimpleFeatureCollection.class,
                    Text.text("Input Features"), Text.text("inputFeatures: Zone Area"));

    protected static final Parameter<String> popField
            = new Parameter<String>("popField", String.class,
                    Text.text("Population Field"), Text.text("popField : Population"));

    protected static final Parameter<String> obsField
            = new Parameter<String>("obsField", String.class,
                    Text.text("Observed Field"), Text.text("obsField: The observed value is the value actually measured as the experiment is performed"));

    /**
     * The arguments false, 0, 1 mark this parameter optional with at most one value. The fallback
     * INVERSEDISTANCE matches the one the process passes to ParamUtil.getParam, so keep the two in
     * step when changing either.
     */
    protected static final Parameter<SpatialConcept> spatialConcept
            = new Parameter<SpatialConcept>("spatialConcept", SpatialConcept.class,
                    Text.text("Spatial Concept"), Text.text("Specifies how spatial relationships among features are conceptualized: InverseDistance(default), InverseDistanceSquared, FixedDistanceBand, ZoneOfIndifference, PolygonContiguity"),
                    false, 0, 1, SpatialConcept.INVERSEDISTANCE, null);

    protected static final Parameter<DistanceMethod> distanceMethod
            = new Parameter<DistanceMethod>("distanceMethod", DistanceMethod.class,
                    Text.text("Distance Method: Euclidean(default), Manhattan"), Text.text("Specifies how distances are calculated from each feature to neighboring features: Euclidean(default) or Manhattan"),
                    false, 0, 1, DistanceMethod.Euclidean, null);

    protected static final Parameter<StandardizationMethod> standardization
            = new Parameter<StandardizationMethod>("standardization", StandardizationMethod.class,
                    Text.text("Standardization"), Text.text("Row standardization is recommended whenever the distribution of your features is potentially biased due to sampling design or an imposed aggregation scheme: NONE(default), ROW, GLOBAL"),
                    false, 0, 1, StandardizationMethod.NONE, null);

    /**
     * The 0.0 fallback means no cutoff, because the process sets a distance band only when the
     * value is positive.
     */
    protected static final Parameter<Double> searchDistance
            = new Parameter<Double>("searchDistance", Double.class,
                    Text.text("Search Distance"), Text.text("Specifies a cutoff distance for Inverse Distance and Fixed Distance options. Features outside the specified cutoff for a target feature are ignored in analyses for that feature"),
                    false, 0, 1, 0.0, null);

    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // LinkedHashMap keeps insertion order, so clients listing the inputs see them in the order
        // added below, with the observed field before the population field.
        final Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

        parameterInfo.put(inputFeatures.key, inputFeatures);
        parameterInfo.put(obsField.key, obsField);
        parameterInfo.put(popField.key, popField);
        parameterInfo.put(spatialConcept.key, spatialConcept);
        parameterInfo.put(distanceMethod.key, distanceMethod);
        parameterInfo.put(standardization.key, standardization);
        parameterInfo.put(searchDistance.key, searchDistance);

        return parameterInfo;
    }

    protected static final Parameter<SimpleFeatureCollection> RESULT
            = new Parameter<SimpleFeatureCollection>("result", SimpleFeatureCollection.class,
                    Text.text("Result"), Text.text("Result"));

    /**
     * Shared by all factory instances and filled once in the static block. getResultInfo hands out
     * a read-only view, so callers cannot alter it.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

    static {

        resultInfo.put(RESULT.key, RESULT);
    }

    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
        // The parameters argument is ignored, so the result description is the same for every
        // input.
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
        // Matches the process, which reports task names and progress values to the listener it is
        // given.
        return true;
    }
}
