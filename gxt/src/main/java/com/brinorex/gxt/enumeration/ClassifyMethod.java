package com.brinorex.gxt.enumeration;

/**
 * How a numeric field is split into classes.
 */
public enum ClassifyMethod {
	NaturalBreaks, Quantile, EqualInterval, StandardDeviation
}
