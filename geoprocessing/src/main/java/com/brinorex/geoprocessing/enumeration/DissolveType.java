/*
 * Two-valued switch for whether separate outputs get merged.
 */
package com.brinorex.geoprocessing.enumeration;

/**
 * Whether the buffers of an operation are dissolved: None keeps one buffer a feature, All merges
 * them into one.
 */
public enum DissolveType {
    None, All
}
