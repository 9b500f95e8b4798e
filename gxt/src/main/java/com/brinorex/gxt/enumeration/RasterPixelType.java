package com.brinorex.gxt.enumeration;

/**
 * Sample type of a raster's cells.
 */
public enum RasterPixelType {
	BYTE, SHORT, INTEGER, FLOAT, DOUBLE
}
