/*
 * Describes the Delaunay triangulation process. It names the process under "kopss", adds an
 * optional clip polygon and a proximal tolerance to the parameter map, and creates
 * VA_DelaunayTriangulationProcess.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.process.vector.VA_AbstractFactory;
import org.locationtech.jts.geom.Geometry;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_DelaunayTriangulationFactory extends VA_AbstractFactory {

	private static final String PROCESS_NAME = "VA_DelaunayTriangulation";

	public VA_DelaunayTriangulationFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	/**
	 * Optional with no default. When no value is given, VA_DelaunayTriangulationProcess passes
	 * null to setClipArea.
	 */
	public static final Parameter<Geometry> clipArea = new Parameter<Geometry>("clipArea", Geometry.class,
			Text.text("Clip area polygon"), Text.text("clip area polygon"), false, 0, 1, null, null);

	/**
	 * Defaults to 0.0, which VA_DelaunayTriangulationProcess also uses as its own fallback when
	 * reading the value, so the two must change together.
	 */
	public static final Parameter<Double> proximalTolerance = new Parameter<Double>("proximalTolerance", Double.class,
			Text.text("Proximal tolerance"), Text.text("proximalTolerance"), false, 0, 1, 0., null);

	@Override
	protected void addParameters(final Map<String, Parameter<?>> parameters) {

		parameters.put(clipArea.key, clipArea);
		parameters.put(proximalTolerance.key, proximalTolerance);
	}

	protected org.geotools.process.Process create() {
		return new VA_DelaunayTriangulationProcess(this);
	}

	/**
	 * The title is the bare process name.
	 */
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	protected InternationalString getDescription() {
		return Text.text("Creates delaunay triangulation polygons from point input features.");
	}

}
