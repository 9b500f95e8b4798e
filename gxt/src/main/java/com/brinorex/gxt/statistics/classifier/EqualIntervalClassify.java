/*
 * Splits the span from values[0] to the last value (so values must be ascending) into binCount
 * equal steps: min 0, max 10, binCount 4 give 0, 2.5, 5, 7.5, 10.
 */
package com.brinorex.gxt.statistics.classifier;

/**
 * Classes of equal width between the minimum and the maximum.
 */
public class EqualIntervalClassify extends DataClassify {

    @Override
    public Double[] classify(double[] values, int[] frequencies, int binCount) {
        double minimum = values[0];
        double maximum = values[values.length - 1];

        Double[] classBreaks = new Double[binCount + 1];
        for (int i = 0; i < binCount; i++) {
            classBreaks[i] = minimum + (maximum - minimum) * i / binCount;
        }
        // Assigned rather than computed, so rounding never leaves the top break short of the
        // maximum.
        classBreaks[binCount] = maximum;
        return classBreaks;
    }
}
