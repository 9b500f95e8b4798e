/*
 * Registers the CA_GeometryToCoverage process and describes its inputs and output. Each call to
 * create gives a new CA_GeometryToCoverageProcess bound to this factory. Only inputGeometry is
 * required; forcedCRS, pixelType, defaultValue and cellSize are optional and carry defaults.
 */
package com.brinorex.process.gridcoverage.conversion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class CA_GeometryToCoverageFactory extends SingleProcessFactory {

    private static final String PROCESS_NAME = "CA_GeometryToCoverage";

    /**
     * Creates a new instance of the factory
     */
    public CA_GeometryToCoverageFactory() {
        // The process is published under the kopss namespace with the name held in PROCESS_NAME.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    @Override
    protected org.geotools.process.Process create() {

        // A new instance is returned each time, because a process instance refuses to execute
        // twice.
        return new CA_GeometryToCoverageProcess(this);
    }

    /**
     * Parameter info for inputs.
     */
    public static final Parameter<org.locationtech.jts.geom.Geometry> inputGeometry
            = new Parameter<>("inputGeometry", org.locationtech.jts.geom.Geometry.class,
                    Text.text("Input geometry to be converted"),
                    Text.text("inputGeometry: Polygon feature type"));

    /**
     * This is optional (at most one value, no default). When it is absent, the process falls back
     * to a CRS stored in the geometry's user data.
     */
    public static final Parameter<org.opengis.referencing.crs.CoordinateReferenceSystem> forcedCRS
            = new Parameter<>("forcedCRS", org.opengis.referencing.crs.CoordinateReferenceSystem.class,
                    Text.text("Output forced CRS"),
                    Text.text("Forces a certain CRS on features before reprojection ex)EPSG:4326"),
                    /*required*/false, 0, 1, null, null);

    /**
     * The value is a string, not a number. The process upper-cases it and picks short pixels when
     * it contains "1" or "I"; any other value gives float pixels.
     */
    public static final Parameter<String> pixelType
            = new Parameter<>("pixelType", String.class,
                    Text.text("Output pixel type: 1(Integer, default), 2(Float)"),
                    Text.text("pixelType: 1(Integer, default), 2(Float)"),
                    /*required*/false, 0, 1, "1", null);

    /**
     * The value written into pixels covered by the geometry defaults to 1. It is narrowed to short
     * or float according to pixelType.
     */
    public static final Parameter<Number> defaultValue
            = new Parameter<>("defaultValue", Number.class,
                    Text.text("Pixel's default value: 1(default)"),
                    Text.text("defaultValue: default(1)"),
                    /*required*/false, 0, 1, 1, null);

    /**
     * The default of 0 tells the process to derive a cell size from the geometry's envelope.
     */
    public static final Parameter<java.lang.Double> cellSize
            = new Parameter<>("cellSize", java.lang.Double.class,
                    Text.text("The cell size for the output gridcoverage"),
                    Text.text("The cell size for the output gridcoverage"),
                    /*required*/false, 0, 1, 0.d, null);

    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps the parameters in the order they are put here, so clients list
        // them in that order.
        Map<String, Parameter<?>> input = new LinkedHashMap<>();
        Parameter param;

        param = inputGeometry;
        input.put(param.key, param);

        param = forcedCRS;
        input.put(param.key, param);

        param = pixelType;
        input.put(param.key, param);

        param = defaultValue;
        input.put(param.key, param);

        param = cellSize;
        input.put(param.key, param);

        return input;
    }
    /**
     * Parameter info for outputs.
     */
    public static final Parameter<GridCoverage2D> RESULT
            = new Parameter<>("result", GridCoverage2D.class,
                    Text.text("Result"), Text.text("Result"));
    /**
     * The static block below fills this map. It runs after RESULT is initialized because static
     * initializers run in textual order.
     */
    static final Map<String, Parameter<?>> resultInfo
            = new java.util.TreeMap<>();

    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    @Override
    protected Map<String, Parameter<?>> getResultInfo(
            Map<String, Object> parameters) throws IllegalArgumentException {
        // The same single-entry map is returned for any parameters, wrapped so callers cannot
        // change it.
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text("CA_GeometryToCoverage");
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
        return true;
    }
}
