/*
 * Declares the CA_FeaturesToCoverage process for the GeoTools SingleProcessFactory, which creates
 * CA_FeaturesToCoverageProcess instances and advertises the inputs and output of that process. The
 * inputs are a feature collection, the name of the field whose values fill the raster, an optional
 * cell size with 0.0 as its default and an optional extent with no default. The output is a
 * GridCoverage2D under the key result. The maps returned here only describe the process; the
 * conversion itself is left to the process class.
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
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

@SuppressWarnings("deprecation")
public class CA_FeaturesToCoverageFactory extends SingleProcessFactory {

    /**
     * The service name.
     */
    private static final String PROCESS_NAME = "CA_FeaturesToCoverage";

    public CA_FeaturesToCoverageFactory() {
        // Names the process CA_FeaturesToCoverage in the kopss namespace.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    protected org.geotools.process.Process create() {
        // Each call builds a fresh process bound to this factory.
        return new CA_FeaturesToCoverageProcess(this);
    }

    /**
     * The input feature dataset to be converted.
     */
    public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
            "inputFeatures",
            SimpleFeatureCollection.class,
            Text.text("The input feature dataset to be converted"),
            Text.text("The input feature dataset to be converted to a raster dataset."));

    /**
     * The field used to assign values to the output coverage.
     */
    public static final Parameter<String> fieldName = new Parameter<String>(
            "fieldName",
            String.class,
            Text.text("The field used to assign values to the output gridcoverage."),
            Text.text("The field used to assign values to the output gridcoverage"));

    /**
     * The cell size of the output coverage.
     */
    public static final Parameter<Double> cellSize = new Parameter<Double>(
            "cellSize",
            Double.class,
            Text.text("The cell size for the output raster gridcoverage."),
            Text.text("The cell size for the output gridcoverage"),
            false, 0, 1, 0.0, null);

    /**
     * The extent of the output coverage.
     */
    public static final Parameter<ReferencedEnvelope> extent = new Parameter<ReferencedEnvelope>(
            "extent",
            ReferencedEnvelope.class,
            Text.text("The extent for the output gridcoverage"),
            Text.text("The extent for the output gridcoverage: WPS BoundingBoxData"),
            false, 0, 1, null, null);

    /**
     * Assembles the parameters above in a LinkedHashMap for processing by the abstract superclass.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Parameter<?>> getParameterInfo() {
        // Insertion order is kept, so the inputs are listed as features, field, cell size, then
        // extent.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
        parameterInfo.put(inputFeatures.key, inputFeatures);
        parameterInfo.put(fieldName.key, fieldName);
        parameterInfo.put(cellSize.key, cellSize);
        parameterInfo.put(extent.key, extent);
        return parameterInfo;
    }

    /**
     * The resulting coverage.
     */
    public static final Parameter<GridCoverage2D> RESULT = new Parameter<GridCoverage2D>(
            "result",
            GridCoverage2D.class,
            Text.text("Result"),
            Text.text("Result"));

    /**
     * A TreeMap sorted by key; with a single result entry the order has no effect.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
        // Returns the same read-only view whatever parameters are passed, so the advertised result
        // is always the coverage.
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text("CA_FeaturesToCoverage");
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Converts features to a gridcoverage");
    }

    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // Declares support for progress listeners.
        return true;
    }

}
