/*
 * Stand-in for gt-render's FeatureLayer (gt-render is not served): features and the style the
 * StreamingRenderer stand-in draws them with.
 */
package org.geotools.map;

import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.styling.Style;

public class FeatureLayer extends Layer {
	private final SimpleFeatureSource featureSource;

	public FeatureLayer(SimpleFeatureCollection collection, Style style) {
		super(style);
		this.featureSource = DataUtilities.source(collection);
	}

	public SimpleFeatureSource getFeatureSource() {
		return featureSource;
	}
}
