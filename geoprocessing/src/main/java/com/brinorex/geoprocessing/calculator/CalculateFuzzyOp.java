/*
 * Holds the two choices a fuzzy membership calculation reads: the curve between the control
 * points, and whether membership rises or falls with the value.
 */
package com.brinorex.geoprocessing.calculator;

/**
 * The settings of a fuzzy membership: the shape of the membership function and its direction
 * (see RasterFuzzyOp, which computes the memberships of a coverage's cells).
 */
public class CalculateFuzzyOp {

    /** LINEAR: membership grows linearly between the control points; SIGMOIDAL: as a cosine squared. */
    public enum FuzzyFunctionType {
        LINEAR, SIGMOIDAL
    }

    /** INCREASING: membership grows with the value; DECREASING: it falls as the value grows. */
    public enum FuzzyDirectionType {
        INCREASING, DECREASING
    }
}
