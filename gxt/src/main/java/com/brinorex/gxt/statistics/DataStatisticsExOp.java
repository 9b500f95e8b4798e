/*
 * Names a group of values and gives its summary statistics in one readable line.
 */
package com.brinorex.gxt.statistics;

/**
 * Holds the result entry of the extended statistics, one for each named group of values.
 */
public class DataStatisticsExOp {

    /**
     * The summary statistics of one named group of values.
     */
    public static class StatisticsEx extends StatisticsProcessResult {

        /**
         * The group label; it is used only by toString.
         */
        String name;

        public StatisticsEx(String name, int count, double minimum, double maximum, double sum,
                double mean, double standardDeviation) {
            super(count, minimum, maximum, sum, mean, standardDeviation);
            this.name = name;
        }

        @Override
        public String toString() {
            // Builds text such as "roads: count=3, minimum=1.0, ..."; the superclass fields are
            // package-private and can be read here because both classes share a package.
            return name + ": count=" + count + ", minimum=" + minimum + ", maximum=" + maximum + ", sum="
                    + sum + ", mean=" + mean + ", standardDeviation=" + standardDeviation;
        }
    }
}
