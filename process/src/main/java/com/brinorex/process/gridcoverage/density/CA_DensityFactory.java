/*
 * Describes the CA_Density process to the GeoTools process framework: seven input parameters, one
 * GridCoverage2D result, plus title, description, version and progress support. create() binds a
 * new CA_DensityProcess to this factory, and that process reads its inputs by the keys declared
 * here. Only inputFeatures is required. The others default to method "Kernel", kernelType
 * "QUADRATIC", weightField "NONE" and cellSize 0.0; neighborhood and extent default to null.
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
 * 그리드 기반 밀도 표현
 */
public class CA_DensityFactory extends SingleProcessFactory {

	/** 프로세스 이름 */
	private static final String PROCESS_NAME = "CA_Density";

	/** 생성자 */
	public CA_DensityFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// A new instance is built per call because CA_DensityProcess refuses a second execute with
		// IllegalStateException.
		return new CA_DensityProcess(this);
	}

	/** (Required) 입력 피처들 */
	public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<>("inputFeatures",
			SimpleFeatureCollection.class, Text.text("Input features"),
			Text.text("The input features for which to calculate the density."));
	/** (Non-required) 밀도 계산 방법론: Simple, Kernel (default, neighborhood는 circle만 적용) */
	public static final Parameter<String> method = new Parameter<String>("method", String.class,
			Text.text("Density method"), Text.text("method: Simple, Kernel(default, neighborhood는 circle만 적용)"), false, 0,
			1, "Kernel", null);
	/** (Non-required) Kernel function: BINARY, COSINE, DISTANCE, EPANECHNIKOV, GAUSSIAN, INVERSE_DISTANCE, QUADRATIC(default), QUARTIC, TRIANGULAR, TRIWEIGHT */
	public static final Parameter<String> kernelType = new Parameter<String>("kernelType", String.class,
			Text.text("Kernel function"), Text
					.text("BINARY, COSINE, DISTANCE, EPANECHNIKOV, GAUSSIAN, INVERSE_DISTANCE, QUADRATIC(default), QUARTIC, TRIANGULAR, TRIWEIGHT"),
			false, 0, 1, "QUADRATIC", null);
	/** (Non-required) population 필드가 존재할 경우 해당 Attribute 필드명 */
	public static final Parameter<String> weightField = new Parameter<>("weightField", String.class,
			Text.text("Field denoting population values for each feature."), Text.text("weightField: NONE(default)"), false, 0,
			1, "NONE", null);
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
		// LinkedHashMap keeps insertion order, so parameters are listed in the order they are put
		// here.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<>();
		parameterInfo.put(inputFeatures.key, inputFeatures);
		// The process chooses point density for a null or blank method, or for one containing
		// SIMPLE in any case; every other value selects kernel density.
		parameterInfo.put(method.key, method);
		// The string is matched with Enum.valueOf, so it must equal a KernelType constant exactly,
		// including case; otherwise a warning is logged and setKernelType is skipped.
		parameterInfo.put(kernelType.key, kernelType);
		parameterInfo.put(weightField.key, weightField);
		// The value is split on "+", as in "Circle+500" or "Rectangle+200+100". A null or blank
		// value gives a circle of radius min(width, height)/30, so a 3000 by 1500 extent gives a
		// radius of 50.
		parameterInfo.put(neighborhood.key, neighborhood);
		// A cellSize of 0 becomes min(width, height)/250 of the extent, so a 5000 by 2500 extent
		// gives 10.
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
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// The shared static map is wrapped read-only. The parameters argument is ignored, so every
		// request reports the same single result.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"Calculates the density of input features within a neighborhood around each output raster cell.");
	}

	@Override
	protected String getVersion() {
		return "1.0.0";
	}

	@Override
	protected boolean supportsProgress() {
		// The process reports progress at 10, 25 and 90 percent to its listener.
		return true;
	}
}
