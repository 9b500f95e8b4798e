package com.brinorex.process.gridcoverage.density;

import com.brinorex.gridcoverage.RasterNeighborhood;
import com.brinorex.gridcoverage.density.RasterKernelDensityOp;
import com.brinorex.gridcoverage.density.RasterPointDensityOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

/**
 * <pre>
 * 그리드 기반 밀도 표현
 * - Simple : 셀마다 neighborhood 내의 feature 개수 - PointDensity
 * - Kernel : feature를 중심으로 해당 커널함수에 따라 분포 계산 - KernelDensity
 * ---------------------------------------------------------
 * Input : SimpleFeatureCollection 입력
 * Attributes
 *  - method - Simple, Kernel(default)
 *  - kernelType - kernel함수
 *  - weightField - population 필드
 *  - cellSize - if 0 then Default(min(width, height)/250)
 *  - neighborhood - Default = Circle + searchRadius(min(width, height)/30)
 *  - extent - bounding box (ReferencedEnvelope)
 *
 * 결과는 grid base이고 GridCoverage2D 형태로 출력
 * </pre>
 */
public class CA_DensityProcess extends AbstractProcess {
	/** this java class info */
	protected static final Logger LOGGER = Logging.getLogger(CA_DensityProcess.class);

	/** 프로세스가 두 번 실행되는 경우 확인 */
	private boolean started = false;

	/**
	 * 생성자
	 *
	 * @param factory the factory which created this Process
	 */
	protected CA_DensityProcess(ProcessFactory factory) {
		super(factory);
	}

	public ProcessFactory getFactory() {
		return factory;
	}

	/**
	 * This convenience method runs the density process returning the resulting GridCoverage2D, or null if the operation
	 * failed. A NullProgressListener is used when no monitor is given.
	 *
	 * @param inputFeatures	Input Features
	 * @param method		Density method
	 * @param kernelType	Kernel function
	 * @param weightField	Field denoting population values for each feature
	 * @param neighborhood	Neighborhood
	 * @param cellSize		Cell size
	 * @param extent		Extent
	 *
	 * @param monitor		Progress listener
	 * @return	result GridCoverage2D
	 */
	public static GridCoverage2D process(SimpleFeatureCollection inputFeatures, String method, String kernelType,
			String weightField, String neighborhood, Double cellSize,
			ReferencedEnvelope extent, ProgressListener monitor) {

		Map<String, Object> map = new HashMap<>();
		map.put(CA_DensityFactory.inputFeatures.key, inputFeatures);
		map.put(CA_DensityFactory.method.key, method);
		map.put(CA_DensityFactory.kernelType.key, kernelType);
		map.put(CA_DensityFactory.weightField.key, weightField);
		map.put(CA_DensityFactory.neighborhood.key, neighborhood);
		map.put(CA_DensityFactory.cellSize.key, cellSize);
		map.put(CA_DensityFactory.extent.key, extent);

		// Uses a new instance on every call, since an instance runs only once. No factory is
		// passed, so getFactory on this instance returns null.
		org.geotools.process.Process process = new CA_DensityProcess(null);
		try {
			Map<String, Object> resultMap = process.execute(map, monitor);
			if (resultMap == null) {
				return null;
			}
			return (GridCoverage2D) resultMap.get(CA_DensityFactory.RESULT.key);
		} catch (ProcessException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {
		if (started) {
			throw new IllegalStateException("Process can only be run once");
		}
		started = true;

		if (monitor == null) {
			monitor = new NullProgressListener();
		}

		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					CA_DensityFactory.inputFeatures, null);
			// inputFeatures is the only required input. The exception is caught below and becomes
			// a null result.
			if (inputFeatures == null) {
				throw new NullPointerException("inputFeatures parameters required");
			}

			String method = (String) ParamUtil.getParam(input, CA_DensityFactory.method, "Kernel");
			String kernelType = (String) ParamUtil.getParam(input, CA_DensityFactory.kernelType, "QUADRATIC");
			String weightField = (String) ParamUtil.getParam(input, CA_DensityFactory.weightField, "NONE");
			String neighborhood = (String) ParamUtil.getParam(input, CA_DensityFactory.neighborhood, null);
			Double cellSize = (Double) ParamUtil.getParam(input, CA_DensityFactory.cellSize, 0.0);
			ReferencedEnvelope extent = (ReferencedEnvelope) ParamUtil.getParam(input, CA_DensityFactory.extent, null);

			monitor.setTask(Text.text("Processing " + getClass().getSimpleName()));
			monitor.progress(25.0f);
			if (monitor.isCanceled()) {
				return null; // user has canceled this operation
			}

			// default값 설정
			ReferencedEnvelope boundingBox = inputFeatures.getBounds();
			// When an extent is given, it replaces the feature bounds. It is used both for the
			// derived defaults and for the output grid.
			if (extent != null) {
				boundingBox = extent;
			}
			// For example, a 5000 x 2500 box gives 2500 / 250 = 10. A negative cellSize is not
			// replaced here, but the checks below only apply a positive one.
			if (cellSize == 0) {
				cellSize = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 250.0;
				LOGGER.warning("default cell size = " + cellSize);
			}

			// RasterNeighborhood
			double searchRadius = 0.;
			RasterNeighborhood rnh = new RasterNeighborhood();
			// The expected format is "Circle+radius" or "Rectangle+width+height", case-insensitive
			// and split on '+'. For example, "circle+100" gives radius 100. Any text without
			// CIRCLE is read as a rectangle. A number that fails to parse makes the whole run
			// return null.
			if (neighborhood != null && neighborhood.trim().length() > 0) {
				neighborhood = neighborhood.toUpperCase();
				String[] arrParams = neighborhood.split("\\+");
				if (neighborhood.contains("CIRCLE")) {
					// "Circle" with no radius sets a 0 radius, and the kernel path then takes the
					// overload without a radius.
					searchRadius = arrParams.length >= 2 ? Double.parseDouble(arrParams[1]) : 0.;
					rnh.setCircle(searchRadius, RasterNeighborhood.NeighborUnits.MAP);
				} else {
					// With fewer than three parts, rnh is left untouched and searchRadius stays 0.
					if (arrParams.length >= 3) {
						double width = Double.parseDouble(arrParams[1]);
						double height = Double.parseDouble(arrParams[2]);
						rnh.setRectangle(width, height, RasterNeighborhood.NeighborUnits.MAP);
						// The kernel path does not use rnh, so the rectangle width is its only
						// input there.
						searchRadius = width;
					}
				}
			} else {
				// For example, a 5000 x 2500 box gives 2500 / 30 ≈ 83.33.
				searchRadius = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 30.0;
				rnh.setCircle(searchRadius, RasterNeighborhood.NeighborUnits.MAP);
				LOGGER.warning("default neighborhood = Circle + Radius(" + searchRadius + ")");
			}

			// subProcess
			GridCoverage2D resultGc = null;
			// A null or blank method also selects point density, even though the factory's default
			// is "Kernel".
			if (method == null || method.trim().length() == 0 || method.toUpperCase().contains("SIMPLE")) {
				// point density
				RasterPointDensityOp process = new RasterPointDensityOp();
				process.getRasterEnvironment().setExtent(boundingBox);
				process.setNeighbor(rnh);
				// When cellSize is not positive, the environment keeps its own cell size.
				if (cellSize > 0) {
					process.getRasterEnvironment().setCellSize(cellSize);
				}

				resultGc = process.execute(inputFeatures, weightField);
			} else { // Kernel
				// kernel density
				RasterKernelDensityOp process = new RasterKernelDensityOp();
				process.getRasterEnvironment().setExtent(boundingBox);
				if (cellSize > 0) {
					process.getRasterEnvironment().setCellSize(cellSize);
				}

				RasterKernelDensityOp.KernelType kernel = RasterKernelDensityOp.KernelType.QUADRATIC;
				try {
					// Enum.valueOf needs the exact, case-sensitive constant name. For an unknown
					// name, setKernelType is skipped and only a warning is logged.
					kernel = Enum.valueOf(RasterKernelDensityOp.KernelType.class, kernelType);
					process.setKernelType(kernel);
				} catch (IllegalArgumentException ae) {
					LOGGER.log(Level.WARNING, ae.getLocalizedMessage(), ae);
				}

				// Only a positive radius is passed on. Otherwise the overload without a radius is
				// used.
				if (searchRadius > 0) {
					resultGc = process.execute(inputFeatures, weightField, searchRadius);
				} else {
					resultGc = process.execute(inputFeatures, weightField);
				}
			}

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);

			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put(CA_DensityFactory.RESULT.key, resultGc);

			monitor.complete();
			return resultMap;
		} catch (Exception eek) {
			monitor.exceptionOccurred(eek);
			return null;
		} finally {
			monitor.dispose();
		}
	}

}
