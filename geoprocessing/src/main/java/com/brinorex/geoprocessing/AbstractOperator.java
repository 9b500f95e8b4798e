/*
 * Holds the two settings every vector operator shares, the name of the type it writes and the data
 * store it writes into, and gives the inserter that creates that type in the store. Subclasses set
 * up a schema, call getFeatureWriter once and write features through it. They then return the
 * inserter's feature source; insertFeature copies a source feature's attributes under a new
 * geometry.
 */
package com.brinorex.geoprocessing;

import com.brinorex.gxt.MemoryDataStore2;
import com.brinorex.gxt.common.FeatureInserter;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Geometry;

import java.io.IOException;
import java.util.logging.Logger;

import org.geotools.data.DataStore;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Base of the vector operators: each writes its result as a new feature type, named by the output
 * type name, into the output data store, and returns it as a feature source.
 */
public abstract class AbstractOperator {

    protected static final Logger LOGGER = Logging.getLogger(AbstractOperator.class);

    private String outputTypeName;

    private DataStore outputDataStore;

    /**
     * Name of the feature type the operator writes; the operator's class name when none is set.
     */
    public String getOutputTypeName() {
        // Without a set name, FishnetOp writes a type named FishnetOp.
        return outputTypeName == null ? getClass().getSimpleName() : outputTypeName;
    }

    public void setOutputTypeName(String outputTypeName) {
        this.outputTypeName = outputTypeName;
    }

    /**
     * Store the operator writes into; when none is set, a MemoryDataStore2 of this operator,
     * made on the first call. A store holds one type of a name: an operator writes one output
     * type name once into the same store.
     */
    public DataStore getOutputDataStore() {
        // Made lazily, so a store set before the first call is used instead; after that the same
        // store serves every later call on this operator.
        if (outputDataStore == null) {
            outputDataStore = new MemoryDataStore2();
        }
        return outputDataStore;
    }

    public void setOutputDataStore(DataStore outputDataStore) {
        this.outputDataStore = outputDataStore;
    }

    /**
     * Creates the schema in the output data store and gives the inserter that writes into it.
     */
    protected IFeatureInserter getFeatureWriter(SimpleFeatureType schema) throws IOException {
        // A new inserter is made on every call, so a subclass calls this once per run and uses
        // that one inserter for all writes.
        return new FeatureInserter(getOutputDataStore(), schema);
    }

    /**
     * Writes a new feature with the attributes of source and the given geometry.
     */
    protected void insertFeature(IFeatureInserter featureWriter, SimpleFeature source,
            Geometry geometry) throws IOException {
        SimpleFeature newFeature = featureWriter.buildFeature(null);
        featureWriter.copyAttributes(source, newFeature, false);
        // The geometry is set after the copy, so it is the one written even if the copy filled the
        // geometry attribute from source.
        newFeature.setDefaultGeometry(geometry);
        featureWriter.write(newFeature);
    }
}
