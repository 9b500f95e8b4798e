/*
 * Selects which of two JTS simplifiers a generalization step applies.
 */
package com.brinorex.geoprocessing.enumeration;

/**
 * JTS simplification used to generalize geometries: Douglas-Peucker, or topology preserving.
 */
public enum SimplifyMethod {
    DouglasPeucker, TopologyPreserving
}
