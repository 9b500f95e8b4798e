/*
 * Stand-in for gt-shapefile's ShpFiles (gt-shapefile is not served): the files of one shapefile,
 * named after its .shp file.
 */
package org.geotools.data.shapefile;

import java.io.File;

public class ShpFiles {
	private final String base;

	private final boolean upperCase;

	/** @param fileName the .shp file; the other files take its base name and the case of its extension */
	public ShpFiles(String fileName) {
		this.base = fileName.substring(0, fileName.length() - 4);
		this.upperCase = fileName.endsWith(".SHP");
	}

	File getFile(ShpFileType type) {
		return new File(base + (upperCase ? type.extension.toUpperCase() : type.extension));
	}

	/** Deletes every existing file of this shapefile. */
	public void delete() {
		for (ShpFileType type : ShpFileType.values()) {
			getFile(type).delete();
		}
	}

	/** A temporary file beside the file of the type; StorageFile.replaceOriginals moves it into place. */
	public StorageFile getStorageFile(ShpFileType type) {
		return new StorageFile(getFile(type));
	}
}
