/*
 * Stand-in for gt-render's GridCoverageLayer (gt-render is not served): a coverage and the style
 * the StreamingRenderer stand-in draws it with.
 */
package org.geotools.map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.styling.Style;

public class GridCoverageLayer extends Layer {
	private final GridCoverage2D coverage;

	public GridCoverageLayer(GridCoverage2D coverage, Style style) {
		super(style);
		this.coverage = coverage;
	}

	public GridCoverage2D getCoverage() {
		return coverage;
	}
}
