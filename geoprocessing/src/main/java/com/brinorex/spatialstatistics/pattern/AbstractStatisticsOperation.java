/*
 * Shared base for the pattern statistics, holding the spatial settings and the state of one run.
 * readFeatures must run first: it fills features, centroids and values in parallel, with one index
 * per kept feature. distance, spatialWeights and writeFeatures all index those arrays.
 * spatialWeights builds a dense n by n matrix from the concept, the distance method and the band,
 * then standardizes it. writeFeatures copies the kept features to the output with computed Double
 * fields appended, and each run overwrites the state of the previous one.
 */
package com.brinorex.spatialstatistics.pattern;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.enumeration.DistanceMethod;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.Converters;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Base of the pattern statistics: reads the features with their values and builds the spatial
 * weights among them from the spatial concept, the distance method and the standardization.
 * Distances are taken between the centroids of the features, in the units of their CRS.
 */
public abstract class AbstractStatisticsOperation extends AbstractOperator {

    /**
     * How the spatial relationships among features are conceptualized.
     */
    public enum SpatialConcept {
        /** 1 / d, cut off beyond the distance band when one is set. */
        INVERSEDISTANCE,
        /** 1 / d^2, cut off beyond the distance band when one is set. */
        INVERSEDISTANCESQUARED,
        /** 1 within the distance band, 0 beyond. */
        FIXEDDISTANCEBAND,
        /** 1 within the distance band, band / d beyond. */
        ZONEOFINDIFFERENCE,
        /** 1 for features whose geometries touch or overlap, 0 for the others. */
        POLYGONCONTIGUITY
    }

    /**
     * How the weights are scaled: NONE as built, ROW each row to a sum of 1, GLOBAL all weights
     * to a sum of n (the number of features).
     */
    public enum StandardizationMethod {
        NONE, ROW, GLOBAL
    }

    /**
     * Defaults for a run are inverse distance, Euclidean distance, no standardization and a band
     * of 0; the setters change them before a run.
     */
    protected SpatialConcept spatialConceptType = SpatialConcept.INVERSEDISTANCE;

    protected DistanceMethod distanceType = DistanceMethod.Euclidean;

    protected StandardizationMethod standardizationType = StandardizationMethod.NONE;

    protected double distanceBand = 0;

    /** The features read by readFeatures, their centroids and values[field][feature]. */
    protected List<SimpleFeature> features;

    protected Point[] centroids;

    protected double[][] values;

    public void setSpatialConceptType(SpatialConcept spatialConceptType) {
        this.spatialConceptType = spatialConceptType;
    }

    public void setDistanceType(DistanceMethod distanceType) {
        this.distanceType = distanceType;
    }

    public void setStandardizationType(StandardizationMethod standardizationType) {
        this.standardizationType = standardizationType;
    }

    /**
     * Cutoff distance of the inverse distance concepts, and the band of the fixed distance band
     * and zone of indifference concepts; 0 (default) means no cutoff for the former and, for the
     * latter, the least distance that gives every feature a neighbour.
     */
    public void setDistanceBand(double distanceBand) {
        this.distanceBand = distanceBand;
    }

    /**
     * Reads the features that have a geometry and a number in each field (field names match
     * with case ignored); the others are left out.
     */
    protected void readFeatures(SimpleFeatureCollection inputFeatures, String... fields) {
        SimpleFeatureType schema = inputFeatures.getSchema();
        features = new ArrayList<SimpleFeature>();
        List<double[]> rows = new ArrayList<double[]>();
        SimpleFeatureIterator featureIter = inputFeatures.features();
        try {
            // The label lets a missing or non-numeric value skip the whole feature rather than
            // only that field. Converters.convert yields null when the attribute is null or cannot
            // become a Double.
            next: while (featureIter.hasNext()) {
                SimpleFeature feature = featureIter.next();
                Geometry geometry = (Geometry) feature.getDefaultGeometry();
                // Features with no geometry, or an empty one, are dropped because they have no
                // centroid to measure from.
                if (geometry == null || geometry.isEmpty()) {
                    continue;
                }
                double[] row = new double[fields.length];
                for (int k = 0; k < fields.length; k++) {
                    Double value = Converters.convert(feature.getAttribute(FeatureTypes
                            .validateProperty(schema, fields[k])), Double.class);
                    if (value == null) {
                        continue next;
                    }
                    row[k] = value;
                }
                // A feature and its row are added together, so index i names the same feature in
                // every array built below.
                features.add(feature);
                rows.add(row);
            }
        } finally {
            // Closing in finally releases the iterator even when reading throws.
            featureIter.close();
        }
        // The rows are turned into values[field][feature], so one field's column can be passed as
        // a single array, as the chi-square statistic does with values[0] and values[1].
        centroids = new Point[features.size()];
        values = new double[fields.length][features.size()];
        for (int i = 0; i < centroids.length; i++) {
            centroids[i] = ((Geometry) features.get(i).getDefaultGeometry()).getCentroid();
            for (int k = 0; k < fields.length; k++) {
                values[k][i] = rows.get(i)[k];
            }
        }
    }

    /**
     * Distance between the centroids of features i and j by the distance method.
     */
    protected double distance(int i, int j) {
        double dx = Math.abs(centroids[i].getX() - centroids[j].getX());
        double dy = Math.abs(centroids[i].getY() - centroids[j].getY());
        // Any method other than Manhattan is measured as Euclidean; the absolute values matter
        // only to the Manhattan sum. For offsets 3 and 4, Manhattan gives 7 and Euclidean gives 5.
        return distanceType == DistanceMethod.Manhattan ? dx + dy : Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The spatial weights w[i][j] of the features read, by the spatial concept, then
     * standardized. Each feature is its own neighbour with a weight of 1 before the
     * standardization.
     */
    protected double[][] spatialWeights() {
        int n = features.size();
        // For the fixed band and zone of indifference concepts, a band of 0 or less is replaced by
        // the largest nearest-neighbour distance. For features at x = 0, 1 and 5, the nearest
        // distances are 1, 1 and 4, so the band becomes 4 and the feature at 5 still has a
        // neighbour.
        double band = distanceBand;
        if (band <= 0 && (spatialConceptType == SpatialConcept.FIXEDDISTANCEBAND
                || spatialConceptType == SpatialConcept.ZONEOFINDIFFERENCE)) {
            for (int i = 0; i < n; i++) {
                double nearest = Double.POSITIVE_INFINITY;
                for (int j = 0; j < n; j++) {
                    if (j != i) {
                        nearest = Math.min(nearest, distance(i, j));
                    }
                }
                // A lone feature has no other feature to measure, so its infinite nearest distance
                // is left out and the band stays as set.
                if (nearest < Double.POSITIVE_INFINITY) {
                    band = Math.max(band, nearest);
                }
            }
        }

        double[][] w = new double[n][n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i == j) {
                    // With non-negative weights, the diagonal of 1 keeps every row sum at least 1,
                    // so ROW standardization never divides by 0.
                    w[i][j] = 1;
                } else if (spatialConceptType == SpatialConcept.POLYGONCONTIGUITY) {
                    // Contiguity tests the full geometries, not the centroids, and ignores both
                    // the distance method and the band.
                    Geometry geometry = (Geometry) features.get(i).getDefaultGeometry();
                    w[i][j] = geometry.intersects((Geometry) features.get(j).getDefaultGeometry()) ? 1 : 0;
                } else {
                    double d = distance(i, j);
                    switch (spatialConceptType) {
                    case FIXEDDISTANCEBAND:
                        w[i][j] = d <= band ? 1 : 0;
                        break;
                    case ZONEOFINDIFFERENCE:
                        // Beyond the band, the weight falls off as band / d; with a band of 4, a
                        // feature 8 away weighs 0.5.
                        w[i][j] = d <= band ? 1 : band / d;
                        break;
                    case INVERSEDISTANCESQUARED:
                        // For the inverse concepts, a band of 0 or less means no cutoff, since
                        // only a positive band is tested.
                        w[i][j] = band > 0 && d > band ? 0 : 1 / (d * d);
                        break;
                    default:
                        w[i][j] = band > 0 && d > band ? 0 : 1 / d;
                    }
                }
                // The total includes the diagonal, which GLOBAL standardization scales along with
                // the other weights.
                total += w[i][j];
            }
        }

        for (int i = 0; i < n; i++) {
            double rowSum = 0;
            for (int j = 0; j < n; j++) {
                rowSum += w[i][j];
            }
            for (int j = 0; j < n; j++) {
                // For n = 2 and w = [[1, 0.5], [0.5, 1]], ROW gives rows of 2/3 and 1/3, and
                // GLOBAL multiplies every weight by 2 / 3, since the total is 3.
                if (standardizationType == StandardizationMethod.ROW) {
                    w[i][j] /= rowSum;
                } else if (standardizationType == StandardizationMethod.GLOBAL) {
                    w[i][j] *= n / total;
                }
            }
        }
        return w;
    }

    /**
     * Writes each feature read with its attributes and the given Double fields appended,
     * fieldValues[k][i] the value of field k for feature i.
     */
    protected SimpleFeatureSource writeFeatures(SimpleFeatureType inputSchema, String[] fieldNames,
            double[][] fieldValues) throws IOException {
        // The output schema is built from the input one with the same geometry binding and
        // getOutputTypeName, then gains one Double field per name, in the order of fieldValues.
        SimpleFeatureType schema = FeatureTypes.build(inputSchema, getOutputTypeName(),
                inputSchema.getGeometryDescriptor().getType().getBinding());
        for (String name : fieldNames) {
            schema = FeatureTypes.add(schema, name, Double.class);
        }

        IFeatureInserter featureWriter = getFeatureWriter(schema);
        try {
            // Features are written in the order readFeatures kept them, which is the order of the
            // value columns.
            for (int i = 0; i < features.size(); i++) {
                SimpleFeature newFeature = featureWriter.buildFeature(null);
                featureWriter.copyAttributes(features.get(i), newFeature, true);
                for (int k = 0; k < fieldNames.length; k++) {
                    newFeature.setAttribute(fieldNames[k], fieldValues[k][i]);
                }
                featureWriter.write(newFeature);
            }
        } catch (IOException e) {
            // An IOException while writing goes to rollback instead of being thrown, and the
            // writer is closed either way before its feature source is returned.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close();
        }
        return featureWriter.getFeatureSource();
    }
}
