/*
 * Describes the define-projection process. It names the process under "kopss", declares forcedCRS
 * as its one extra option, and creates VA_DefineProjectionProcess.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.process.vector.VA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.InternationalString;

public class VA_DefineProjectionFactory extends VA_AbstractFactory {

	private static final String PROCESS_NAME = "VA_DefineProjection";

	public VA_DefineProjectionFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	/**
	 * Declared optional with no default, yet VA_DefineProjectionProcess.execute treats a missing
	 * value as an error and returns null. The description's example is an EPSG code, but the value
	 * type is a CoordinateReferenceSystem object.
	 */
	public static final Parameter<CoordinateReferenceSystem> forcedCRS = new Parameter<CoordinateReferenceSystem>(
			"forcedCRS", CoordinateReferenceSystem.class, Text.text("Forced CRS"),
			Text.text("Forces a certain CRS on features. ex)EPSG:4326"), false, 0, 1, null, null);

	@Override
	protected void addParameters(final Map<String, Parameter<?>> parameters) {
		parameters.put(forcedCRS.key, forcedCRS);
	}

	protected org.geotools.process.Process create() {
		return new VA_DefineProjectionProcess(this);
	}

	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	protected InternationalString getDescription() {
		return Text.text("Overwrites the coordinate system information stored with a input features.");
	}

}
