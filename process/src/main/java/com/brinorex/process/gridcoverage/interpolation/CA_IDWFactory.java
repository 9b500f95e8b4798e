/*
 * Describes the CA_IDW inverse-distance-weighted interpolation process to the GeoTools process
 * framework: create() hands out a CA_IDWProcess bound to this factory, and the static Parameter
 * descriptors define the input keys, types, multiplicities and defaults, plus a single coverage
 * result. getParameterInfo exposes the inputs in a fixed order, and getResultInfo returns the
 * shared result map. The defaults declared here (power 2.0, Variable radius, 12 points, distance
 * 0.0, cell size 0.0) are repeated as fallbacks in CA_IDWProcess.execute, so changing one side
 * means changing the other.
 */
package com.brinorex.process.gridcoverage.interpolation;

import com.brinorex.gridcoverage.interpolation.AbstractInterpolationOperator;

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
 * This class provides a process factory for the WPS CA_IDW process.
 * <p>
 * Inverse Distance Weighted (IDW)
 */
public class CA_IDWFactory extends SingleProcessFactory {

    /** Process name */
    private static final String PROCESS_NAME = "CA_IDW";

    /**
     * Create a new instance of this factory.
     */
    public CA_IDWFactory() {
        // The qualified name is the namespace "kopss" plus PROCESS_NAME, so clients look the
        // process up as kopss:CA_IDW.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    @Override
    protected org.geotools.process.Process create() {
        // A new process is built on every call because a CA_IDWProcess instance refuses a second
        // execute.
        return new CA_IDWProcess(this);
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
     * Optional, at most one value, default 2.0; execute also turns an explicit 0.0 into 2.0.
     */
    public static final Parameter<Double> power = new Parameter<>("power", Double.class,
            Text.text("The exponent of distance."), Text.text("The exponent of distance: default = 2.0"), false,
            0, 1, 2.0, null);

    /**
     * Defaults to Variable; execute sends any other radius type down its fixed-radius branch.
     */
    public static final Parameter<AbstractInterpolationOperator.RadiusType> radiusType = new Parameter<>("radiusType",
            AbstractInterpolationOperator.RadiusType.class, Text.text("Search radius type"),
            Text.text("The search radius type: Variable, Fixed"), false,
            0, 1, AbstractInterpolationOperator.RadiusType.Variable, null);

    /**
     * Default 12; in Variable mode execute also replaces 0 with 12, while in fixed mode 0 means no
     * point limit.
     */
    public static final Parameter<Integer> numberOfPoints = new Parameter<>("numberOfPoints", Integer.class,
            Text.text("Number of points"), Text.text(
            "The numberOfPoints is an integer value specifying the number of nearest input sample points to be used to perform the interpolation: default = 12"),
            false, 0, 1, 12, null);

    /**
     * 0.0 means not set: Variable mode then searches without a maximum distance, and fixed mode
     * uses five cell sizes instead.
     */
    public static final Parameter<Double> distance = new Parameter<>("distance", Double.class,
            Text.text("Maximum distance"), Text.text(
            "The distance specifies the distance, in map units, by which to limit the search for the nearest input sample points."),
            false, 0, 1, 0.0, null);

    /**
     * 0.0 makes execute derive the cell size as the shorter side of the output extent divided by
     * 250.
     */
    public static final Parameter<Double> cellSize = new Parameter<>("cellSize", Double.class,
            Text.text("Output cell size"), Text.text("The cell size for the output gridcoverage"), false,
            0, 1, 0.0, null);

    /**
     * Null makes execute use the bounds of the input features as the output extent.
     */
    public static final Parameter<ReferencedEnvelope> extent = new Parameter<>("extent", ReferencedEnvelope.class,
            Text.text("Extent of the output dataset"), Text.text("The extent for the output gridcoverage: WPS BoundingBoxData"), false, 0, 1,
            null, null);

    /**{@inheritDoc} */
    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps insertion order, so clients see the parameters in the order listed
        // here.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<>();
        parameterInfo.put(inputFeatures.key, inputFeatures);
        parameterInfo.put(inputField.key, inputField);
        parameterInfo.put(power.key, power);
        parameterInfo.put(radiusType.key, radiusType);
        parameterInfo.put(numberOfPoints.key, numberOfPoints);
        parameterInfo.put(distance.key, distance);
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
        // Filled once when the class loads, so every getResultInfo call shares the same single
        // entry.
        resultInfo.put(RESULT.key, RESULT);
    }

    /**{@inheritDoc} */
    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters)
            throws IllegalArgumentException {
        // The parameters are ignored, and the read-only view stops callers from altering the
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
        return Text.text(
                "Interpolates a surface from points using an inverse distance weighted (IDW) technique.");
    }

    /**{@inheritDoc} */
    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // Matches execute, which reports progress at 10, 25 and 90 percent before completing.
        return true;
    }

}
