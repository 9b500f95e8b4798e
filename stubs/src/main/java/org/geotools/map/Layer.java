/*
 * Stand-in for gt-render's Layer (gt-render is not served): here the base of the two layers drawn by
 * the StreamingRenderer stand-in, holding the style they are drawn with.
 */
package org.geotools.map;

import org.geotools.styling.Style;

/**
 * Layer holds the style in this stub; in GeoTools the style sits in StyleLayer, between Layer and
 * the feature and coverage layers.
 */
public abstract class Layer {
	private final Style style;

	protected Layer(Style style) {
		this.style = style;
	}

	public Style getStyle() {
		return style;
	}
}
