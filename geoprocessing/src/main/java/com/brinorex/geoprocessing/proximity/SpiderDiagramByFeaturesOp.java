/*
 * Connects each destination to its nearest origin. The origins go into an STRtree by envelope, and
 * for every destination writeLines receives a list holding the one origin found by
 * nearestNeighbour, which uses the length of the line getLine would draw as its distance. When
 * there are no origins, every destination gets no lines.
 */
package com.brinorex.geoprocessing.proximity;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.ItemDistance;
import org.locationtech.jts.index.strtree.STRtree;

import java.io.IOException;
import java.util.Collections;

import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Spider diagram by nearest hub: a line from the nearest origin feature to each destination
 * feature, nearest as the lines are drawn (by centroid or by nearest points).
 */
public class SpiderDiagramByFeaturesOp extends AbstractSpiderDiagramOp {

    public SimpleFeatureSource execute(SimpleFeatureCollection originFeatures,
            SimpleFeatureCollection destFeatures) throws IOException {
        // Every origin is inserted before the first query, because an STRtree takes no inserts
        // once it has been queried.
        STRtree origins = new STRtree();
        for (SimpleFeature origin : DataUtilities.list(originFeatures)) {
            origins.insert(((Geometry) origin.getDefaultGeometry()).getEnvelopeInternal(), origin);
        }
        // The envelope distance the tree bounds by is never above the line length.
        ItemDistance lineLength = (a, b) -> getLine((SimpleFeature) a.getItem(),
                (SimpleFeature) b.getItem()).getLength();
        // isEmpty is checked first, because an empty tree has no neighbour to return. When two
        // origins are equally near, this code does not fix which one is chosen.
        return writeLines(originFeatures, destFeatures, dest -> origins.isEmpty()
                ? Collections.<SimpleFeature> emptyList()
                : Collections.singletonList((SimpleFeature) origins.nearestNeighbour(
                        ((Geometry) dest.getDefaultGeometry()).getEnvelopeInternal(), dest, lineLength)));
    }
}
