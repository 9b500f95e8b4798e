package com.brinorex.gxt;

import org.geotools.data.memory.MemoryDataStore;

/**
 * The in-memory DataStore that operations write their results to unless they are given another
 * output store. GeoTools' MemoryDataStore does the work: each output type is created in it with
 * createSchema and filled through a transaction (see common.FeatureInserter).
 */
public class MemoryDataStore2 extends MemoryDataStore {
}
