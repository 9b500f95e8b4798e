/*
 * Describes a GeoTools process that builds polar grid features around the point features in an
 * origin collection. It declares five input parameters: origin, a comma-separated radius list, the
 * radial type, the number of sides and an outside-only flag. It has a single feature-collection
 * result, exposed through fixed maps, and creates a VA_PolarGridsFromFeaturesProcess bound to this
 * factory.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.AbstractPolarGridOperator;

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
 * 
 * A polar grid process factory for creating two-dimensional polar (line, arc sector, or
 * annulus) features from a set of origin point features.
 * 
 * 
 */
@SuppressWarnings("restriction")
public class VA_PolarGridsFromFeaturesFactory extends SingleProcessFactory {

    private static final String PROCESS_NAME = "VA_PolarGridsFromFeatures";

    /**
     * Construct Polar Grids From Feature process factory.
     */
    public VA_PolarGridsFromFeaturesFactory() {
        // The process is registered under the "kopss" namespace, with the same local name used as
        // the title.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    /**
     * Declared with only a key, type, title and description, unlike the optional parameters below,
     * which pass required false, min 0 and max 1.
     */
    public static final Parameter<SimpleFeatureCollection> origin = new Parameter<SimpleFeatureCollection>(
            "origin", SimpleFeatureCollection.class, Text.text("Center of polar grids"),
            Text.text("The center of polar grids"));

    /**
     * The radii arrive as one string, such as "200, 300, 400, 500", in the units of the data,
     * rather than as a numeric list.
     */
    public static final Parameter<String> radius = new Parameter<String>("radius", String.class,
            Text.text("Comma(,) seperated list of radius"),
            Text.text("The list of radius(unit:data unit) : ex)200, 300, 400, 500"));

    /**
     * Optional, with POLAR as its sample value; the other choice named in the description is BASE.
     */
    public static final Parameter<AbstractPolarGridOperator.RadialType> radialType = new Parameter<AbstractPolarGridOperator.RadialType>(
            "radialType", AbstractPolarGridOperator.RadialType.class, Text.text("Radial Type"),
            Text.text("Radial Type: POLAR(Default), BASE"), false, 0, 1,
            AbstractPolarGridOperator.RadialType.POLAR, null);

    /**
     * Optional integer, with 8 as its sample value.
     */
    public static final Parameter<Integer> sides = new Parameter<Integer>("sides", Integer.class,
            Text.text("Number of sides"), Text.text("Number of sides"), false, 0, 1, 8, null);

    /**
     * Optional flag, with true as its sample value.
     */
    public static final Parameter<Boolean> outsideOnly = new Parameter<Boolean>("outsideOnly",
            Boolean.class, Text.text("Outside Only"),
            Text.text("Outside Only: True(default), False"), false, 0, 1, true, null);

    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps the declaration order, so the parameters are listed as origin,
        // radius, radialType, sides, outsideOnly.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
        parameterInfo.put(origin.key, origin);
        parameterInfo.put(radius.key, radius);
        parameterInfo.put(radialType.key, radialType);
        parameterInfo.put(sides.key, sides);
        parameterInfo.put(outsideOnly.key, outsideOnly);
        return parameterInfo;
    }

    public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
            "result", SimpleFeatureCollection.class, Text.text("Result"),
            Text.text("Result SimpleFeatureCollection"));

    /**
     * Shared static map holding the single result entry, filled once when the class loads.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters)
            throws IllegalArgumentException {
        // Ignores the supplied parameters and returns a read-only view of the shared map, so
        // callers cannot change it.
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    protected org.geotools.process.Process create() {
        // Each call gives a new process instance.
        return new VA_PolarGridsFromFeaturesProcess(this);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Creates a radial polar grids from point features");
    }

    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // The created process is expected to report progress through the listener it receives.
        return true;
    }
}
