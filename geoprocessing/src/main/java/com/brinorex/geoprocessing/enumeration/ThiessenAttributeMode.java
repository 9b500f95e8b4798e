/*
 * Selects how much point data each Thiessen polygon carries over.
 */
package com.brinorex.geoprocessing.enumeration;

/**
 * Attributes that Thiessen polygons take from their points: only the feature ID, or all of them.
 */
public enum ThiessenAttributeMode {
    ONLY_FID, ALL
}
