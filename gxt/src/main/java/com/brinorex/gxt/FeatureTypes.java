/*
 * Static helpers over GeoTools feature types. They classify the default geometry, match attribute
 * names regardless of case, read text length limits, and build new types either from scratch or by
 * copying a schema through SimpleFeatureTypeBuilder.init and changing one thing. The copying
 * methods rely on init taking over the schema's attributes, namespace and CRS, so only the changed
 * part is set afterwards.
 */
package com.brinorex.gxt;

import org.locationtech.jts.geom.Lineal;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.geom.Puntal;

import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Builds, copies and names the feature types that operations write. Every method returns a new
 * type; the types given are not changed.
 */
public class FeatureTypes {

    /** Name of the geometry attribute in the types made by getDefaultType. */
    static final String GEOMETRY_NAME = "geom";

    /**
     * Kind of geometry of a feature type, single and multi parts alike: Point and MultiPoint are
     * POINT, LineString and MultiLineString are LINESTRING, Polygon and MultiPolygon are POLYGON.
     */
    public enum SimpleShapeType {
        POINT, LINESTRING, POLYGON
    }

    /**
     * Gives the kind of the default geometry of the type, or null for a binding of no single
     * kind (Geometry, GeometryCollection). The type must have a default geometry.
     */
    public static SimpleShapeType getSimpleShapeType(SimpleFeatureType featureType) {
        // getGeometryDescriptor gives null for a type with no geometry, which makes this line
        // throw NullPointerException.
        Class<?> binding = featureType.getGeometryDescriptor().getType().getBinding();
        // isAssignableFrom accepts subtypes, so Point and MultiPoint, which both implement Puntal,
        // map to POINT. A binding of Geometry implements none of the three interfaces and reaches
        // null.
        if (Puntal.class.isAssignableFrom(binding)) {
            return SimpleShapeType.POINT;
        } else if (Lineal.class.isAssignableFrom(binding)) {
            return SimpleShapeType.LINESTRING;
        } else if (Polygonal.class.isAssignableFrom(binding)) {
            return SimpleShapeType.POLYGON;
        }
        return null;
    }

    /**
     * Gives the attribute of the type whose name matches propertyName with case ignored, as the
     * type spells it ("pop" finds "POP"). When none matches, propertyName is returned unchanged,
     * so callers test the result with indexOf.
     */
    public static String validateProperty(SimpleFeatureType featureType, String propertyName) {
        // Attributes are tried in declaration order, so when two names differ only in case, the
        // first one wins.
        for (AttributeDescriptor descriptor : featureType.getAttributeDescriptors()) {
            if (descriptor.getLocalName().equalsIgnoreCase(propertyName)) {
                return descriptor.getLocalName();
            }
        }
        return propertyName;
    }

    /**
     * Gives the length restriction of a text attribute, or 0 when it has none.
     */
    public static int getAttributeLength(AttributeDescriptor descriptor) {
        int length = org.geotools.feature.FeatureTypes.getFieldLength(descriptor);
        // ANY_LENGTH, meaning no restriction, becomes 0, the same value that add treats as no
        // restriction.
        return length == org.geotools.feature.FeatureTypes.ANY_LENGTH ? 0 : length;
    }

    /**
     * Builds a type named typeName that holds only a geometry attribute (GEOMETRY_NAME) of the
     * given binding and CRS.
     */
    public static SimpleFeatureType getDefaultType(String typeName, Class<?> geometryBinding,
            CoordinateReferenceSystem crs) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(typeName);
        // The CRS is set before the geometry is added because the builder gives its CRS to
        // geometry attributes added after it. The single geometry also becomes the default
        // geometry.
        builder.setCRS(crs);
        builder.add(GEOMETRY_NAME, geometryBinding);
        return builder.buildFeatureType();
    }

    /**
     * Copies the schema under the name typeName, with geometryBinding as the binding of its
     * default geometry. The other attributes, the namespace and the CRS stay as they are.
     */
    public static SimpleFeatureType build(SimpleFeatureType schema, String typeName,
            Class<?> geometryBinding) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        // init copies the attributes, name, namespace and CRS of schema; setName then overrides
        // only the name.
        builder.init(schema);
        builder.setName(typeName);

        GeometryDescriptor geometryDescriptor = schema.getGeometryDescriptor();
        AttributeTypeBuilder attributeBuilder = new AttributeTypeBuilder();
        // The attribute builder starts from the old descriptor, so its name, CRS and other
        // settings carry over and only the binding changes. set then replaces the attribute of
        // that name.
        attributeBuilder.init(geometryDescriptor);
        attributeBuilder.setBinding(geometryBinding);
        builder.set(geometryDescriptor.getLocalName(), attributeBuilder);
        return builder.buildFeatureType();
    }

    /**
     * Copies the schema with one attribute appended.
     */
    public static SimpleFeatureType add(SimpleFeatureType schema, String name, Class<?> binding) {
        // A length of 0 means no restriction.
        return add(schema, name, binding, 0);
    }

    /**
     * Copies the schema with one attribute appended, restricted to length characters or digits
     * when length is above 0.
     */
    public static SimpleFeatureType add(SimpleFeatureType schema, String name, Class<?> binding,
            int length) {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.init(schema);
        if (length > 0) {
            // length applies only to the next attribute added, which is the new one here, not to
            // the copied attributes.
            builder.length(length);
        }
        builder.add(name, binding);
        return builder.buildFeatureType();
    }
}
