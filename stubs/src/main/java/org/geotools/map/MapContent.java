/*
 * Stand-in for gt-render's MapContent (gt-render is not served): the layers of one map, in drawing
 * order, for the StreamingRenderer stand-in.
 */
package org.geotools.map;

import java.util.ArrayList;
import java.util.List;

public class MapContent {
	private final List<Layer> layers = new ArrayList<Layer>();

	public boolean addLayer(Layer layer) {
		// A layer added twice is kept twice here; GeoTools skips a layer already present and
		// returns false.
		return layers.add(layer);
	}

	public List<Layer> layers() {
		return layers;
	}
}
