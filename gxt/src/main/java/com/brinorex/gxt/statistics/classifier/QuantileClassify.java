/*
 * Walks the ascending values once, adding up frequencies until the running count would reach each
 * fraction i / binCount of the total; index carries over, so breaks never decrease.
 */
package com.brinorex.gxt.statistics.classifier;

/**
 * Classes holding the same number of values: the break of class i is the smallest value at which
 * the count of values up to it reaches i / binCount of all values.
 */
public class QuantileClassify extends DataClassify {

    @Override
    public Double[] classify(double[] values, int[] frequencies, int binCount) {
        long total = 0;
        for (int frequency : frequencies) {
            total += frequency;
        }

        Double[] classBreaks = new Double[binCount + 1];
        classBreaks[0] = values[0];
        long cumulative = 0;
        int index = 0;
        for (int i = 1; i < binCount; i++) {
            // The strict < stops at the first value whose count reaches the target. For values
            // 1..4, once each, with binCount 2, target 2 is reached at value 2, giving 1, 2, 4.
            while (cumulative + frequencies[index] < (double) total * i / binCount) {
                cumulative += frequencies[index++];
            }
            classBreaks[i] = values[index];
        }
        classBreaks[binCount] = values[values.length - 1];
        return classBreaks;
    }
}
