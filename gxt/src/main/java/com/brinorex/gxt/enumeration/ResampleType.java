package com.brinorex.gxt.enumeration;

/**
 * Interpolation used when a raster is resampled to another cell size.
 */
public enum ResampleType {
	NEAREST, BILINEAR, BICUBIC
}
