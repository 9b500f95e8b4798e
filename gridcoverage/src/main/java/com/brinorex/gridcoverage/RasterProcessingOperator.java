/*
 * Shared machinery for raster operations. A subclass first fixes the output grid, either from a
 * coverage through the two-argument createDiskMemImage or from bounds through
 * initializeRasterEnvironment. It then fills a DiskMemImage cell by cell and wraps it with
 * createGridCoverage. Extent, CellSize and NoData are the state these steps share, so the grid
 * must be fixed before cellBounds, the one-argument createDiskMemImage or the DoubleBinaryOperator
 * createGridCoverage run. Feature output goes through getTransactionFeatureStore to the lazily
 * created store under the output type name.
 */
package com.brinorex.gridcoverage;

import java.awt.Color;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import org.geotools.coverage.Category;
import org.geotools.coverage.GridSampleDimension;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.coverage.util.CoverageUtilities;
import org.geotools.data.DataStore;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.NumberRange;
import org.jaitools.tiledimage.DiskMemImage;
import org.locationtech.jts.geom.Envelope;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.gxt.MemoryDataStore2;
import com.brinorex.gxt.common.FeatureInserter;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.enumeration.RasterPixelType;

/**
 * Base of the raster operations. It holds the output of the operations that write features (a
 * DataStore and a type name, by default a new MemoryDataStore2 and the operation's class name),
 * the NoData value, cell size and extent of the grid being processed, and makes writable images on
 * a coverage's grid and coverages over them.
 */
public abstract class RasterProcessingOperator {
	/** NoData value of the grid being processed. */
	protected double NoData = Double.NaN;

	/** Cell size of the grid being processed, in map units. */
	protected double CellSize = 0.0;

	/** Extent of the grid being processed; createDiskMemImage sets it to the source's. */
	protected ReferencedEnvelope Extent = null;

	/** The DataBuffer type of each RasterPixelType, in its order. */
	static final int[] dataTypes = { DataBuffer.TYPE_BYTE, DataBuffer.TYPE_SHORT, DataBuffer.TYPE_INT,
			DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE };

	/**
	 * Filled in by the caller before an operation runs; initializeRasterEnvironment reads it.
	 */
	RasterEnvironment rasterEnvironment = new RasterEnvironment();

	/**
	 * Null until set, or until getOutputDataStore creates the default.
	 */
	DataStore outputDataStore = null;

	/**
	 * Null until set, or until getOutputTypeName first fills it.
	 */
	String outputTypeName = null;

	/** The extent and cell size the output grid of the operation takes. */
	public RasterEnvironment getRasterEnvironment() {
		return rasterEnvironment;
	}

	/**
	 * Sets Extent and CellSize for an output grid: the environment's extent when set, else bounds
	 * (e.g. the input features' bounds); the environment's cell size when above 0, else the shorter
	 * side of the extent divided by 250. Extent then grows at its right and bottom sides to whole
	 * cells (a ratio within 1e-9 of a whole number counts as that number), so its upper left corner
	 * stays the grid's origin.
	 */
	protected void initializeRasterEnvironment(ReferencedEnvelope bounds) {
		ReferencedEnvelope extent = rasterEnvironment.getExtent() == null ? bounds : rasterEnvironment.getExtent();
		CellSize = rasterEnvironment.getCellSize() > 0 ? rasterEnvironment.getCellSize()
				: Math.min(extent.getWidth(), extent.getHeight()) / 250.0;
		// Example: an extent 1000 wide and 600 high with no cell size set gives CellSize 600 / 250
		// = 2.4, columns ceil(416.67) = 417 and rows 250. The 1e-9 keeps a quotient such as
		// 250.0000000001 from rounding up to 251. max(1, ...) gives a zero-length side one cell.
		int columns = (int) Math.max(1, Math.ceil(extent.getWidth() / CellSize - 1e-9));
		int rows = (int) Math.max(1, Math.ceil(extent.getHeight() / CellSize - 1e-9));
		// In the example, max X becomes minX + 417 * 2.4 = minX + 1000.8, while min Y stays put
		// since 250 rows fit exactly. The max and min keep the grid from ever ending short of the
		// bounds.
		Extent = new ReferencedEnvelope(extent.getMinX(), Math.max(extent.getMaxX(), extent.getMinX() + columns * CellSize),
				Math.min(extent.getMinY(), extent.getMaxY() - rows * CellSize), extent.getMaxY(), extent.getCoordinateReferenceSystem());
	}

	/**
	 * The bounds of cell (col, row) of the grid over Extent (see createDiskMemImage); the last
	 * column and row reach Extent's edges, which rounding may miss.
	 */
	protected Envelope cellBounds(int col, int row) {
		// Columns run right from min X and rows run down from max Y, so cell (0, 0) is the upper
		// left one.
		double x = Extent.getMinX() + col * CellSize, y = Extent.getMaxY() - row * CellSize;
		// The last index uses the same rounded count as createDiskMemImage. With 417 columns,
		// column 416 ends exactly at Extent's max X rather than at a recomputed sum carrying
		// rounding error.
		return new Envelope(x, col == (int) Math.round(Extent.getWidth() / CellSize) - 1 ? Extent.getMaxX() : x + CellSize,
				row == (int) Math.round(Extent.getHeight() / CellSize) - 1 ? Extent.getMinY() : y - CellSize, y);
	}

	/**
	 * Makes a one-band writable image of the given sample type over Extent in cells of CellSize
	 * (see initializeRasterEnvironment): cell (0, 0) is the upper left one.
	 */
	protected DiskMemImage createDiskMemImage(RasterPixelType transferType) {
		// Rounded, not truncated: Extent already spans whole cells, and only floating error
		// separates the quotient from an integer.
		int columns = (int) Math.round(Extent.getWidth() / CellSize);
		int rows = (int) Math.round(Extent.getHeight() / CellSize);
		// dataTypes is indexed by ordinal, so RasterPixelType must keep the order BYTE, SHORT,
		// INTEGER, FLOAT, DOUBLE. Tiles are capped at 512 cells a side.
		SampleModel sm = RasterFactory.createBandedSampleModel(dataTypes[transferType.ordinal()],
				Math.min(columns, 512), Math.min(rows, 512), 1);
		// Origin and tile grid offset are 0, so image coordinates equal column and row.
		return new DiskMemImage(0, 0, columns, rows, 0, 0, sm, PlanarImage.createColorModel(sm));
	}

	/** The store the output features are written to; a new MemoryDataStore2 unless set. */
	public DataStore getOutputDataStore() {
		// Created once and kept, so later calls, and the inserters built on them, share one store.
		if (outputDataStore == null) {
			outputDataStore = new MemoryDataStore2();
		}
		return outputDataStore;
	}

	public void setOutputDataStore(DataStore outputDataStore) {
		this.outputDataStore = outputDataStore;
	}

	/** The type name of the output features; the operation's class name unless set. */
	public String getOutputTypeName() {
		if (outputTypeName == null) {
			// Uses the runtime class, so each subclass gets its own simple name rather than this
			// base class's.
			outputTypeName = getClass().getSimpleName();
		}
		return outputTypeName;
	}

	public void setOutputTypeName(String outputTypeName) {
		this.outputTypeName = outputTypeName;
	}

	/**
	 * Creates featureType in the output store and gives the inserter that writes to it in one
	 * transaction.
	 */
	protected IFeatureInserter getTransactionFeatureStore(SimpleFeatureType featureType)
			throws IOException {
		// getOutputDataStore creates the default store here when none is set.
		return new FeatureInserter(getOutputDataStore(), featureType);
	}

	/**
	 * Makes a one-band writable image of the given sample type on the grid of srcCoverage (same
	 * bounds and tiles), so that cell (x, y) of the one is cell (x, y) of the other, and sets
	 * Extent to the coverage's envelope.
	 */
	protected DiskMemImage createDiskMemImage(GridCoverage2D srcCoverage, RasterPixelType transferType) {
		RenderedImage src = srcCoverage.getRenderedImage();
		// Same tile size, and below the same bounds and tile grid offsets as the source, so tiles
		// line up cell for cell.
		SampleModel sm = RasterFactory.createBandedSampleModel(dataTypes[transferType.ordinal()],
				src.getTileWidth(), src.getTileHeight(), 1);
		// Only Extent changes here; CellSize and NoData keep whatever was set before.
		Extent = new ReferencedEnvelope(srcCoverage.getEnvelope());
		return new DiskMemImage(src.getMinX(), src.getMinY(), src.getWidth(), src.getHeight(),
				src.getTileGridXOffset(), src.getTileGridYOffset(), sm, PlanarImage.createColorModel(sm));
	}

	/**
	 * Makes a coverage named name over image, georeferenced to extent. Band band gets one category
	 * for the values from minValue to maxValue (0 to 0 when minValue > maxValue: no value cell);
	 * noData is the coverage's NoData value (see RasterHelper.getNoDataValue).
	 */
	protected GridCoverage2D createGridCoverage(CharSequence name, PlanarImage image, int band,
			double noData, double minValue, double maxValue, ReferencedEnvelope extent) {
		// Happens when no cell held a value: the DoubleBinaryOperator overload then passes
		// +Infinity and -Infinity.
		if (minValue > maxValue) {
			minValue = maxValue = 0;
		}
		// One dimension per image band; only the band at index band gets the named categories, and
		// the others get a plain name.
		GridSampleDimension[] bands = new GridSampleDimension[image.getSampleModel().getNumBands()];
		for (int i = 0; i < bands.length; i++) {
			Category values = new Category(name, (Color) null, NumberRange.create(minValue, maxValue));
			// a "No Data" category too, by which writers such as ArcGridWriter find the NoData value,
			// where it lies outside the values
			boolean apart = !Double.isNaN(noData) && (noData < minValue || noData > maxValue);
			bands[i] = i != band ? new GridSampleDimension("band" + i) : new GridSampleDimension(name,
					!apart ? new Category[] { values }
							: new Category[] { values, new Category(Category.NODATA.getName(), new Color(0, 0, 0, 0), noData) }, null);
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		// Set whatever noData is, NaN included, so RasterHelper.getNoDataValue reads back exactly
		// this value.
		CoverageUtilities.setNoDataProperty(properties, noData);
		// The null is the array of source coverages.
		return new GridCoverageFactory().create(name, image, extent, bands, null, properties);
	}

	/**
	 * Makes a coverage named name over Extent in cells of CellSize (see initializeRasterEnvironment)
	 * whose cells hold, as doubles, cellValue of the map x and y of their centres; NoData (NaN) marks none.
	 */
	protected GridCoverage2D createGridCoverage(CharSequence name, DoubleBinaryOperator cellValue) {
		// Uses Extent and CellSize as they stand, so initializeRasterEnvironment must have set
		// both first.
		DiskMemImage image = createDiskMemImage(RasterPixelType.DOUBLE);
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int row = 0; row < image.getHeight(); row++) {
			for (int col = 0; col < image.getWidth(); col++) {
				// Samples cell centres: with min X 0 and CellSize 2, column 0 is sampled at x = 1
				// and column 1 at x = 3. y falls from max Y as row grows.
				double value = cellValue.applyAsDouble(Extent.getMinX() + (col + 0.5) * CellSize,
						Extent.getMaxY() - (row + 0.5) * CellSize);
				image.setSample(col, row, 0, value);
				// NaN cells are kept out of min and max, so the value category spans real values
				// only.
				if (!Double.isNaN(value)) {
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			}
		}
		// Passes the NoData field, NaN unless a subclass set it. If every cell was NaN, min > max
		// here and the category collapses to 0..0.
		return createGridCoverage(name, image, 0, NoData, min, max, Extent);
	}
}
