/*
 * Builds a copy of each polygon with summaries of the points lying on it. execute first parses the
 * statistics entries into {function, property} pairs and widens the polygon schema with one field
 * for each pair. Then, for each polygon, it selects the intersecting points with a GeoTools
 * intersects filter and fills the fields. For each pair, getValues turns that property of the
 * selected points into a list of doubles, and getStatistic reduces the list to one number. The
 * same list of pairs is used to build the schema and to fill each feature, so the field names made
 * in both places always match.
 */
package com.brinorex.geoprocessing.calculator;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.Converters;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory2;

/**
 * Counts the point features that intersect each polygon feature and computes statistics of their
 * values. The statistics fields are Function.PropertyName entries separated by commas, the
 * functions being First, Last, Sum, Mean, Min, Max, Std (population standard deviation) and
 * Count (of the values that are not null; the default, for an entry of a property name alone).
 * Each entry adds a field named Function_PropertyName.
 */
public class PointStatisticsOp extends AbstractOperator {

    /**
     * Writes each polygon feature with its attributes, the number of its points in countField
     * and a field for each statistics entry. Null values are left out of the statistics; a
     * statistic of no values is null, but Sum and Count give 0.
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String countField,
            String statisticsFields, SimpleFeatureCollection pointFeatures) throws IOException {
        SimpleFeatureType pointSchema = pointFeatures.getSchema();
        List<String[]> statistics = new ArrayList<String[]>();
        // The output type keeps every input attribute and the input's geometry binding, under the
        // operator's output type name.
        SimpleFeatureType featureType = FeatureTypes.build(inputFeatures.getSchema(),
                getOutputTypeName(), inputFeatures.getSchema().getGeometryDescriptor().getType()
                        .getBinding());
        // Integer fits the count, since points.size() below returns an int.
        featureType = FeatureTypes.add(featureType, countField, Integer.class);
        if (statisticsFields != null && !statisticsFields.trim().isEmpty()) {
            for (String entry : statisticsFields.split(",")) {
                // The limit of 2 splits on the first dot only, so "Mean.POP.2" gives the function
                // "Mean" and the property "POP.2". A bare "POP" gives one part and becomes Count
                // of POP. Function names are not checked here, so an unknown one still adds a
                // field, which getStatistic leaves null.
                String[] statistic = entry.trim().split("\\.", 2);
                if (statistic.length == 1) {
                    statistic = new String[] { "Count", statistic[0] };
                }
                // The name returned by validateProperty is the one that both the output field name
                // and getValues use from here on.
                statistic[1] = FeatureTypes.validateProperty(pointSchema, statistic[1]);
                statistics.add(statistic);
                featureType = FeatureTypes.add(featureType, statistic[0] + "_" + statistic[1],
                        Double.class);
            }
        }

        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2();
        String pointGeometry = pointSchema.getGeometryDescriptor().getLocalName();
        IFeatureInserter featureWriter = getFeatureWriter(featureType);
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = inputFeatures.features();
            while (featureIter.hasNext()) {
                SimpleFeature feature = featureIter.next();
                // Intersects includes the boundary, so a point on an edge shared by two polygons
                // is counted for both.
                SimpleFeatureCollection points = pointFeatures.subCollection(ff.intersects(
                        ff.property(pointGeometry), ff.literal(feature.getDefaultGeometry())));

                SimpleFeature newFeature = featureWriter.buildFeature(null);
                featureWriter.copyAttributes(feature, newFeature, true);
                // The count includes every intersecting point, even one whose values are null.
                // With 3 points, one of them with a null POP, countField is 3 and the Count
                // statistic of POP is 2.
                newFeature.setAttribute(countField, points.size());
                for (String[] statistic : statistics) {
                    // getValues runs a new pass over the matching points for every statistic.
                    newFeature.setAttribute(statistic[0] + "_" + statistic[1],
                            getStatistic(statistic[0], getValues(points, statistic[1])));
                }
                featureWriter.write(newFeature);
            }
        } catch (IOException e) {
            // An IOException is passed to the writer's rollback instead of propagating, and the
            // writer is still closed by the finally block.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close(featureIter);
        }
        return featureWriter.getFeatureSource();
    }

    /**
     * The values of the property that are not null, as numbers, in feature order.
     */
    static List<Double> getValues(SimpleFeatureCollection features, String propertyName) {
        // Converters.convert gives null for a value it cannot turn into a Double, so such values
        // are dropped just like nulls.
        List<Double> values = new ArrayList<Double>();
        SimpleFeatureIterator iter = features.features();
        try {
            while (iter.hasNext()) {
                Double value = Converters.convert(iter.next().getAttribute(propertyName), Double.class);
                if (value != null) {
                    values.add(value);
                }
            }
        } finally {
            // Closing in finally releases the iterator even if reading or converting a value
            // throws.
            iter.close();
        }
        return values;
    }

    /**
     * The named statistic (case ignored) of the values; null for an unknown name.
     */
    static Double getStatistic(String function, List<Double> values) {
        // The sum is computed before the branches, so Count and Sum are answered before the empty
        // check and give 0 for no values.
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        int count = values.size();
        if (function.equalsIgnoreCase("Count")) {
            return (double) count;
        } else if (function.equalsIgnoreCase("Sum")) {
            return sum;
        } else if (count == 0) {
            return null;
        } else if (function.equalsIgnoreCase("First")) {
            // First and Last follow the iteration order of the point subcollection, counting only
            // values that are not null.
            return values.get(0);
        } else if (function.equalsIgnoreCase("Last")) {
            return values.get(count - 1);
        } else if (function.equalsIgnoreCase("Mean")) {
            return sum / count;
        } else if (function.equalsIgnoreCase("Min")) {
            return Collections.min(values);
        } else if (function.equalsIgnoreCase("Max")) {
            return Collections.max(values);
        } else if (function.equalsIgnoreCase("Std")) {
            // The divisor is count, which makes this a population deviation. For the values 2, 4
            // and 6 the mean is 4, the squares add up to 8, and the result is sqrt(8/3), about
            // 1.633.
            double squares = 0;
            for (double value : values) {
                squares += (value - sum / count) * (value - sum / count);
            }
            return Math.sqrt(squares / count);
        }
        return null;
    }
}
