/*
 * Carries the per-class statistics items of a reclassified coverage; the nested
 * ReclassStatisticsResult only holds the list that another part of the program fills.
 */
package com.brinorex.gridcoverage.statistics;

import java.util.List;

import com.brinorex.gxt.statistics.StatisticsProcessResult;

/**
 * Statistics of the classes of a reclassified coverage.
 */
public class RasterReclassStatisticsOp {

	/**
	 * The statistics of each class, one histogram item a class, as ReclassStatisticsProcessPPIO
	 * writes them.
	 */
	public static class ReclassStatisticsResult {

		/**
		 * Package-private and set to the very list given to the constructor, not a copy, so later
		 * changes to that list show here.
		 */
		List<StatisticsProcessResult> histogramItems;

		public ReclassStatisticsResult(List<StatisticsProcessResult> histogramItems) {
			this.histogramItems = histogramItems;
		}
	}
}
