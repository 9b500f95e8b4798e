/*
 * Finds the breaks by dynamic programming over the ascending values, each weighted by its
 * frequency. For every prefix of l values and every class count j, it keeps the cheapest split and
 * where that split's last class starts. It then walks those starts back from the full range to
 * read the breaks. A prefix's costs rest on those of shorter prefixes, so l must run upward.
 */
package com.brinorex.gxt.statistics.classifier;

/**
 * Jenks natural breaks: the classes whose summed squared deviations from their class means are
 * least. With fewer distinct values than binCount, each value is a class of its own.
 */
public class NaturalBreaksClassify extends DataClassify {

    @Override
    public Double[] classify(double[] values, int[] frequencies, int binCount) {
        int valueCount = values.length;
        // Capped at the value count, so the array returned may be shorter than binCount + 1.
        int classCount = Math.min(binCount, valueCount);

        // lower[l][j]: the first value (1-based) of the last class when values 1..l form j classes;
        // variance[l][j]: the least summed squared deviation of that split.
        int[][] lower = new int[valueCount + 1][classCount + 1];
        double[][] variance = new double[valueCount + 1][classCount + 1];
        // variance[1][j] stays 0, and every longer prefix starts at infinity, so the first real
        // split always replaces it.
        for (int j = 1; j <= classCount; j++) {
            lower[1][j] = 1;
            for (int l = 2; l <= valueCount; l++) {
                variance[l][j] = Double.POSITIVE_INFINITY;
            }
        }

        for (int l = 2; l <= valueCount; l++) {
            double sum = 0, sumSquares = 0, weight = 0, deviation = 0;
            // Grows the last class downward from l with running weighted sums, so each class cost
            // costs O(1); deviation is the weighted sum of squared deviations of values first..l.
            for (int first = l; first >= 1; first--) {
                double value = values[first - 1];
                int frequency = frequencies[first - 1];
                sum += value * frequency;
                sumSquares += value * value * frequency;
                weight += frequency;
                deviation = sumSquares - sum * sum / weight;
                if (first > 1) {
                    for (int j = 2; j <= classCount; j++) {
                        // With >=, a later and smaller first wins a tie, giving the longer last
                        // class.
                        if (variance[l][j] >= deviation + variance[first - 1][j - 1]) {
                            lower[l][j] = first;
                            variance[l][j] = deviation + variance[first - 1][j - 1];
                        }
                    }
                }
            }
            // The inner loop ends at first = 1, so deviation now covers values 1..l: the cost of a
            // single class.
            lower[l][1] = 1;
            variance[l][1] = deviation;
        }

        Double[] classBreaks = new Double[classCount + 1];
        classBreaks[0] = values[0];
        classBreaks[classCount] = values[valueCount - 1];
        int last = valueCount;
        for (int j = classCount; j >= 2; j--) {
            // lower - 2 is the 0-based index of the value just before the last class. For values
            // 1, 2, 10, 11, each once, in two classes, lower[4][2] is 3, so the break is values[1]
            // = 2 and the result is 1, 2, 11.
            classBreaks[j - 1] = values[lower[last][j] - 2];
            last = lower[last][j] - 1;
        }
        return classBreaks;
    }
}
