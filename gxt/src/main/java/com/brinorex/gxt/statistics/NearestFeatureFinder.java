package com.brinorex.gxt.statistics;

import com.brinorex.gxt.geometry.TaggedGeometry;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.index.SpatialIndex;
import org.locationtech.jts.index.strtree.STRtree;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.factory.GeoTools;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * 最邻近要素查找器。
 *
 */
public class NearestFeatureFinder {
    protected final static Logger LOGGER = Logging.getLogger(NearestFeatureFinder.class);

    /** The spatialIndex of Geometry STRtree */
    SpatialIndex spatialIndex = new STRtree();

    GeometryFactory gf = JTSFactoryFinder.getGeometryFactory(GeoTools.getDefaultHints());

    int featureCount = 0;

    /** tagged field index.*/
    int idxField = -1;

    /**
     * Constructor of NearestFeatureFinder.
     * <li>Build geometry spatial index with condtions
     * @param features
     * @param filter
     */
    public NearestFeatureFinder(SimpleFeatureSource features, Filter filter){
        // A null filter becomes Filter.INCLUDE in the delegated constructor, so every feature is
        // indexed.
        this(features, filter, null);
    }

    /**
     * Constructor of NearestFeatureFinder.
     * <li>Build geometry spatial index with condtions, with tagged text field.
     * @param features
     * @param filter
     * @param tagField
     */
    public NearestFeatureFinder(SimpleFeatureSource features, Filter filter, String tagField){
        filter = filter != null ? filter : Filter.INCLUDE;
        try {
            buildIndex(features.getFeatures(filter), tagField);
        }catch (IOException e){
            // A read failure fails the construction, rather than giving a finder with an empty index.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Constructor of NearestFeatureFinder.
     * <li>Build geometry spatial index.
     * @param features
     */
    public NearestFeatureFinder(SimpleFeatureCollection features){
        this(features, null);
    }

    /**
     * Constructor of NearestFeatureFinder.
     * <li>Build geometry spatial index with tagged text field.
     * @param features
     * @param tagField
     */
    public NearestFeatureFinder(SimpleFeatureCollection features, String tagField) {
        buildIndex(features, tagField);
    }

    /**
     * 获得索引要素数量。
     * @return
     */
    public int getFeatureCount(){
        return this.featureCount;
    }

    /**
     * 查找外包矩形与几何范围相交的要素。
     * @param geometry
     * @return
     */
    public List<TaggedGeometry> getClosestGeometries(Geometry geometry){
        // This matches envelopes against envelopes only, so results can include features that do
        // not touch the geometry itself.
        Envelope searchEnv = geometry.getEnvelopeInternal();
        return getClosestGeometries(searchEnv);
    }

    /**
     * 查找邻近范围内的所有要素。
     * @param geometry
     * @param distance 邻近范围。
     * @return
     */
    public List<TaggedGeometry> getClosestGeometries(Geometry geometry, double distance){
        // The buffer's envelope is only a coarse index query. The exact intersects test then drops
        // candidates whose envelope alone overlapped.
        Geometry bufGeom = geometry.buffer(distance);
        List<TaggedGeometry> nodeList = getClosestGeometries(bufGeom.getEnvelopeInternal());

        List<TaggedGeometry> resultList = new ArrayList<TaggedGeometry>();
        for(TaggedGeometry curNode: nodeList){
            if(bufGeom.intersects(curNode.getGeometry())){
                resultList.add(curNode);
            }
        }
        return resultList;
    }

    public List<TaggedGeometry> getClosestGeometries(Coordinate coordinate, double distance){
        return getClosestGeometries(gf.createPoint(coordinate),distance);
    }

    /**
     * The index holds only TaggedGeometry entries, so the raw list from the STRtree query holds
     * that type. An STRtree builds itself on its first query and rejects later inserts, so all
     * inserts happen in the constructors.
     */
    public List<TaggedGeometry> getClosestGeometries(Envelope search){
        List<TaggedGeometry> foundSpatials = spatialIndex.query(search);
        return foundSpatials;
    }

    /**
     * Counts and indexes every feature by its envelope. Each is tagged with the named attribute's
     * value, or with the feature ID when no field is given or the field is absent.
     */
    private void buildIndex(SimpleFeatureCollection features, String namedField){
        //build spatial index.
        featureCount = 0;

        /* 查询属性字段名称 */
        if(namedField != null && namedField.length() > 0){
            // indexOf gives -1 for an unknown field name, which keeps the feature ID as the tag.
            idxField = features.getSchema().indexOf(namedField);
        }

        SimpleFeatureIterator featureIter = features.features();
        try {
            while (featureIter.hasNext()){
                SimpleFeature feature = featureIter.next();

                Geometry geometry = (Geometry)feature.getDefaultGeometry();
                Object tagValue = feature.getID();
                if(idxField != -1) tagValue = feature.getAttribute(idxField);

                TaggedGeometry tg = new TaggedGeometry(geometry);
                tg.setTagValue(tagValue);
                spatialIndex.insert(geometry.getEnvelopeInternal(), tg);
                featureCount ++;
            }
        }finally {
            // Closing in finally releases the iterator even when a feature fails to index.
            featureIter.close();
        }
    }
}
