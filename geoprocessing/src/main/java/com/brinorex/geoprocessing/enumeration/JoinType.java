/*
 * Two-valued option an attribute join reads to decide what unmatched features do.
 */
package com.brinorex.geoprocessing.enumeration;

/**
 * Which features an attribute join keeps: KEEP_ALL keeps every feature (the joined attributes of
 * an unmatched one are null), KEEP_COMMON only the features that have a matching row.
 */
public enum JoinType {
    KEEP_ALL, KEEP_COMMON
}
