/*
 * Registers the grid coverage resampling step with the GeoTools process framework, building
 * CA_ResampleProcess instances and declaring their inputs: the inherited input coverage, a
 * required cell size and an optional resampling type that falls back to NEAREST.
 */
package com.brinorex.process.gridcoverage.conversion;

import com.brinorex.gxt.enumeration.ResampleType;
import com.brinorex.process.gridcoverage.CA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * 그리드 형식의 커버리지의 Resampling Process
 */
public class CA_ResampleFactory extends CA_AbstractFactory {

	/** 프로세스 이름 */
	private static final String PROCESS_NAME = "CA_Resample";

	/** 생성자 */
	public CA_ResampleFactory() {
		// The qualified name kopss:CA_Resample is the key under which the framework finds this
		// process.
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// A new process is built on every call because CA_ResampleProcess throws
		// IllegalStateException when execute runs a second time.
		return new CA_ResampleProcess(this);
	}

	/** (Required) 셀의 크기 */
	public static final Parameter<Double> cellSize = new Parameter<>("cellSize", Double.class,
			Text.text("The cell size for the output gridcoverage"),
			Text.text("The cell size for the output gridcoverage"));
	/** (Non-required) 샘플링 방법: NEAREST(default), BILINEAR, BICUBIC */
	public static final Parameter<ResampleType> resamplingType = new Parameter<>("resamplingType", ResampleType.class, Text
			.text("The resampling algorithm to be used. The default is NEAREST."),
			Text.text("resamplingType: NEAREST(default), BILINEAR, BICUBIC"), false, 0, 1, ResampleType.NEAREST, null);

	@Override
	protected void addParameters(Map<String, Parameter<?>> parameters) {
		// inputCoverage is inherited, so its key and type come from the parent factory unchanged.
		parameters.put(inputCoverage.key, inputCoverage);
		parameters.put(cellSize.key, cellSize);
		parameters.put(resamplingType.key, resamplingType);
	}

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"Alters the gridcoverage by changing the cell size and resampling method.");
	}
}
