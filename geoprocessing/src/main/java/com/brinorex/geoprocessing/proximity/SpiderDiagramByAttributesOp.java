/*
 * Links origin and destination features that have equal key values. The origins are grouped in a
 * hash map by their key attribute, and writeLines asks, for each destination, which origins to
 * draw lines from. Keys match by Java equals on the attribute values, so an Integer 1 and a Long 1
 * do not match.
 */
package com.brinorex.geoprocessing.proximity;

import com.brinorex.gxt.FeatureTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Spider diagram by key: a line from each origin feature to each destination feature whose
 * destination key value equals the origin's key value.
 */
public class SpiderDiagramByAttributesOp extends AbstractSpiderDiagramOp {

    public SimpleFeatureSource execute(SimpleFeatureCollection originFeatures, String originKey,
            SimpleFeatureCollection destFeatures, String destKey) throws IOException {
        String originField = FeatureTypes.validateProperty(originFeatures.getSchema(), originKey);
        String destField = FeatureTypes.validateProperty(destFeatures.getSchema(), destKey);

        // Origins that share a key stay in input order in one list. A null key is a valid map key,
        // so origins without a value group together and match destinations without one.
        Map<Object, List<SimpleFeature>> origins = new HashMap<Object, List<SimpleFeature>>();
        for (SimpleFeature origin : DataUtilities.list(originFeatures)) {
            Object key = origin.getAttribute(originField);
            if (!origins.containsKey(key)) {
                origins.put(key, new ArrayList<SimpleFeature>());
            }
            origins.get(key).add(origin);
        }
        // A destination whose key no origin has gets an empty list, and so no lines.
        return writeLines(originFeatures, destFeatures, dest -> origins.getOrDefault(
                dest.getAttribute(destField), Collections.<SimpleFeature> emptyList()));
    }
}
