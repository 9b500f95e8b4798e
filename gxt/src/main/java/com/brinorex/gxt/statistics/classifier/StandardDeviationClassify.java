/*
 * Computes the frequency-weighted mean and the population standard deviation in one pass. It then
 * spaces the inner breaks evenly about the mean and clamps them to the value range; the end breaks
 * are always the first and last values.
 */
package com.brinorex.gxt.statistics.classifier;

/**
 * Classes deviationInterval standard deviations wide, centred on the mean: with binCount classes
 * the breaks lie at mean + (i - binCount / 2) * deviationInterval * standard deviation, kept
 * within the minimum and the maximum. The standard deviation is that of the whole population.
 */
public class StandardDeviationClassify extends DataClassify {

    double deviationInterval;

    public StandardDeviationClassify(double deviationInterval) {
        this.deviationInterval = deviationInterval;
    }

    @Override
    public Double[] classify(double[] values, int[] frequencies, int binCount) {
        double count = 0, sum = 0, sumSquares = 0;
        for (int i = 0; i < values.length; i++) {
            count += frequencies[i];
            sum += values[i] * frequencies[i];
            sumSquares += values[i] * values[i] * frequencies[i];
        }
        double mean = sum / count;
        // Math.max keeps rounding from giving a tiny negative variance and so a NaN root.
        double stdDev = Math.sqrt(Math.max(0, sumSquares / count - mean * mean));

        double minimum = values[0];
        double maximum = values[values.length - 1];
        Double[] classBreaks = new Double[binCount + 1];
        classBreaks[0] = minimum;
        for (int i = 1; i < binCount; i++) {
            // Mean 50, deviation 10, interval 1 and binCount 4 give 40, 50, 60; binCount 3 gives
            // 45, 55, since dividing by 2.0 keeps the half.
            double value = mean + (i - binCount / 2.0) * deviationInterval * stdDev;
            classBreaks[i] = Math.min(maximum, Math.max(minimum, value));
        }
        classBreaks[binCount] = maximum;
        return classBreaks;
    }
}
