/*
 * Stand-in for gt-render's RasterSymbolizerHelper (gt-render is not served). visit colours each
 * cell of the first band by the symbolizer's ColorMap (ramp, intervals or values; the alpha of each
 * entry's colour times its opacity, times the symbolizer's opacity) into an RGBA image; NaN and
 * no-data cells stay transparent. Without a ColorMap the selected RGB channels (else the first
 * band) are stretched from their minimum to their maximum into RGB (else grey). getOutput gives a
 * GridCoverage2D over that image on the source envelope.
 */
package org.geotools.renderer.lite.gridcoverage2d;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.styling.ColorMap;
import org.geotools.styling.ColorMapEntry;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.SelectedChannelType;
import org.geotools.util.factory.Hints;
import org.opengis.filter.expression.Expression;

public class RasterSymbolizerHelper {
	private final GridCoverage2D sourceCoverage;

	private GridCoverage2D output;

	private int type;

	private double[] quantities;

	private int[] colors;

	private double[] noData;

	/**
	 * The hints are ignored in this stub, unlike gt-render, which hands them on to the coverage
	 * operations it builds.
	 */
	public RasterSymbolizerHelper(GridCoverage2D sourceCoverage, Hints hints) {
		this.sourceCoverage = sourceCoverage;
	}

	/**
	 * This stub does not apply the symbolizer's contrast enhancement or shaded relief, unlike
	 * gt-render, which applies both.
	 */
	public void visit(RasterSymbolizer rs) {
		Raster data = sourceCoverage.getRenderedImage().getData();
		noData = sourceCoverage.getSampleDimension(0).getNoDataValues();
		int width = data.getWidth(), height = data.getHeight();
		ColorMapEntry[] entries = rs.getColorMap() == null ? new ColorMapEntry[0]
				: rs.getColorMap().getColorMapEntries();
		type = rs.getColorMap() == null ? ColorMap.TYPE_RAMP : rs.getColorMap().getType();
		quantities = new double[entries.length];
		colors = new int[entries.length];
		for (int i = 0; i < entries.length; i++) {
			quantities[i] = entries[i].getQuantity().evaluate(null, Double.class);
			Color color = entries[i].getColor().evaluate(null, Color.class);
			colors[i] = (color.getRGB() & 0xFFFFFF)
					| (int) Math.round(color.getAlpha() * value(entries[i].getOpacity())) << 24;
		}
		// the channels drawn without a ColorMap: the RGB selection, else the first band as grey
		int[] bands = { 0, 0, 0 };
		SelectedChannelType[] rgb = rs.getChannelSelection() == null ? null
				: rs.getChannelSelection().getRGBChannels();
		for (int b = 0; rgb != null && b < 3; b++) {
			bands[b] = rgb[b].getChannelName().evaluate(null, Integer.class) - 1;
		}
		double[] min = new double[3], max = new double[3];
		Arrays.fill(min, Double.POSITIVE_INFINITY);
		Arrays.fill(max, Double.NEGATIVE_INFINITY);
		for (int b = 0; entries.length == 0 && b < 3; b++) {
			for (double v : data.getSamples(data.getMinX(), data.getMinY(), width, height, bands[b],
					(double[]) null)) {
				if (!noData(v)) {
					min[b] = Math.min(min[b], v);
					max[b] = Math.max(max[b], v);
				}
			}
		}
		double opacity = value(rs.getOpacity());
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double v = data.getSampleDouble(data.getMinX() + x, data.getMinY() + y, 0);
				int argb = 0;
				if (noData(v)) {
					// stays transparent
				} else if (entries.length > 0) {
					argb = colorOf(v);
				} else {
					argb = 0xFF000000;
					for (int b = 0; b < 3; b++) {
						double s = data.getSampleDouble(data.getMinX() + x, data.getMinY() + y, bands[b]);
						argb |= (int) Math.round(255 * (max[b] > min[b] ? (s - min[b]) / (max[b] - min[b]) : 1)) << 8 * (2 - b);
					}
				}
				image.setRGB(x, y, (argb & 0xFFFFFF) | (int) Math.round((argb >>> 24) * opacity) << 24);
			}
		}
		output = new GridCoverageFactory().create(sourceCoverage.getName(), image, sourceCoverage.getEnvelope());
	}

	public GridCoverage2D getOutput() {
		return output;
	}

	private boolean noData(double v) {
		for (int i = 0; noData != null && i < noData.length; i++) {
			if (v == noData[i]) {
				return true;
			}
		}
		return Double.isNaN(v);
	}

	/**
	 * Ramp: the colours of the two entries around the value, mixed by its place between them; the first
	 * colour below the first entry, the last above the last. Intervals: the colour of the first entry
	 * above the value, none above the last. Values: the colour of the entry equal to the value, else none.
	 */
	private int colorOf(double v) {
		int i = 0;
		while (i < quantities.length && !(type == ColorMap.TYPE_INTERVALS ? v < quantities[i]
				: type == ColorMap.TYPE_VALUES ? v == quantities[i] : v <= quantities[i])) {
			i++;
		}
		if (i == quantities.length) {
			return type == ColorMap.TYPE_RAMP ? colors[i - 1] : 0;
		}
		if (type != ColorMap.TYPE_RAMP || i == 0 || v == quantities[i]) {
			return colors[i];
		}
		double t = (v - quantities[i - 1]) / (quantities[i] - quantities[i - 1]);
		int argb = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int from = colors[i - 1] >>> shift & 0xFF, to = colors[i] >>> shift & 0xFF;
			argb |= (int) Math.round(from + t * (to - from)) << shift;
		}
		return argb;
	}

	private static double value(Expression expression) {
		return expression == null ? 1.0 : expression.evaluate(null, Double.class);
	}
}
