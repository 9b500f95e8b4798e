/*
 * Shared pipeline for the distribution statistics. execute turns each feature into a numeric
 * event, groups the events by case value, hands each group to the subclass's compute and writes
 * the rows it returns. Subclasses build the output type with buildSchema and addFields, collect
 * field names with join, and use mean and createPoint inside compute. The output layout is fixed:
 * attribute 0 is the geometry, attribute 1 the case value when there is one, and the remaining
 * attributes are filled from row[1] onward.
 */
package com.brinorex.spatialstatistics.distribution;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.util.StringHelper;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.util.Converters;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

/**
 * Base of the distribution operators. Each feature counts as an event: the centroid of its
 * geometry, {x, y, value of fields[0], value of fields[1], ...}. The events are grouped by the
 * value of the case field (one group when there is none), and each group gives the rows that
 * compute returns, written as features: {geometry, value of the attribute after the case field,
 * ...}.
 */
abstract class AbstractDistributionOperator extends AbstractOperator {

    /**
     * One shared factory for the points that createPoint makes; the null hints ask for the default
     * factory.
     */
    protected static final GeometryFactory gf = JTSFactoryFinder.getGeometryFactory(null);

    /**
     * The rows of one case group (events in input order), each {geometry, attribute values}.
     * Values beyond the attributes of the schema are not written.
     */
    protected abstract List<Object[]> compute(List<double[]> events);

    /**
     * Writes the rows of each case group, in the order the groups first occur. A null or empty
     * field reads as 1 (no weight field weighs every feature 1); a feature without geometry or
     * with a field that holds no number is left out. Field names match with case ignored.
     */
    protected SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String caseField,
            String[] fields, SimpleFeatureType schema) throws IOException {
        SimpleFeatureType inputSchema = inputFeatures.getSchema();
        // hasCase is decided from the raw name before validation, so a blank case field means a
        // single group.
        boolean hasCase = !StringHelper.isNullOrEmpty(caseField);
        caseField = FeatureTypes.validateProperty(inputSchema, caseField);

        // The LinkedHashMap keeps groups in the order their first feature appears; with no case
        // field every event goes under the null key.
        Map<Object, List<double[]>> groups = new LinkedHashMap<Object, List<double[]>>();
        IFeatureInserter featureWriter = getFeatureWriter(schema);
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = inputFeatures.features();
            next: while (featureIter.hasNext()) {
                SimpleFeature feature = featureIter.next();
                Geometry geometry = (Geometry) feature.getDefaultGeometry();
                if (geometry == null || geometry.isEmpty()) {
                    continue;
                }
                Point centroid = geometry.getCentroid();
                // With fields {weight, height} an event is {x, y, weight, height}, so field i
                // lives at event[i + 2].
                double[] event = new double[fields.length + 2];
                event[0] = centroid.getX();
                event[1] = centroid.getY();
                for (int i = 0; i < fields.length; i++) {
                    // A null or empty field name gives 1, so fields {null} weighs every event 1.
                    // Each named field is trimmed and resolved against the schema once per
                    // feature.
                    Double value = StringHelper.isNullOrEmpty(fields[i]) ? Double.valueOf(1)
                            : Converters.convert(feature.getAttribute(FeatureTypes
                                    .validateProperty(inputSchema, fields[i].trim())), Double.class);
                    if (value == null) {
                        // continue next drops the whole feature, not just this field, as soon as
                        // any field holds no number.
                        continue next;
                    }
                    event[i + 2] = value;
                }
                // With a case field, features whose case value is null form their own group under
                // the null key.
                Object key = hasCase ? feature.getAttribute(caseField) : null;
                groups.computeIfAbsent(key, k -> new ArrayList<double[]>()).add(event);
            }

            // first is the index of the first attribute after the geometry and case value: 2 with
            // a case field, 1 without.
            int first = hasCase ? 2 : 1;
            for (Map.Entry<Object, List<double[]>> group : groups.entrySet()) {
                for (Object[] row : compute(group.getValue())) {
                    SimpleFeature newFeature = featureWriter.buildFeature(null);
                    newFeature.setDefaultGeometry(row[0]);
                    if (hasCase) {
                        newFeature.setAttribute(1, group.getKey());
                    }
                    for (int i = first; i < schema.getAttributeCount(); i++) {
                        // Attribute first maps to row[1]; with a case field and 4 attributes,
                        // attributes 2 and 3 read row[1] and row[2]. Each row therefore needs at
                        // least getAttributeCount() - first + 1 entries.
                        newFeature.setAttribute(i, row[i - first + 1]);
                    }
                    featureWriter.write(newFeature);
                }
            }
        } catch (IOException e) {
            featureWriter.rollback(e);
        } finally {
            featureWriter.close(featureIter);
        }
        return featureWriter.getFeatureSource();
    }

    /**
     * The output type: a geometry of the binding in the CRS of the input, then the case field
     * with the binding the input gives it.
     */
    protected SimpleFeatureType buildSchema(SimpleFeatureType inputSchema, String caseField,
            Class<?> geometryBinding) {
        SimpleFeatureType schema = FeatureTypes.getDefaultType(getOutputTypeName(),
                geometryBinding, inputSchema.getCoordinateReferenceSystem());
        if (!StringHelper.isNullOrEmpty(caseField)) {
            // The case attribute keeps the input's local name and binding.
            AttributeDescriptor descriptor = inputSchema
                    .getDescriptor(FeatureTypes.validateProperty(inputSchema, caseField));
            schema = FeatureTypes.add(schema, descriptor.getLocalName(),
                    descriptor.getType().getBinding());
        }
        return schema;
    }

    /**
     * Copies the schema with a Double attribute appended for each name; null or empty names are
     * skipped.
     */
    protected static SimpleFeatureType addFields(SimpleFeatureType schema, String... names) {
        // Each name adds a Double attribute at the end, in the given order, which is the order
        // compute must fill.
        for (String name : names) {
            if (!StringHelper.isNullOrEmpty(name)) {
                schema = FeatureTypes.add(schema, name, Double.class);
            }
        }
        return schema;
    }

    /**
     * The names of first followed by those of rest.
     */
    protected static String[] join(String[] first, String... rest) {
        return Stream.concat(Arrays.stream(first), Arrays.stream(rest)).toArray(String[]::new);
    }

    /**
     * The mean of each column of the events, weighted by the given column.
     */
    protected static double[] mean(List<double[]> events, int weight) {
        // events must not be empty: the first event sets the width, and get(0) fails on an empty
        // list.
        double[] mean = new double[events.get(0).length];
        double sumWeight = 0;
        for (double[] event : events) {
            for (int i = 0; i < mean.length; i++) {
                // Every column is summed with its weight. For events {0, 0, 1} and {2, 4, 3} with
                // weight column 2, x is (0*1 + 2*3) / 4 = 1.5 and y is 12 / 4 = 3. The weight
                // column itself becomes sum(w*w) / sum(w).
                mean[i] += event[weight] * event[i];
            }
            sumWeight += event[weight];
        }
        for (int i = 0; i < mean.length; i++) {
            // A weight sum of zero divides by zero and gives NaN or infinity, not an exception.
            mean[i] /= sumWeight;
        }
        return mean;
    }

    protected static Point createPoint(double x, double y) {
        return gf.createPoint(new Coordinate(x, y));
    }
}
