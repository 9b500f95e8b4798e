/*
 * Registers the CA_Merge process, which mosaics two to four coverages into one, and describes its
 * inputs and output. Each call to create gives a new CA_MergeProcess bound to this factory.
 * Coverage1 and coverage2 are required, coverage3 and coverage4 are optional, and mergeType
 * selects how overlapping areas are combined.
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

public class CA_MergeFactory extends SingleProcessFactory {

    private static final String PROCESS_NAME = "CA_Merge";

    /**
     * Creates a new instance of the factory
     */
    public CA_MergeFactory() {
        // The process is published under the kopss namespace with the name held in PROCESS_NAME.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    @Override
    protected org.geotools.process.Process create() {

        // A new instance is returned each time, because a process instance refuses to execute
        // twice.
        return new CA_MergeProcess(this);
    }

    /**
     * Parameter info for inputs.
     */
    public static final Parameter<org.geotools.coverage.grid.GridCoverage2D> coverage1
            = new Parameter<>("coverage1", org.geotools.coverage.grid.GridCoverage2D.class,
                    Text.text("coverage1"), Text.text("coverage1"));

    public static final Parameter<org.geotools.coverage.grid.GridCoverage2D> coverage2
            = new Parameter<>("coverage2", org.geotools.coverage.grid.GridCoverage2D.class,
                    Text.text("coverage2"), Text.text("coverage2"));

    /**
     * The last two coverages use the long constructor with required set to false, while the first
     * two are required.
     */
    public static final Parameter<org.geotools.coverage.grid.GridCoverage2D> coverage3
            = new Parameter<>("coverage3", org.geotools.coverage.grid.GridCoverage2D.class,
                    Text.text("coverage3"), Text.text("coverage3"),
                    /*required*/false, 0, 1, null, null);

    public static final Parameter<org.geotools.coverage.grid.GridCoverage2D> coverage4
            = new Parameter<>("coverage4", org.geotools.coverage.grid.GridCoverage2D.class,
                    Text.text("coverage4"), Text.text("coverage4"),
                    /*required*/false, 0, 1, null, null);

    /**
     * The process trims and upper-cases this value and looks it up in RasterMergeOp.MergeType by
     * name, so "mean" and " Mean " both work.
     */
    public static final Parameter<String> mergeType
            = new Parameter<>("mergeType", String.class,
                    Text.text("The method used to merge overlapping areas"),
                    Text.text("First(Default), Last, Mean, Minimum, Maximum"),
                    /*required*/false, 0, 1, "First", null);

    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps the declared input order, coverage1 through coverage4 and then
        // mergeType.
        Map<String, Parameter<?>> input = new LinkedHashMap<>();
        Parameter param;

        param = coverage1;
        input.put(param.key, param);

        param = coverage2;
        input.put(param.key, param);

        param = coverage3;
        input.put(param.key, param);

        param = coverage4;
        input.put(param.key, param);

        param = mergeType;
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
     * The static block below runs after RESULT is initialized, because static initializers run in
     * textual order.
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
        return Text.text("CA_Merge");
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Mosaics multiple raster datasets into a new raster dataset.");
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
