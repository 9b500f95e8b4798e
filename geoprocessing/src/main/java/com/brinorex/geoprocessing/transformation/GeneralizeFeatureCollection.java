/*
 * Wraps a feature collection so that it reports the source schema while its features come from
 * GeoTools SimplifyProcess. The process runs once, in the constructor, and features only returns
 * the iterator of its result.
 */
package com.brinorex.geoprocessing.transformation;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.collection.BaseSimpleFeatureCollection;
import org.geotools.process.vector.SimplifyProcess;

/**
 * The features with their geometries simplified to the tolerance, as they are read: by JTS
 * Douglas-Peucker, or, with preserveTopology, by the topology preserving simplifier (GeoTools
 * SimplifyProcess).
 */
public class GeneralizeFeatureCollection extends BaseSimpleFeatureCollection {

    private final SimpleFeatureCollection simplifiedFeatures;

    public GeneralizeFeatureCollection(SimpleFeatureCollection delegate, double tolerance,
            boolean preserveTopology) {
        // The delegate's schema is reported, so the simplified geometries appear under the
        // original type.
        super(delegate.getSchema());
        this.simplifiedFeatures = new SimplifyProcess().execute(delegate, tolerance, preserveTopology);
    }

    @Override
    public SimpleFeatureIterator features() {
        return simplifiedFeatures.features();
    }
}
