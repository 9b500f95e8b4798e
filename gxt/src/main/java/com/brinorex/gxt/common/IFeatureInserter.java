package com.brinorex.gxt.common;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Writes the features of an operation's result into its output store. The usual sequence is
 * buildFeature, set its values, write; rollback on an error; close when done (in a finally
 * block); then getFeatureSource to read the result.
 */
public interface IFeatureInserter {

    /**
     * Sets how many written features are held before they go to the store in one batch.
     */
    void setFlushInterval(int flushInterval);

    /**
     * Makes a new, empty feature of the output type.
     *
     * @param id feature ID, or null for a generated one
     */
    SimpleFeature buildFeature(String id);

    /**
     * Copies the values of source into the attributes of target that have the same name. The
     * default geometry is copied only when copyGeometry is true.
     */
    void copyAttributes(SimpleFeature source, SimpleFeature target, boolean copyGeometry);

    /**
     * Adds the feature to the output.
     */
    void write(SimpleFeature newFeature) throws IOException;

    /**
     * Logs the cause and discards the features written so far; close still ends the writing.
     */
    void rollback(Exception cause) throws IOException;

    /**
     * Closes the source iterator (when not null) and then this inserter, as close().
     */
    void close(SimpleFeatureIterator srcIter) throws IOException;

    /**
     * Sends the features still held to the store, commits them and ends the writing.
     */
    void close() throws IOException;

    /**
     * The written features, read from the output store.
     */
    SimpleFeatureSource getFeatureSource();
}
