/*
 * Describes the point statistics process: it declares the point features and statistics fields
 * parameters, adds them to the map the base factory supplies, and creates a
 * VA_PointStatisticsProcess bound to this factory. The process reads its arguments and stores its
 * feature collection under these keys.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.process.vector.VA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * A factory for calculating statistics of point features in each zone defined by polygon
 */
public class VA_PointStatisticsFactory extends VA_AbstractFactory {
    private static final String PROCESS_NAME = "VA_PointStatistics";

    public VA_PointStatisticsFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    /**
     * The key is "overlayFeatures", not "pointFeatures", so callers must put the point collection
     * in the input map under "overlayFeatures".
     */
    public static final Parameter<SimpleFeatureCollection> pointFeatures = new Parameter<SimpleFeatureCollection>(
            "overlayFeatures", SimpleFeatureCollection.class, Text.text("Point features"),
            Text.text("Point Features"));
    
    /**
     * Optional, with at most one value and no sample value; a missing value reaches the process as
     * null.
     */
    public static final Parameter<String> statisticsFields = new Parameter<String>(
            "statisticsFields",
            String.class, 
            Text.text("statistics Fields(Function.PropertyName)"),
            Text.text("Statistics Fields: Function.PropertyName(First, Last, Sum, Mean, Min, Max, Std, Count). Count(Default)"),
            false,
            0,
            1,
            null,
            null);

    @Override
    protected void addParameters(Map<String, Parameter<?>> parameters) {
            // Only these two entries are added here; any other parameters the process reads come
            // from the base factory.
            parameters.put(pointFeatures.key, pointFeatures);
            parameters.put(statisticsFields.key, statisticsFields);
        }

    @Override
    protected org.geotools.process.Process create() {
        return new VA_PointStatisticsProcess(this);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Transfer attributes from a point features to a polygon features. Spatial Join");
    }
}
