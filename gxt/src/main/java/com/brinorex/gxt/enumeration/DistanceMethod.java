package com.brinorex.gxt.enumeration;

/**
 * How the distance between two features is measured: straight line, or the sum of the x and y
 * differences.
 */
public enum DistanceMethod {
	Euclidean, Manhattan
}
