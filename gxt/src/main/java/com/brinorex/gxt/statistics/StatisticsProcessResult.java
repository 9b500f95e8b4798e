/*
 * A plain value holder whose package-private fields StatisticsEx reads in toString.
 */
package com.brinorex.gxt.statistics;

/**
 * Summary statistics of a set of values, as the statistics processes give them. Written as XML by
 * StatisticsProcessPPIO, each field an element of its own.
 */
public class StatisticsProcessResult {

    int count;

    double minimum;

    double maximum;

    double sum;

    double mean;

    double standardDeviation;

    public StatisticsProcessResult(int count, double minimum, double maximum, double sum, double mean,
            double standardDeviation) {
        this.count = count;
        this.minimum = minimum;
        this.maximum = maximum;
        this.sum = sum;
        this.mean = mean;
        this.standardDeviation = standardDeviation;
    }
}
