/*
 * Subclasses compute breaks from sorted distinct values with counts. The feature overload gathers
 * finite property values, sorts them, and passes each value with a count of 1 to the abstract
 * classify. getClassifier picks a subclass per ClassifyMethod.
 */
package com.brinorex.gxt.statistics.classifier;

import com.brinorex.gxt.enumeration.ClassifyMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.opengis.filter.expression.Expression;

/**
 * Splits a set of numeric values into classes.
 */
public abstract class DataClassify {

    /**
     * Class breaks of a data set given as its distinct values in ascending order, each occurring
     * frequencies times: binCount + 1 values, the minimum first, the maximum last and the upper
     * bound of each class between them.
     */
    public abstract Double[] classify(double[] values, int[] frequencies, int binCount);

    /**
     * Class breaks of a numeric property of features. Features whose value is null, NaN or
     * infinite are left out.
     */
    public Double[] classify(SimpleFeatureCollection features, String propertyName, int binCount) {
        // The value is converted to Double; a value that cannot be converted gives null and is
        // skipped.
        Expression attrExpr = CommonFactoryFinder.getFilterFactory2(null).property(propertyName);
        List<Double> valueList = new ArrayList<Double>();
        // try-with-resources closes the iterator even when evaluation throws.
        try (SimpleFeatureIterator featureIter = features.features()) {
            while (featureIter.hasNext()) {
                Double value = attrExpr.evaluate(featureIter.next(), Double.class);
                if (value != null && !value.isNaN() && !value.isInfinite()) {
                    valueList.add(value);
                }
            }
        }
        // Sorted because classify expects ascending values. Duplicates are not merged: 4, 2, 4
        // becomes values [2, 4, 4] with counts [1, 1, 1].
        Collections.sort(valueList);

        double[] values = new double[valueList.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = valueList.get(i);
        }
        int[] frequencies = new int[values.length];
        Arrays.fill(frequencies, 1);
        return classify(values, frequencies, binCount);
    }

    /**
     * The classifier of a method; deviationInterval is used by StandardDeviation only.
     */
    public static DataClassify getClassifier(ClassifyMethod method, double deviationInterval) {
        // Any method without its own case falls to EqualInterval; a null method throws
        // NullPointerException at the switch.
        switch (method) {
        case NaturalBreaks:
            return new NaturalBreaksClassify();
        case Quantile:
            return new QuantileClassify();
        case StandardDeviation:
            // Only this classifier receives deviationInterval; the others ignore it.
            return new StandardDeviationClassify(deviationInterval);
        default:
            return new EqualIntervalClassify();
        }
    }
}
