/*
 * Stand-in for gt-shapefile's ShpFileType (gt-shapefile is not served): the files of a shapefile
 * that this build writes.
 */
package org.geotools.data.shapefile;

/**
 * The extension here keeps its dot; in GeoTools, extension has no dot and extensionWithPeriod has
 * it.
 */
public enum ShpFileType {
	SHP, SHX, DBF, PRJ;

	/** The file extension with its dot, lower case. */
	public final String extension = "." + name().toLowerCase();
}
