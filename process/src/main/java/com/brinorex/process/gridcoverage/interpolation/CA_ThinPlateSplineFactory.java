/*
 * Describes the CA_ThinPlateSpline interpolation process to the GeoTools process framework in the
 * same way as the IDW factory: create() returns a new CA_ThinPlateSplineProcess bound to this
 * factory. Static Parameter descriptors declare the four inputs (feature collection, z field, cell
 * size and extent) and a single coverage result. getParameterInfo lists the inputs in a fixed
 * order, and getResultInfo returns a read-only view of the shared result map.
 */
package com.brinorex.process.gridcoverage.interpolation;

import java.util.Collections;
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
 * This class provides a process factory for the WPS CA_ThinPlateSpline process.
 * <p>
 * Thin Plate Spline
 */
public class CA_ThinPlateSplineFactory extends SingleProcessFactory {

    /** Process name */
    private static final String PROCESS_NAME = "CA_ThinPlateSpline";

    /**
     * Create a new instance of this factory.
     */
    public CA_ThinPlateSplineFactory() {
        // Qualifies the process name with the namespace "kopss", so clients look it up as
        // kopss:CA_ThinPlateSpline.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    @Override
    protected org.geotools.process.Process create() {
        // Each call builds a new process instance bound to this factory.
        return new CA_ThinPlateSplineProcess(this);
    }

    /* ======================================================================== */
    /**
     * Input Parameter Descriptors
     */
    public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<>("inputFeatures",
            SimpleFeatureCollection.class, Text.text("Input features"),
            Text.text("The input point features containing the z-values to be interpolated into a surface raster."));

    public static final Parameter<String> inputField = new Parameter<>("inputField", String.class,
            Text.text("Z value field"), Text.text("The field that holds a height or magnitude value for each point."));

    /**
     * Optional, with at most one value and a default of 0.0 declared in the descriptor.
     */
    public static final Parameter<Double> cellSize = new Parameter<>("cellSize", Double.class,
            Text.text("Output cell size"), Text.text("The cell size for the output gridcoverage"), false,
            0, 1, 0.0, null);

    /**
     * Optional, at most one value, with no default in the descriptor.
     */
    public static final Parameter<ReferencedEnvelope> extent = new Parameter<>("extent", ReferencedEnvelope.class,
            Text.text("Extent of the output dataset"), Text.text("The extent for the output gridcoverage: WPS BoundingBoxData"), false, 0, 1,
            null, null);

    /**{@inheritDoc} */
    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps insertion order, so clients see the features, field, cell size and
        // extent in that order.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<>();
        parameterInfo.put(inputFeatures.key, inputFeatures);
        parameterInfo.put(inputField.key, inputField);
        parameterInfo.put(cellSize.key, cellSize);
        parameterInfo.put(extent.key, extent);

        return parameterInfo;
    }

    /* ======================================================================== */
    /**
     * Output Parameter Descriptors
     */
    public static final Parameter<GridCoverage2D> RESULT = new Parameter<>("result", GridCoverage2D.class,
            Text.text("Result"), Text.text("Result"));

    /**
     * Map containing all the result parameters
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<>();

    static {
        // Filled once when the class loads; every getResultInfo call returns this same single
        // entry.
        resultInfo.put(RESULT.key, RESULT);
    }

    /**{@inheritDoc} */
    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters)
            throws IllegalArgumentException {
        // The parameters are ignored, and the read-only view keeps callers from changing the
        // shared static map.
        return Collections.unmodifiableMap(resultInfo);
    }

    /* ======================================================================== */
    /**{@inheritDoc} */
    @Override
    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    /**{@inheritDoc} */
    @Override
    protected InternationalString getDescription() {
        return Text.text("Interpolates a surface from points using a thin plate spline (TPS) algorithm.");
    }

    /**{@inheritDoc} */
    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // Tells the framework that this process reports progress to its listener.
        return true;
    }

}
