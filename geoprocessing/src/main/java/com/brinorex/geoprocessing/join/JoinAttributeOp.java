/*
 * Joins two feature collections on key attributes through JoinAttributeFeatureCollection and
 * writes the joined features under a newly built output type. The feature-source overloads read
 * each source with its filter and delegate to the collection overloads. Without a field map, one
 * is derived from the joined schema: each non-geometry attribute is renamed by dropping everything
 * up to the first dot, cutting to ten characters and adding a numeric suffix on a clash. The
 * six-argument overload builds the type with the geometry first and the mapped fields after it,
 * then copies every joined feature through the map.
 */
package com.brinorex.geoprocessing.join;

import com.brinorex.geoprocessing.enumeration.JoinType;
import com.brinorex.geoprocessing.transformation.JoinAttributeFeatureCollection;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.FieldMap;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Geometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.Filter;

/**
 * Represents an operator that join two geometry featureCollection based on the
 * attributes
 */
public class JoinAttributeOp extends AbstractJoinOperator {

    protected static final Logger LOGGER = Logging.getLogger(JoinAttributeOp.class);

    /**
     * Holds the join collection of the latest call; each collection overload reassigns it, and the
     * five-argument one causes two assignments because it delegates.
     */
    private JoinAttributeFeatureCollection joinFeatures;

    /**
     * Join two sets of features based on attributes.
     * 
     * @param originFeatures
     * @param originFilter
     * @param originKey
     * @param destFeatures
     * @param destFilter
     * @param destKey
     * @param joinType
     * @return SimpleFeatureSource
     * @throws IOException
     */
    public SimpleFeatureSource execute(SimpleFeatureSource originFeatures,
            Filter originFilter,
            String originKey,
            SimpleFeatureSource destFeatures,
            Filter destFilter,
            String destKey,
            JoinType joinType) throws IOException {

        // The filters go to getFeatures as given; unlike the other operators, a null filter is not
        // replaced here.
        return execute(originFeatures.getFeatures(originFilter), originKey,
                destFeatures.getFeatures(destFilter), destKey, joinType);
    }

    /**
     * Join two sets of features based on attributes.
     * 
     * @param originFeatures
     * @param originFilter
     * @param originKey
     * @param destFeatures
     * @param destFilter
     * @param destKey
     * @param joinType
     * @param fieldsMap
     * @return SimpleFeatureSource
     * @throws IOException
     */
    public SimpleFeatureSource execute(SimpleFeatureSource originFeatures,
            Filter originFilter,
            String originKey,
            SimpleFeatureSource destFeatures,
            Filter destFilter,
            String destKey,
            JoinType joinType,
            List<FieldMap> fieldsMap) throws IOException {

        return execute(originFeatures.getFeatures(originFilter), originKey,
                destFeatures.getFeatures(destFilter), destKey, joinType,
                fieldsMap);
    }

    /**
     * Join two sets of features based on attributes.
     * 
     * @param originFeatures
     * @param primaryKey
     * @param destFeatures
     * @param foreignKey
     * @param joinType
     * @return SimpleFeatureSource
     * @throws IOException
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection originFeatures,
            String primaryKey,
            SimpleFeatureCollection destFeatures,
            String foreignKey,
            JoinType joinType) throws IOException {

        // Built here only to read the joined schema; the overload called at the end builds its own
        // from the same arguments.
        joinFeatures = new JoinAttributeFeatureCollection(originFeatures,
                primaryKey, destFeatures, foreignKey, joinType);
        SimpleFeatureType schema = joinFeatures.getSchema();

        List<FieldMap> fieldsMap = new ArrayList<FieldMap>();
        List<String> uniques = new ArrayList<String>();

        // Geometry descriptors are left out because the geometry is added separately as the first
        // attribute of the output type.
        for (AttributeDescriptor descriptor : schema.getAttributeDescriptors()) {
            if (descriptor instanceof GeometryDescriptor) {
                continue;
            }
            // strip the source prefix and keep names unique within 10 characters
            int pos = descriptor.getLocalName().indexOf(".");
            // indexOf returns -1 when there is no dot, so substring(0) keeps the whole name. For
            // "dest.LONGFIELDNAME", pos is 4, giving "LONGFIELDNAME", which the next line cuts to
            // "LONGFIELDN".
            String name = descriptor.getLocalName().substring(pos + 1);
            name = (name.length() > 10) ? name.substring(0, 10) : name;
            if (uniques.contains(name)) {
                int counter = 1;
                // On a clash the name is cut to eight characters to leave room for the suffix: a
                // second "LONGFIELDN" becomes "LONGFIEL_1", a third "LONGFIEL_2", since counter
                // advances after each try.
                String prefix = (name.length() > 8) ? name.substring(0, 8) : name;
                name = prefix + "_" + counter++;
                while (uniques.contains(name)) {
                    name = prefix + "_" + counter++;
                }
            }

            // source keeps the full joined name used to read values; userData carries the
            // descriptor, which the other overload casts back to AttributeDescriptor, so
            // caller-supplied maps need one there too.
            FieldMap fielMap = new FieldMap();
            fielMap.source = descriptor.getLocalName();
            fielMap.dest = name;
            fielMap.userData = descriptor;
            fieldsMap.add(fielMap);
            // Recording the final name makes later attributes check against it.
            uniques.add(fielMap.dest);
        }

        return execute(originFeatures, primaryKey, destFeatures,
                foreignKey, joinType, fieldsMap);
    }

    /**
     * Join two sets of features based on attributes.
     * 
     * @param originFeatures
     * @param primaryKey
     * @param destFeatures
     * @param foreignKey
     * @param joinType
     * @param fieldsMap
     * @return SimpleFeatureSource
     * @throws IOException
     */

    public SimpleFeatureSource execute(SimpleFeatureCollection originFeatures,
            String primaryKey,
            SimpleFeatureCollection destFeatures,
            String foreignKey,
            JoinType joinType,
            List<FieldMap> fieldsMap) throws IOException {

        joinFeatures = new JoinAttributeFeatureCollection(originFeatures,
                primaryKey, destFeatures, foreignKey, joinType);

        final SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setNamespaceURI(joinFeatures.getSchema().getName().getNamespaceURI());
        builder.setName(getOutputTypeName());

        /*
         * Always add the default geometry property as the first attribute.
         */
        final GeometryDescriptor descriptor = joinFeatures.getSchema().getGeometryDescriptor();
        // The joined schema must have a geometry descriptor, as its CRS and the descriptor itself
        // are used directly.
        builder.setCRS(descriptor.getCoordinateReferenceSystem());
        builder.add(descriptor);

        for (FieldMap fieldMap : fieldsMap) {
            AttributeDescriptor desc = (AttributeDescriptor) fieldMap.userData;
            Class<?> binding = desc.getType().getBinding();
            if (CharSequence.class.isAssignableFrom(binding)) {
                int length = FeatureTypes.getAttributeLength(desc);
                // A zero length from getAttributeLength is replaced by 254.
                if (length == 0) {
                    length = 254;
                }
                // The builder applies length to the next attribute added, so it is set just before
                // the string field.
                builder.length(length).add(fieldMap.dest, binding);
            } else {
                builder.add(fieldMap.dest, binding);
            }
        }

        final SimpleFeatureType featureType = builder.buildFeatureType();
        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = joinFeatures.features();
            while (featureIter.hasNext()) {

                SimpleFeature feature = featureIter.next();
                // There is no null-geometry check here, so every joined feature is written, with
                // or without a geometry.
                Geometry geometry = (Geometry) feature.getDefaultGeometry();

                SimpleFeature newFeature = featureWriter.buildFeature(null);
                newFeature.setDefaultGeometry(geometry);
                for (FieldMap fieldMap : fieldsMap) {
                    // Values are read by the joined name in source and stored under the renamed
                    // dest.
                    newFeature.setAttribute(fieldMap.dest,
                            feature.getAttribute(fieldMap.source));
                }
                featureWriter.write(newFeature);

            }
        } catch (IOException e) {
            // The IOException is passed to rollback instead of rethrown; the writer is still
            // closed and its feature source returned unless rollback throws.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close(featureIter);
        }

        return featureWriter.getFeatureSource();
    }
}
