/*
 * Declares the CA_CoverageToFeatures process for the GeoTools SingleProcessFactory: it names the
 * process in the kopss namespace, creates CA_CoverageToFeaturesProcess instances, and publishes
 * three inputs and one output. The inputs are the coverage, an output geometry code with "3" as
 * its default and a simplification flag with "1" as its default; both codes are plain strings, and
 * the process also accepts textual forms of them. The single result is a SimpleFeatureCollection
 * stored under the key result.
 */
package com.brinorex.process.gridcoverage.conversion;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class CA_CoverageToFeaturesFactory extends SingleProcessFactory {

    /**
     * The service name.
     */
    private static final String PROCESS_NAME = "CA_CoverageToFeatures";

    public CA_CoverageToFeaturesFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    protected org.geotools.process.Process create() {
        // A new instance per call, since each process instance can execute only once.
        return new CA_CoverageToFeaturesProcess(this);
    }

    /**
     * The input grid coverage to be converted. Only integer type rasters are allowed.
     */
    public static final Parameter<GridCoverage2D> inputCoverage = new Parameter<GridCoverage2D>(
            "inputCoverage",
            GridCoverage2D.class,
            Text.text("The input gridcoverage dataset."),
            Text.text("The input raster dataset. The raster must be integer type."));

    /**
     * The output feature type: Point(1), LineString(2) or Polygon(3, default).
     */
    public static final Parameter<String> featureType = new Parameter<String>(
            "featureType",
            String.class,
            Text.text("Output feature type: Point(1), LineString(2), Polygon(3, default)"),
            Text.text("The output feature type: Point(1), LineString(2), Polygon(3, default)"), true, 0, 1, "3", null);

    /**
     * Whether to simplify the output features: 1 (default) for true, 0 for false.
     */
    public static final Parameter<String> weeding = new Parameter<String>(
            "weeding",
            String.class,
            Text.text("Simplify features: 1(default) for True, 0 for False"),
            Text.text("weeding: 1(default) for True, 0 for False"), false, 0, 1, "1", null);

    /**
     * Assembles the parameters above in a LinkedHashMap for processing by the abstract superclass.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Parameter<?>> getParameterInfo() {
        // The LinkedHashMap keeps insertion order, so the parameters are listed as coverage,
        // geometry code, then weeding.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
        parameterInfo.put(inputCoverage.key, inputCoverage);
        parameterInfo.put(featureType.key, featureType);
        parameterInfo.put(weeding.key, weeding);
        return parameterInfo;
    }

    /**
     * The resulting feature collection.
     */
    public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
            "result",
            SimpleFeatureCollection.class,
            Text.text("Result"),
            Text.text("Result"));

    /**
     * Filled once by the static block below and shared by every call to getResultInfo.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    @Override
    protected Map<String, Parameter<?>> getResultInfo(final Map<String, Object> parameters) throws IllegalArgumentException {
        // The parameters are ignored: the result description is the same for any input, and the
        // unmodifiable view keeps callers from changing the shared map.
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text("CA_CoverageToFeatures");
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Converts a gridcoverage to features.");
    }

    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // Declares that the process reports progress to a listener.
        return true;
    }

}
