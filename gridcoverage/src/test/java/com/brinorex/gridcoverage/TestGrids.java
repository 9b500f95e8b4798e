/*
 * Builds test coverages by writing an ASCII grid header and the given rows to a file, then reading
 * the file back with GeoTools' ArcGridReader.
 */
package com.brinorex.gridcoverage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.arcgrid.ArcGridReader;

/** Grids for the tests, read from ASCII grid text as the runner reads its .asc inputs. */
public class TestGrids {

	/**
	 * Writes rows (lines of cell values, top row first) to file as an ASCII grid of cell size 10
	 * with its lower left corner at 0,0 and NoData -9, and reads it back.
	 */
	public static GridCoverage2D read(File file, String rows) throws IOException {
		String[] lines = rows.split("\n");
		// ncols counts the tokens of the first line split on single spaces, so values must be
		// separated by one space and every row must have that many. split drops a trailing empty
		// string, so rows may end with a newline.
		Files.writeString(file.toPath(), "ncols " + lines[0].split(" ").length + "\nnrows " + lines.length
				+ "\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value -9\n" + rows + "\n");
		// read(null) reads with the reader's default parameters.
		return new ArcGridReader(file).read(null);
	}
}
