/*
 * Pairs a geometry with an arbitrary tag value.
 */
package com.brinorex.gxt.geometry;

import org.locationtech.jts.geom.Geometry;

/**
 * A geometry with a tag value, such as the feature ID or an attribute of the feature it came from.
 */
public class TaggedGeometry {

    Geometry geometry;

    /**
     * Null until setTagValue is called; the geometry is fixed at construction.
     */
    Object tagValue;

    public TaggedGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Object getTagValue() {
        return tagValue;
    }

    public void setTagValue(Object tagValue) {
        this.tagValue = tagValue;
    }
}
