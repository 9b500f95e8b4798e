/*
 * Buffers written features in a ListFeatureCollection and hands them to a SimpleFeatureStore that
 * is bound to one DefaultTransaction. write calls flush whenever the buffer reaches flushInterval,
 * and close flushes what is left, commits, and puts the store back on auto-commit. The constructor
 * must call createSchema before getFeatureSource, because the type has to exist in the store
 * before it can be opened. copyAttributes matches attributes by local name and works apart from
 * the buffer.
 */
package com.brinorex.gxt.common;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.DataStore;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.Transaction;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;

/**
 * The IFeatureInserter of a DataStore: it creates the output type in the store and adds the
 * written features to it in batches of flushInterval features, all in one transaction that close
 * commits. The transaction is committed once only: a commit per batch would let GeoTools'
 * MemoryDataStore give the next batch the IDs of the last one, overwriting its features.
 */
public class FeatureInserter implements IFeatureInserter {
    protected static final Logger LOGGER = Logging.getLogger(FeatureInserter.class);

    /**
     * Bound to the transaction from construction until close, then to AUTO_COMMIT, so
     * getFeatureSource after close reads the committed features.
     */
    SimpleFeatureStore featureStore;

    Transaction transaction = new DefaultTransaction("FeatureInserter");

    SimpleFeatureBuilder builder;

    ListFeatureCollection buffer;

    /**
     * write compares with >=, so 1 sends every feature on its own and 0 or a negative value does
     * the same; change it before the first write.
     */
    int flushInterval = 1000;

    /**
     * Creates the schema in the data store and opens it for writing.
     */
    public FeatureInserter(DataStore dataStore, SimpleFeatureType schema) throws IOException {
        dataStore.createSchema(schema);
        featureStore = (SimpleFeatureStore) dataStore.getFeatureSource(schema.getTypeName());
        featureStore.setTransaction(transaction);
        // The builder and buffer use the schema the store reports back, not the one passed in, so
        // built features match the type as stored.
        builder = new SimpleFeatureBuilder(featureStore.getSchema());
        buffer = new ListFeatureCollection(featureStore.getSchema());
    }

    @Override
    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    @Override
    public SimpleFeature buildFeature(String id) {
        return builder.buildFeature(id);
    }

    @Override
    public void copyAttributes(SimpleFeature source, SimpleFeature target, boolean copyGeometry) {
        SimpleFeatureType sourceType = source.getFeatureType();
        for (AttributeDescriptor descriptor : target.getFeatureType().getAttributeDescriptors()) {
            String name = descriptor.getLocalName();
            // Every geometry attribute, not only the default geometry, is skipped when
            // copyGeometry is false.
            if (descriptor instanceof GeometryDescriptor && !copyGeometry) {
                continue;
            }
            // Target attributes the source lacks are left unset. For example, a target with NAME
            // and AREA and a source with only NAME gets NAME copied and AREA left as built.
            if (sourceType.indexOf(name) != -1) {
                target.setAttribute(name, source.getAttribute(name));
            }
        }
    }

    @Override
    public void write(SimpleFeature newFeature) throws IOException {
        buffer.add(newFeature);
        // With the default of 1000, the 1000th write sends 1000 features to the store and empties
        // the buffer, so at most 1000 are ever held.
        if (buffer.size() >= flushInterval) {
            flush();
        }
    }

    /** Adds the held features to the store, within the transaction. */
    void flush() throws IOException {
        // Also runs from close when the buffer may be empty or only partly full.
        featureStore.addFeatures(buffer);
        buffer.clear();
    }

    @Override
    public void rollback(Exception cause) throws IOException {
        LOGGER.log(Level.WARNING, cause.getMessage(), cause);
        // The buffer is cleared first so that close's flush does not add the discarded features
        // after the rollback.
        buffer.clear();
        transaction.rollback();
    }

    @Override
    public void close(SimpleFeatureIterator srcIter) throws IOException {
        if (srcIter != null) {
            srcIter.close();
        }
        close();
    }

    @Override
    public void close() throws IOException {
        try {
            // Flushing before commit puts the last, partial batch into the commit; finally closes
            // the transaction and resets the store even when flush or commit throws.
            flush();
            transaction.commit();
        } finally {
            transaction.close();
            featureStore.setTransaction(Transaction.AUTO_COMMIT);
        }
    }

    @Override
    public SimpleFeatureSource getFeatureSource() {
        return featureStore;
    }
}
