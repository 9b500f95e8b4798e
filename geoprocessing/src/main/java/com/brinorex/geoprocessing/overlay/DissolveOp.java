/*
 * Groups features by the value of the dissolve field and writes one feature for each group, or for
 * each part of it. execute first checks the field and the statistics entries and builds the output
 * schema. It then reads the whole input into an insertion-ordered map of groups, and only after
 * that opens the writer. For each group, the geometries that are not null are unioned with JTS
 * UnaryUnionOp, and getStatistic computes each requested value from all of the group's features.
 * The output geometry binding follows the input's simple shape type, as single or multi parts.
 */
package com.brinorex.geoprocessing.overlay;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.union.UnaryUnionOp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.Converters;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Dissolves the features that share the value of the dissolve field into one feature: the union
 * of their geometries, the value, and the statistics asked in statisticsFields, comma separated
 * entries Function.PropertyName (First, Last, Sum, Mean, Min, Max, Std, Count; case ignored),
 * each written as FUNCTION_PropertyName. Std is the population standard deviation; Count counts
 * the values that are not null. With useMultiPart false, each part of a union is a feature of its
 * own.
 */
public class DissolveOp extends AbstractOperator {

    protected static final Logger LOGGER = Logging.getLogger(DissolveOp.class);

    /**
     * Functions are compared after toUpperCase, so "mean.POP" is accepted. These same upper-case
     * names are the case labels in getStatistic.
     */
    static final List<String> FUNCTIONS = Arrays.asList("FIRST", "LAST", "SUM", "MEAN", "MIN", "MAX",
            "STD", "COUNT");

    /**
     * Both arrays are indexed by the ordinal of FeatureTypes.SimpleShapeType, so their order must
     * match that enum. MergeOp also reads MULTI_PARTS.
     */
    static final Class<?>[] SINGLE_PARTS = { Point.class, LineString.class, Polygon.class };

    static final Class<?>[] MULTI_PARTS = { MultiPoint.class, MultiLineString.class, MultiPolygon.class };

    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String dissolveField,
            String statisticsFields, boolean useMultiPart) throws IOException {
        final SimpleFeatureType schema = inputFeatures.getSchema();
        final String field = FeatureTypes.validateProperty(schema, dissolveField);

        final FeatureTypes.SimpleShapeType shapeType = FeatureTypes.getSimpleShapeType(schema);
        // When getSimpleShapeType gives null, the output geometry stays a generic Geometry.
        final Class<?> binding = shapeType == null ? Geometry.class
                : (useMultiPart ? MULTI_PARTS : SINGLE_PARTS)[shapeType.ordinal()];
        SimpleFeatureType featureType = FeatureTypes.getDefaultType(getOutputTypeName(), binding,
                schema.getCoordinateReferenceSystem());
        // The dissolve field keeps its input binding in the output.
        featureType = FeatureTypes.add(featureType, field, schema.getDescriptor(field).getType().getBinding());

        // {FUNCTION, property, output name}
        final List<String[]> statistics = new ArrayList<String[]>();
        if (statisticsFields != null && !statisticsFields.trim().isEmpty()) {
            for (String entry : statisticsFields.split(",")) {
                String[] parts = entry.trim().split("\\.", 2);
                String function = parts[0].trim().toUpperCase();
                if (!FUNCTIONS.contains(function) || parts.length < 2) {
                    // There is no default function here, unlike PointStatisticsOp. Both "SUM" with
                    // no property and "MEDIAN.POP" are rejected before any output is created.
                    throw new IllegalArgumentException("Not Function.PropertyName: " + entry);
                }
                String property = FeatureTypes.validateProperty(schema, parts[1].trim());
                // The output name uses the upper-cased function, so "mean.POP" becomes MEAN_POP.
                String name = function + "_" + property;
                statistics.add(new String[] { function, property, name });
                // COUNT is an Integer, FIRST and LAST keep the property's own binding (which may
                // be text), and every other function gives a Double.
                Class<?> valueBinding = function.equals("COUNT") ? Integer.class
                        : function.equals("FIRST") || function.equals("LAST")
                                ? schema.getDescriptor(property).getType().getBinding()
                                : Double.class;
                featureType = FeatureTypes.add(featureType, name, valueBinding);
            }
        }

        // Groups stay in the order their values are first seen. A LinkedHashMap allows a null key,
        // so all features with a null dissolve value form one group. Every input feature is held
        // in memory until writing.
        final Map<Object, List<SimpleFeature>> groups = new LinkedHashMap<Object, List<SimpleFeature>>();
        try (SimpleFeatureIterator featureIter = inputFeatures.features()) {
            while (featureIter.hasNext()) {
                SimpleFeature feature = featureIter.next();
                // Group keys are matched with equals on the attribute values.
                groups.computeIfAbsent(feature.getAttribute(field), k -> new ArrayList<SimpleFeature>())
                        .add(feature);
            }
        }

        // The writer opens only after the input iterator has been closed by the try-with-resources
        // above.
        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        try {
            for (Map.Entry<Object, List<SimpleFeature>> group : groups.entrySet()) {
                List<Geometry> geometries = new ArrayList<Geometry>();
                for (SimpleFeature feature : group.getValue()) {
                    // A feature with no geometry is left out of the union but still counts in the
                    // statistics, which read every feature of the group.
                    if (feature.getDefaultGeometry() != null) {
                        geometries.add((Geometry) feature.getDefaultGeometry());
                    }
                }
                Geometry union = UnaryUnionOp.union(geometries);
                // When the union is null, as for a group with no geometries, the group writes no
                // feature at all.
                if (union == null) {
                    continue;
                }
                // For example, three polygons where two touch give a union of 2 parts. With
                // useMultiPart false this writes two features, both holding the group value and
                // the same statistics.
                int numParts = useMultiPart ? 1 : union.getNumGeometries();
                for (int part = 0; part < numParts; part++) {
                    SimpleFeature newFeature = featureWriter.buildFeature(null);
                    newFeature.setDefaultGeometry(
                            Converters.convert(useMultiPart ? union : union.getGeometryN(part), binding));
                    newFeature.setAttribute(field, group.getKey());
                    for (String[] statistic : statistics) {
                        newFeature.setAttribute(statistic[2],
                                getStatistic(statistic[0], statistic[1], group.getValue()));
                    }
                    featureWriter.write(newFeature);
                }
            }
        } catch (IOException e) {
            featureWriter.rollback(e);
        } finally {
            featureWriter.close();
        }
        return featureWriter.getFeatureSource();
    }

    /**
     * The statistic of the values of property that are not null; null for a numeric statistic of
     * no values.
     */
    static Object getStatistic(String function, String property, List<SimpleFeature> features) {
        // values keeps every non-null raw object, for FIRST, LAST and COUNT. Only the values that
        // convert to a Double feed the numeric summary, so COUNT also counts non-numeric text.
        List<Object> values = new ArrayList<Object>();
        DoubleSummaryStatistics summary = new DoubleSummaryStatistics();
        double sumOfSquares = 0;
        for (SimpleFeature feature : features) {
            Object value = feature.getAttribute(property);
            if (value != null) {
                values.add(value);
                Double number = Converters.convert(value, Double.class);
                if (number != null) {
                    summary.accept(number);
                    sumOfSquares += number * number;
                }
            }
        }
        // These three are answered before the empty check, so COUNT gives 0 for no values while
        // SUM gives null, unlike PointStatisticsOp.
        switch (function) {
        case "FIRST":
            return values.isEmpty() ? null : values.get(0);
        case "LAST":
            return values.isEmpty() ? null : values.get(values.size() - 1);
        case "COUNT":
            return values.size();
        }
        if (summary.getCount() == 0) {
            return null;
        }
        switch (function) {
        case "SUM":
            return summary.getSum();
        case "MEAN":
            return summary.getAverage();
        case "MIN":
            return summary.getMin();
        case "MAX":
            return summary.getMax();
        default: // STD
            double mean = summary.getAverage();
            // This uses the variance as the mean of the squares minus the squared mean, held at 0
            // where rounding would make it slightly negative. For 2, 4 and 6: 56/3 − 16 ≈ 2.667,
            // and its root is about 1.633.
            return Math.sqrt(Math.max(0, sumOfSquares / summary.getCount() - mean * mean));
        }
    }
}
