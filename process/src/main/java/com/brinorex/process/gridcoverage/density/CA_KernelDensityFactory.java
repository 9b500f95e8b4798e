/*
 * Declares the CA_KernelDensity process to the GeoTools process framework and creates a new
 * CA_KernelDensityProcess for each request. Its inputs are point or line features (the only
 * required input), an enum kernel function defaulting to QUADRATIC, an optional population field
 * and optional extent (both null by default), and a search radius and cell size that both default
 * to 0.0. One GridCoverage2D is declared as the result, under the key "result".
 */
package com.brinorex.process.gridcoverage.density;

import com.brinorex.gridcoverage.density.RasterKernelDensityOp;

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
 * Kernel Density Process
 */
public class CA_KernelDensityFactory extends SingleProcessFactory {

	/** 프로세스 이름 */
	private static final String PROCESS_NAME = "CA_KernelDensity";

	/** 생성자 */
	public CA_KernelDensityFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// A new process instance is built on every call and bound to this factory.
		return new CA_KernelDensityProcess(this);
	}

	/** (Required) 입력 피처들 */
	public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<>("inputFeatures",
			SimpleFeatureCollection.class, Text.text("Input features"),
			Text.text("The input features (point or line) for which to calculate the density."));
	/** (Non-required) Kernel function: BINARY, COSINE, DISTANCE, EPANECHNIKOV, GAUSSIAN, INVERSE_DISTANCE, QUADRATIC(default), QUARTIC, TRIANGULAR, TRIWEIGHT */
	public static final Parameter<RasterKernelDensityOp.KernelType> kernelType = new Parameter<RasterKernelDensityOp.KernelType>("kernelType",
			RasterKernelDensityOp.KernelType.class, Text.text("Kernel function"), Text
					.text("BINARY, COSINE, DISTANCE, EPANECHNIKOV, GAUSSIAN, INVERSE_DISTANCE, QUADRATIC(default), QUARTIC, TRIANGULAR, TRIWEIGHT"),
			false, 0, 1, RasterKernelDensityOp.KernelType.QUADRATIC, null);
	/** (Non-required) population 필드가 존재할 경우 해당 Attribute 필드명 */
	public static final Parameter<String> populationField = new Parameter<>("populationField", String.class,
			Text.text("Field denoting population values for each feature."),
			Text.text("Values in the population field may be integer or floating point."), false, 0, 1, null, null);
	/** (Non-required) Search Radius */
	public static final Parameter<Double> searchRadius = new Parameter<>("searchRadius", Double.class,
			Text.text("The search radius within which to calculate density."),
			Text.text(
					"The default is the shortest of the width or height of the output extent in the output spatial reference, divided by 30."),
			false, 0, 1, 0., null);
	/** (Non-required) 셀의 크기 */
	public static final Parameter<Double> cellSize = new Parameter<>("cellSize", Double.class,
			Text.text("Output cell size"), Text.text("The cell size for the output gridcoverage"), false, 0, 1, 0., null);
	/** (Non-required) 결과로 사용될 extent */
	public static final Parameter<ReferencedEnvelope> extent = new Parameter<>("extent", ReferencedEnvelope.class,
			Text.text("Extent of the output dataset"), Text.text("The extent for the output gridcoverage"), false, 0, 1, null,
			null);

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// LinkedHashMap preserves insertion order, so clients see the parameters in this order.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<>();
		parameterInfo.put(inputFeatures.key, inputFeatures);
		// Unlike the string parameter in CA_DensityFactory, this one is typed as
		// RasterKernelDensityOp.KernelType, so callers pass an enum constant rather than a name to
		// be parsed.
		parameterInfo.put(kernelType.key, kernelType);
		// The default is null, which means no population field is named. The description says the
		// field's values may be integer or floating point.
		parameterInfo.put(populationField.key, populationField);
		// The stored default is 0.0. The description gives the intended default as the shorter
		// side of the output extent divided by 30, so a 3000 by 1500 extent would give 50.
		parameterInfo.put(searchRadius.key, searchRadius);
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
		// The static block runs once at class load. It comes after RESULT's initializer, so RESULT
		// is already set when it is put into the map.
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// A read-only view stops callers from changing the shared static map. The parameters
		// argument is not consulted.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"Calculates a magnitude per unit area from point or line features using a kernel function to fit a smoothly tapered surface to each point or line.");
	}

	@Override
	protected String getVersion() {
		return "1.0.0";
	}

	@Override
	protected boolean supportsProgress() {
		// Returning true tells the framework that a progress listener passed to this process is
		// used.
		return true;
	}
}
