/*
 * Writes a grid coverage to a file as an ArcGrid ASCII grid through the GeoTools ArcGrid writer
 * and reports the outcome as a boolean. The stream opened here is closed again in the finally
 * block. Argument and I/O failures are logged at FINER and give false, while other exceptions
 * propagate.
 */
package com.brinorex.gridcoverage.conversion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.arcgrid.ArcGridFormat;
import org.geotools.parameter.Parameter;
import org.geotools.util.logging.Logging;
import org.opengis.coverage.grid.GridCoverageWriter;
import org.opengis.parameter.GeneralParameterValue;

public class RasterToASCIIOp {
	protected static final Logger LOGGER = Logging
			.getLogger(RasterToASCIIOp.class);
	
	public boolean execute(GridCoverage2D inputGc, File outFile) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			ArcGridFormat agFormat = new ArcGridFormat();
			GridCoverageWriter gcWriter = agFormat.getWriter(fos);
			
			// FORCE_CELLSIZE set to true asks the writer to emit square cells in the ASCII header.
			Parameter<Boolean> forceSquareCells = new Parameter<Boolean>(
					ArcGridFormat.FORCE_CELLSIZE, Boolean.TRUE);
			gcWriter.write(inputGc, new GeneralParameterValue[] {forceSquareCells });
			fos.flush();
			fos.close();
			return true;
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				// the write's own result stands
			}
		}
		// Reached only after a caught exception, because the success path returns true from inside
		// the try.
		return false;
	}
}
