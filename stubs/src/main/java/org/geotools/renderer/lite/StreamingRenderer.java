/*
 * Stand-in for gt-render's StreamingRenderer (gt-render is not served): paints the layers of a
 * MapContent with Java2D, the map area fitted to the paint area. Features, reprojected to the map
 * area's CRS when theirs differs, are drawn by the rules of their style whose filter they pass (the
 * else-rules when none passes): a polygon symbolizer fills and strokes, a line symbolizer strokes,
 * each by its colours, opacity and width; a point symbolizer draws its mark (a square, else a
 * circle) of its size at each point, or at the centroid of other geometries. A coverage, resampled
 * to the map CRS when its CRS differs, is coloured by its style's RasterSymbolizer through
 * RasterSymbolizerHelper and drawn over its envelope. Nothing else of a style is drawn.
 */
package org.geotools.renderer.lite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.processing.Operations;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.LiteShape;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.FeatureLayer;
import org.geotools.map.GridCoverageLayer;
import org.geotools.map.Layer;
import org.geotools.map.MapContent;
import org.geotools.referencing.CRS;
import org.geotools.renderer.lite.gridcoverage2d.RasterSymbolizerHelper;
import org.geotools.styling.Fill;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.Rule;
import org.geotools.styling.SLD;
import org.geotools.styling.Stroke;
import org.geotools.styling.Symbolizer;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Puntal;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.expression.Expression;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class StreamingRenderer {
	private MapContent mapContent;

	public void setMapContent(MapContent mapContent) {
		this.mapContent = mapContent;
	}

	public void paint(Graphics2D graphics, Rectangle paintArea, ReferencedEnvelope mapArea) {
		double scaleX = paintArea.getWidth() / mapArea.getWidth();
		double scaleY = paintArea.getHeight() / mapArea.getHeight();
		AffineTransform worldToScreen = new AffineTransform(scaleX, 0, 0, -scaleY,
				paintArea.getMinX() - mapArea.getMinX() * scaleX, paintArea.getMinY() + mapArea.getMaxY() * scaleY);
		CoordinateReferenceSystem mapCrs = mapArea.getCoordinateReferenceSystem();
		try {
			for (Layer layer : mapContent.layers()) {
				if (layer instanceof GridCoverageLayer) {
					paintCoverage(graphics, ((GridCoverageLayer) layer).getCoverage(), layer, mapCrs, worldToScreen);
				} else {
					paintFeatures(graphics, (FeatureLayer) layer, mapCrs, worldToScreen);
				}
			}
		} catch (Exception e) {
			// Any failure stops the whole paint and is rethrown. GeoTools' renderer instead
			// reports errors to its listeners and goes on with the other layers.
			throw new IllegalStateException("Map painting failed: " + e.getMessage(), e);
		}
	}

	private void paintCoverage(Graphics2D graphics, GridCoverage2D coverage, Layer layer,
			CoordinateReferenceSystem mapCrs, AffineTransform worldToScreen) {
		if (mapCrs != null && !CRS.equalsIgnoreMetadata(mapCrs, coverage.getCoordinateReferenceSystem())) {
			coverage = (GridCoverage2D) Operations.DEFAULT.resample(coverage, mapCrs);
		}
		RasterSymbolizer rs = layer.getStyle() == null ? null : SLD.rasterSymbolizer(layer.getStyle());
		RasterSymbolizerHelper helper = new RasterSymbolizerHelper(coverage, null);
		helper.visit(rs != null ? rs : CommonFactoryFinder.getStyleFactory().getDefaultRasterSymbolizer());
		RenderedImage image = helper.getOutput().getRenderedImage();
		Envelope2D envelope = coverage.getEnvelope2D();
		AffineTransform imageToScreen = new AffineTransform(worldToScreen);
		imageToScreen.translate(envelope.getMinX(), envelope.getMaxY());
		imageToScreen.scale(envelope.getWidth() / image.getWidth(), -envelope.getHeight() / image.getHeight());
		graphics.drawRenderedImage(image, imageToScreen);
	}

	private void paintFeatures(Graphics2D graphics, FeatureLayer layer, CoordinateReferenceSystem mapCrs,
			AffineTransform worldToScreen) throws Exception {
		CoordinateReferenceSystem crs = layer.getFeatureSource().getSchema().getCoordinateReferenceSystem();
		MathTransform transform = crs == null || mapCrs == null || CRS.equalsIgnoreMetadata(crs, mapCrs) ? null
				: CRS.findMathTransform(crs, mapCrs, true);
		// Every feature of the source is read and drawn; GeoTools asks the source only for the
		// features in the map area.
		try (SimpleFeatureIterator features = layer.getFeatureSource().getFeatures().features()) {
			while (features.hasNext()) {
				SimpleFeature feature = features.next();
				Geometry geometry = (Geometry) feature.getDefaultGeometry();
				if (geometry == null) {
					continue;
				}
				if (transform != null) {
					geometry = JTS.transform(geometry, transform);
				}
				for (FeatureTypeStyle fts : layer.getStyle().featureTypeStyles()) {
					boolean ruleApplied = false;
					for (int pass = 0; pass < 2 && !ruleApplied; pass++) {
						// Rules are chosen by filter alone; GeoTools also skips rules whose scale
						// range excludes the current scale.
						for (Rule rule : fts.rules()) {
							// first pass: the rules with a filter the feature passes; second: the else-rules
							if (rule.isElseFilter() == (pass == 1)
									&& (rule.getFilter() == null || rule.getFilter().evaluate(feature))) {
								ruleApplied = true;
								for (Symbolizer symbolizer : rule.symbolizers()) {
									draw(graphics, symbolizer, geometry, feature, worldToScreen);
								}
							}
						}
					}
				}
			}
		}
	}

	private void draw(Graphics2D graphics, Symbolizer symbolizer, Geometry geometry, SimpleFeature feature,
			AffineTransform worldToScreen) {
		if (symbolizer instanceof PolygonSymbolizer) {
			Shape shape = new LiteShape(geometry, worldToScreen, false);
			fill(graphics, shape, ((PolygonSymbolizer) symbolizer).getFill(), feature);
			stroke(graphics, shape, ((PolygonSymbolizer) symbolizer).getStroke(), feature);
		} else if (symbolizer instanceof LineSymbolizer) {
			stroke(graphics, new LiteShape(geometry, worldToScreen, false),
					((LineSymbolizer) symbolizer).getStroke(), feature);
		} else if (symbolizer instanceof PointSymbolizer) {
			PointSymbolizer ps = (PointSymbolizer) symbolizer;
			Mark mark = SLD.mark(ps);
			double size = ps.getGraphic().getSize() == null ? 6 : ps.getGraphic().getSize().evaluate(feature, Double.class);
			Geometry points = geometry instanceof Puntal ? geometry : geometry.getCentroid();
			for (int i = 0; i < points.getNumGeometries(); i++) {
				Point2D p = worldToScreen.transform(new Point2D.Double(points.getGeometryN(i).getCoordinate().x,
						points.getGeometryN(i).getCoordinate().y), null);
				Shape shape = "square".equalsIgnoreCase(SLD.wellKnownName(mark))
						? new Rectangle2D.Double(p.getX() - size / 2, p.getY() - size / 2, size, size)
						: new Ellipse2D.Double(p.getX() - size / 2, p.getY() - size / 2, size, size);
				fill(graphics, shape, mark == null ? null : mark.getFill(), feature);
				stroke(graphics, shape, mark == null ? null : mark.getStroke(), feature);
			}
		}
	}

	private static void fill(Graphics2D graphics, Shape shape, Fill fill, SimpleFeature feature) {
		if (fill != null) {
			graphics.setColor(color(fill.getColor(), fill.getOpacity(), Color.GRAY, feature));
			graphics.fill(shape);
		}
	}

	private static void stroke(Graphics2D graphics, Shape shape, Stroke stroke, SimpleFeature feature) {
		if (stroke != null) {
			graphics.setColor(color(stroke.getColor(), stroke.getOpacity(), Color.BLACK, feature));
			graphics.setStroke(new BasicStroke((float) value(stroke.getWidth(), 1, feature)));
			graphics.draw(shape);
		}
	}

	private static Color color(Expression color, Expression opacity, Color defaultColor, SimpleFeature feature) {
		Color c = color == null ? defaultColor : color.evaluate(feature, Color.class);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(c.getAlpha() * value(opacity, 1, feature)));
	}

	private static double value(Expression expression, double defaultValue, SimpleFeature feature) {
		Double value = expression == null ? null : expression.evaluate(feature, Double.class);
		return value == null ? defaultValue : value;
	}
}
