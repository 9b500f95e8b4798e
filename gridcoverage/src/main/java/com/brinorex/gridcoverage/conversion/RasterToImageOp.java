package com.brinorex.gridcoverage.conversion;

import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gxt.statistics.DataHistogram;
import com.brinorex.gxt.statistics.HistogramGridCoverage;
import com.brinorex.gxt.statistics.classifier.DataClassify;
import com.brinorex.gxt.statistics.classifier.EqualIntervalClassify;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.renderer.lite.gridcoverage2d.RasterSymbolizerHelper;
import org.geotools.styling.ColorMap;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.StyleBuilder;
import org.geotools.util.logging.Logging;

/**
 * Renders a grid coverage to an image, optionally saving it to a file.
 */
public class RasterToImageOp {
	public static enum ImageType {
		jpeg, png, bmp, gif
	}

	protected static final Logger LOGGER = Logging
			.getLogger(RasterToImageOp.class);
	/**
	 * Public and static, so changing it affects every instance; images larger than this on a side
	 * are passed to scaleImage.
	 */
	public static int MAX_SIZE = 1024;
	int imageWidth = 0;
	int imageHeight = 0;

	BufferedImage legendImage = null;
	Color noDataColor = Color.BLACK;

	public void setNoData(double noData) {
		this.noData = noData;
	}

	public Color getNoDataColor() {
		return noDataColor;
	}

	public void setNoDataColor(Color noDataColor) {
		this.noDataColor = noDataColor;
	}

	/**
	 * NaN means unset. exportToImage then reads the value from the coverage, and that value stays
	 * for later calls unless setNoData changes it.
	 */
	double noData = Double.NaN;

	/**
	 * Export input coverage to an image file.
	 * 
	 * @param srcCoverage
	 *            input coverage
	 * @param rs
	 *            rasterSymbolizer
	 * @param imageType
	 *            {@link ImageType}
	 * @param imagePath
	 *            image file path
	 * @return true if success, false if failed.
	 */
	public boolean exportToFile(GridCoverage2D srcCoverage,
			org.geotools.styling.RasterSymbolizer rs, ImageType imageType,
			String imagePath) {
		BufferedImage finalImage = exportToImage(srcCoverage, rs);
		return saveImageToFile(finalImage, imageType, imagePath);
	}

	/**
	 * Symbolizes the coverage, copies it into a BufferedImage, shrinks it if needed and makes
	 * noDataColor pixels transparent. A legend is drawn only when the default symbolizer was
	 * built.
	 */
	public BufferedImage exportToImage(GridCoverage2D srcCoverage, RasterSymbolizer rs) {
		final RenderedImage data = srcCoverage.getRenderedImage();
		imageWidth = data.getWidth();
		imageHeight = data.getHeight();
		// Reset on each call; only getDefaultSymbolizer sets it, so a caller-supplied symbolizer
		// gives no legend.
		legendImage = null;
		if (Double.isNaN(noData))
			noData = RasterHelper.getNoDataValue(srcCoverage);
		RasterSymbolizer rsDem = rs;
		if (rsDem == null)
			rsDem = getDefaultSymbolizer(srcCoverage);
		RasterSymbolizerHelper rsh = new RasterSymbolizerHelper(srcCoverage,
				null);
		
		rsh.visit(rsDem);
		final RenderedImage ri = rsh.getOutput().getRenderedImage();

		// Copies the rendered image's properties so the BufferedImage carries the same metadata.
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		String[] keys = ri.getPropertyNames();
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				properties.put(keys[i], ri.getProperty(keys[i]));
			}
		}
		// The raster comes from the rendered image's own color model so copyData can fill it
		// without conversion.
		final ColorModel cm = ri.getColorModel();
		WritableRaster raster = cm
				.createCompatibleWritableRaster(imageWidth, imageHeight);

		final boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();

		BufferedImage bufImage = new BufferedImage(cm, raster,
				isAlphaPremultiplied, properties);

		ri.copyData(raster);
		raster = null;

		BufferedImage finalImage = null;
		// scaleImage shrinks only when both sides are at least MAX_SIZE, so a 2000x500 image
		// passes through at full size.
		if (imageHeight <= MAX_SIZE && imageWidth <= MAX_SIZE)
			finalImage = setTransparent(bufImage, getNoDataColor());
		else {
			BufferedImage tmpImage = scaleImage(bufImage, MAX_SIZE);
			finalImage = setTransparent(tmpImage, getNoDataColor());
		}
		if (legendImage != null) {
			Graphics2D graphics = (Graphics2D) finalImage.getGraphics();
			graphics.setColor(Color.GRAY);
			int gap = 5;
			// Places the legend 5 px in from the bottom-right corner. drawRect then frames it in
			// gray.
			int posX = finalImage.getWidth() - legendImage.getWidth() - gap;
			int posY = finalImage.getHeight() - legendImage.getHeight() - gap;
			graphics.drawImage(legendImage, posX, posY, legendImage.getWidth(),
					legendImage.getHeight(), null);
			graphics.drawRect(posX, posY, legendImage.getWidth(),
					legendImage.getHeight());
			graphics.dispose();

		}
		return finalImage;
	}

	/**
	 * Scale source image to fit the max size.
	 * 
	 * @param srcImage
	 *            is a BufferedImage
	 * @param maxSize
	 *            expected maximum size
	 * @return scaled image
	 */
	public BufferedImage scaleImage(BufferedImage srcImage, int maxSize) {
		final int srcWidth = srcImage.getWidth();
		final int srcHeight = srcImage.getHeight();

		// Returns the source unchanged if either side is smaller than maxSize.
		if (maxSize > srcWidth || maxSize > srcHeight) {
			return srcImage;
		}

		// The longer side becomes maxSize and the other follows the aspect ratio. For example,
		// 4000x2000 with maxSize 1024 gives ratio 2.0 and a result of 1024x512.
		double ratio = (double) srcWidth / srcHeight;

		int newHeight = srcHeight;
		int newWidth = srcWidth;
		if (ratio == 0) {
			newHeight = maxSize;
			newWidth = maxSize;
		} else if (ratio >= 1) {
			newWidth = maxSize;
			newHeight = (int) (maxSize / ratio);
		} else {
			newWidth = (int) (maxSize * ratio);
			newHeight = maxSize;
		}
		// ARGB keeps an alpha channel for the transparency applied afterwards.
		BufferedImage scaledImage = new BufferedImage(newWidth, newHeight,
				BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2 = scaledImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(srcImage, 0, 0, newWidth, newHeight, null);
		g2.dispose();

		return scaledImage;
	}

	/**
	 * Save image to file.
	 * 
	 * @param srcImage
	 *            input source image
	 * @param imageType
	 *            {@link ImageType}
	 * @param imagePath
	 *            image file path
	 * @return true if success, false if failed.
	 */
	public boolean saveImageToFile(BufferedImage srcImage, ImageType imageType,
			String imagePath) {
		if (srcImage == null)
			return false;
		File imgFile = new File(imagePath);
		if (imageType == ImageType.jpeg || imageType == ImageType.bmp) {
			// these formats hold no alpha: transparent pixels take the noData color
			BufferedImage rgbImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			rgbImage.createGraphics().drawImage(srcImage, 0, 0, getNoDataColor(), null);
			srcImage = rgbImage;
		}
		try {
			// The enum constant names (jpeg, png, bmp, gif) are passed to ImageIO as the format
			// names.
			return ImageIO.write(srcImage, imageType.toString(), imgFile);
		} catch (IOException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Set transparent color for image.
	 * 
	 * @param srcImage
	 *            source image
	 * @param color
	 *            transparent color
	 * @return transparent image
	 */
	public BufferedImage setTransparent(BufferedImage srcImage, final Color color) {
		// Pixels whose RGB equals the given color become fully transparent; all other pixels keep
		// their value. Alpha is ignored in the match.
		ImageFilter filter = new RGBImageFilter() {
			public int markerRGB;
			{
				// Alpha is forced to opaque on both sides of the comparison so a translucent
				// marker color still matches.
				markerRGB = color.getRGB() | 0xFF000000;
			}

			@Override
			public final int filterRGB(int x, int y, int rgb) {
				if ((rgb | 0xFF000000) == markerRGB) {
					// Mark the alpha bits as zero - transparent
					return 0x00FFFFFF & rgb;
				} else {
					// nothing to do
					return rgb;
				}
			}
		};
		BufferedImage bufferedImage = null;
		// The filtered AWT image is redrawn into a new TYPE_INT_ARGB BufferedImage so callers get
		// a BufferedImage back.
		ImageProducer ip = new FilteredImageSource(srcImage.getSource(), filter);
		Image alphaImage = Toolkit.getDefaultToolkit().createImage(ip);

		int width = srcImage.getWidth();
		int height = srcImage.getHeight();

		bufferedImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = bufferedImage.createGraphics();

		g2.drawImage(alphaImage, 0, 0, null);
		g2.dispose();
		return bufferedImage;
	}

	/**
	 * Get default symbolizer for grid coverage.
	 * 
	 * @param srcCoverage
	 *            source coverage
	 * @return {@link RasterSymbolizer}
	 */
	private RasterSymbolizer getDefaultSymbolizer(GridCoverage2D srcCoverage) {
		// Index 0 holds noData with a fully transparent color (moved to where its value sorts),
		// and indexes 1 to 6 take class breaks. The classifier must therefore return at least six
		// values when asked for five classes.
		int classCount = 7;

		final String[] aliasList = new String[classCount];
		final double[] intervals = new double[classCount];

		final int dataType = RasterHelper.getDataType(srcCoverage);
		Color[] colorList = null;
		if (dataType >= DataBuffer.TYPE_FLOAT)
			colorList = new Color[] { new Color(0, 0, 0, 0), Color.BLUE,
					Color.CYAN, Color.GREEN, Color.YELLOW, Color.ORANGE,
					Color.RED };
		else
			colorList = new Color[] { new Color(0, 0, 0, 0), Color.BLUE,
					Color.CYAN, Color.GREEN, Color.YELLOW, Color.ORANGE,
					Color.RED };
		// The legend is one tenth of the image width (at least 1 px) and 15 px high. It shows the
		// six opaque ramp colors, without the transparent no-data entry.
		legendImage = createEvenlyDistributedGradientImage(
				new Dimension(Math.max(1, imageWidth / 10), 15), Color.BLUE, Color.CYAN,
				Color.GREEN, Color.YELLOW, Color.ORANGE, Color.RED);

		// auto classify
		final DataHistogram hist = new HistogramGridCoverage();

		// The histogram is built over band 0, with noData passed so those cells are excluded.
		hist.calculateHistogram(srcCoverage, 0, noData);
		final double[] arrayValues = hist.getArrayValues();
		final int[] arrayFrequencies = hist.getArrayFrequencies();

		final DataClassify pClassify = new EqualIntervalClassify();

		final Double[] classBreaks = pClassify.classify(arrayValues,
				arrayFrequencies, 5);
		intervals[0] = noData;
		aliasList[0] = "NoData";
		for (int k = 1; k < intervals.length; k++) {
			intervals[k] = classBreaks[k - 1];
			aliasList[k] = String.valueOf(intervals[k]);
		}
		RasterHelper.sortNoDataEntry(intervals, aliasList, colorList);

		StyleBuilder sb = new StyleBuilder();
		// TYPE_RAMP interpolates colors between consecutive quantities.
		ColorMap colorMap = sb.createColorMap(aliasList, intervals, colorList,
				ColorMap.TYPE_RAMP);
		return sb.createRasterSymbolizer(colorMap, 1.0);
	}

	// Below are helper methods for rendering linear gradient background image.
	private static BufferedImage createCompatibleTranslucentImage(int width,
			int height) {
		// Uses the default screen device; a headless JVM has none (HeadlessException), so there
		// a plain ARGB image.
		if (GraphicsEnvironment.isHeadless())
			return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		GraphicsConfiguration gc = gd.getDefaultConfiguration();
		return gc.createCompatibleImage(width, height,
				Transparency.TRANSLUCENT);
	}

	private static BufferedImage createEvenlyDistributedGradientImage(
			Dimension size, Color... colors) {
		BufferedImage im = createCompatibleTranslucentImage(size.width,
				size.height);

		Graphics2D g = im.createGraphics();
		// calculate evenly distributed fractions
		float[] fractions = new float[colors.length];
		// With six colors the fractions are 0, 0.167, 0.333, 0.5, 0.667 and 0.833. They are
		// strictly increasing within 0 to 1, as LinearGradientPaint requires.
		float step = 1f / colors.length;
		for (int i = 0; i < colors.length; i++) {
			fractions[i] = i * step;
		}
		LinearGradientPaint gradient = new LinearGradientPaint(0, 0,
				size.width, 1, fractions, colors,
				MultipleGradientPaint.CycleMethod.REPEAT);
		g.setPaint(gradient);
		g.fillRect(0, 0, size.width, size.height);
		g.dispose();
		return im;
	}
}
