/*
 * Joins a table to features as a lazy collection: the constructor only fixes the joined schema.
 * Each call to features reads the whole destination collection into a map by foreign key, then
 * streams the origin features and builds each joined feature when the iterator is asked for it.
 * Destination keys are converted to the binding of the origin's primary key, so a String "7" meets
 * an Integer 7. The returned iterator owns only the origin iterator; the destination iterator is
 * closed before it returns.
 */
package com.brinorex.geoprocessing.transformation;

import com.brinorex.geoprocessing.enumeration.JoinType;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.collection.BaseSimpleFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.util.Converters;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;

/**
 * The origin features joined with the attributes of the destination features (a table) whose
 * foreign key equals the feature's primary key; the first matching row is joined. The schema
 * holds the origin's default geometry, then every other attribute of both, named
 * "typeName.attribute" after its source type. An origin feature with no matching row is kept with
 * null joined values by JoinType.KEEP_ALL and left out by JoinType.KEEP_COMMON.
 */
public class JoinAttributeFeatureCollection extends BaseSimpleFeatureCollection {

    private final SimpleFeatureCollection originFeatures;

    private final String primaryKey;

    private final SimpleFeatureCollection destFeatures;

    private final String foreignKey;

    private final JoinType joinType;

    public JoinAttributeFeatureCollection(SimpleFeatureCollection originFeatures,
            String primaryKey, SimpleFeatureCollection destFeatures, String foreignKey,
            JoinType joinType) {
        super(buildSchema(originFeatures.getSchema(), destFeatures.getSchema()));
        this.originFeatures = originFeatures;
        this.primaryKey = primaryKey;
        this.destFeatures = destFeatures;
        this.foreignKey = foreignKey;
        this.joinType = joinType;
    }

    static SimpleFeatureType buildSchema(SimpleFeatureType origin, SimpleFeatureType dest) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        // The joined type takes the origin's name.
        builder.setName(origin.getName());
        // Only the origin's default geometry is kept; the instanceof checks below drop every
        // geometry of both types from the attribute loop.
        builder.add(origin.getGeometryDescriptor());
        for (SimpleFeatureType schema : new SimpleFeatureType[] { origin, dest }) {
            for (AttributeDescriptor descriptor : schema.getAttributeDescriptors()) {
                if (!(descriptor instanceof GeometryDescriptor)) {
                    AttributeTypeBuilder attributeBuilder = new AttributeTypeBuilder();
                    attributeBuilder.init(descriptor);
                    // For an origin type roads, its name attribute becomes roads.name, so
                    // attributes that share a name in the two types stay apart.
                    builder.add(attributeBuilder.buildDescriptor(
                            schema.getTypeName() + "." + descriptor.getLocalName()));
                }
            }
        }
        return builder.buildFeatureType();
    }

    @Override
    public SimpleFeatureIterator features() {
        // Rows by foreign key, their values in the binding of the primary key.
        final Class<?> keyBinding = originFeatures.getSchema().getDescriptor(primaryKey)
                .getType().getBinding();
        final Map<Object, SimpleFeature> rows = new HashMap<Object, SimpleFeature>();
        try (SimpleFeatureIterator destIter = destFeatures.features()) {
            while (destIter.hasNext()) {
                SimpleFeature row = destIter.next();
                // A foreign key that does not convert gives null, and that row is never matched.
                Object key = Converters.convert(row.getAttribute(foreignKey), keyBinding);
                // Only the first row for each key is kept, and later rows with the same key are
                // ignored, which makes the join one to one.
                if (key != null && !rows.containsKey(key)) {
                    rows.put(key, row);
                }
            }
        }

        // This iterator is opened after the destination pass and is closed by close on the
        // returned iterator.
        final SimpleFeatureIterator originIter = originFeatures.features();
        // One builder is reused for every feature. buildFeature resets it, so the values must be
        // added in schema order each time: geometry, origin attributes, then table attributes.
        final SimpleFeatureBuilder builder = new SimpleFeatureBuilder(getSchema());
        return new SimpleFeatureIterator() {
            SimpleFeature next;

            public boolean hasNext() {
                // The loop keeps skipped KEEP_COMMON features from ending the iteration. A found
                // feature waits in next until next() takes it, so repeated hasNext calls do not
                // advance.
                while (next == null && originIter.hasNext()) {
                    SimpleFeature feature = originIter.next();
                    // The origin value is looked up as it is, while the map keys were converted to
                    // its binding, so both sides compare as one type.
                    SimpleFeature row = rows.get(feature.getAttribute(primaryKey));
                    if (row == null && joinType == JoinType.KEEP_COMMON) {
                        continue;
                    }
                    builder.add(feature.getDefaultGeometry());
                    addValues(originFeatures.getSchema(), feature);
                    addValues(destFeatures.getSchema(), row);
                    // The joined feature keeps the ID of its origin feature.
                    next = builder.buildFeature(feature.getID());
                }
                return next != null;
            }

            /** Adds the non-geometry values of the feature, or nulls for no feature. */
            void addValues(SimpleFeatureType type, SimpleFeature feature) {
                // Descriptors are walked in the same order as in buildSchema, which is why the
                // values line up with the joined attributes.
                for (AttributeDescriptor descriptor : type.getAttributeDescriptors()) {
                    if (!(descriptor instanceof GeometryDescriptor)) {
                        builder.add(feature == null ? null
                                : feature.getAttribute(descriptor.getName()));
                    }
                }
            }

            public SimpleFeature next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                SimpleFeature feature = next;
                // Clearing next lets the following hasNext read on to the next origin feature.
                next = null;
                return feature;
            }

            public void close() {
                originIter.close();
            }
        };
    }
}
