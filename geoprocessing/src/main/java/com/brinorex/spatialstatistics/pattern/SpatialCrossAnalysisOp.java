package com.brinorex.spatialstatistics.pattern;

/**
 * Spatial cross analysis; holds the result type that SpatialCrossAnalysisPPIO writes as XML.
 */
public class SpatialCrossAnalysisOp {

    /**
     * The result of a spatial cross analysis, written by SpatialCrossAnalysisPPIO under the root
     * element SA_SpatialCrossAnalysis.
     */
    public static class SpatialCrossResult {
    }
}
