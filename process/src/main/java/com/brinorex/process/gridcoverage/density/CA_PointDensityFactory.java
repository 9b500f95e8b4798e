/*
 * Describes the CA_PointDensity process: input points, an optional population field, neighborhood,
 * cell size and extent, with one coverage result. It extends SingleProcessFactory directly, so it
 * declares its own result map, version and progress support. create hands each request a new
 * CA_PointDensityProcess.
 */
package com.brinorex.process.gridcoverage.density;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * Point Density Process
 */
public class CA_PointDensityFactory extends SingleProcessFactory {

	/** 프로세스 이름 */
	private static final String PROCESS_NAME = "CA_PointDensity";

	/** 생성자 */
	public CA_PointDensityFactory() {
		// Published under the "kopss" namespace as CA_PointDensity.
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// A new process object on each call.
		return new CA_PointDensityProcess(this);
	}

	/** (Required) 입력 피처들 */
	public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<>("inputFeatures",
			SimpleFeatureCollection.class, Text.text("Input features"),
			Text.text("The input point features for which to calculate the density."));
	/** (Non-required) population 필드가 존재할 경우 해당 Attribute 필드명 */
	public static final Parameter<String> populationField = new Parameter<>("populationField", String.class,
			Text.text("Field denoting population values for each feature."),
			Text.text("Values in the population field may be integer or floating point."), false, 0, 1, null, null);
	/** (Non-required) Neighbor 설정: default = Circle + Radius(divided by 30): Circle + Radius, Rectangle + width + height */
	public static final Parameter<String> neighborhood = new Parameter<>("neighborhood", String.class,
			Text.text("Neighborhood: default = Circle + Radius(divided by 30)"),
			Text.text("neighborhood: Circle + Radius, Rectangle + width + height, default = Circle + Radius(divided by 30)"),
			false, 0, 1, null, null);
	/** (Non-required) 셀의 크기 */
	public static final Parameter<Double> cellSize = new Parameter<>("cellSize", Double.class,
			Text.text("Output cell size"), Text.text("The cell size for the output gridcoverage"), false, 0, 1, 0.0, null);
	/** (Non-required) 결과로 사용될 extent */
	public static final Parameter<ReferencedEnvelope> extent = new Parameter<>("extent", ReferencedEnvelope.class,
			Text.text("Extent of the output dataset"), Text.text("The extent for the output gridcoverage"), false, 0, 1, null,
			null);

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// The map keeps insertion order, so parameters are listed as put below.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<>();
		// Only inputFeatures is required; the rest are optional, at most one each.
		parameterInfo.put(inputFeatures.key, inputFeatures);
		// The population field and neighborhood default to null; the neighborhood is a free string
		// whose forms its description gives.
		parameterInfo.put(populationField.key, populationField);
		parameterInfo.put(neighborhood.key, neighborhood);
		// The cell size defaults to 0.0 and the extent to null.
		parameterInfo.put(cellSize.key, cellSize);
		parameterInfo.put(extent.key, extent);
		return parameterInfo;
	}

	/** Result */
	public static final Parameter<GridCoverage2D> RESULT = new Parameter<>("result", GridCoverage2D.class, Text.text("Result"),
			Text.text("Result"));

	/** result info */
	final static Map<String, Parameter<?>> resultInfo = new TreeMap<>();
	static {
		// Filled once when the class loads and shared by every instance.
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// Callers get an unmodifiable view of the shared map.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	public InternationalString getTitle() {
		// The title is the process name itself.
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"Calculates a magnitude per unit area from point features that fall within a neighborhood around each cell.");
	}

	@Override
	protected String getVersion() {
		// A literal here, not the shared VERSION constant that CA_AbstractFactory returns.
		return "1.0.0";
	}

	@Override
	protected boolean supportsProgress() {
		// The process is advertised as reporting progress.
		return true;
	}
}
