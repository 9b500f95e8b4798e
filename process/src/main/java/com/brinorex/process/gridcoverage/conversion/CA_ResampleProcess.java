package com.brinorex.process.gridcoverage.conversion;

import com.brinorex.gridcoverage.tool.RasterResampleOp;
import com.brinorex.gxt.enumeration.ResampleType;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

/**
 * 그리드 형식의 커버리지의 Resampling Process 작업
 * <ol>
 * <li>Input : 입력 GridCoverage2D, cellSize(필수), resamplingType(nearest 기본)
 * <li>Output : GridCoverage2D
 * </ol>
 */
public class CA_ResampleProcess extends AbstractProcess
{
	/** this java class info */
	protected static final Logger LOGGER = Logging.getLogger(CA_ResampleProcess.class);

	/** 프로세스가 두 번 실행되는 경우 확인 */
	private boolean started = false;

	/**
	 * 생성자
	 *
	 * @param factory the factory which created this Process
	 */
	protected CA_ResampleProcess(ProcessFactory factory)
	{
		super(factory);
	}

	public ProcessFactory getFactory()
	{
		return factory;
	}

	/**
	 * This convenience method runs the resample process returning the resulting GridCoverage2D, or null if the operation failed.
	 * A NullProgressListener is used when no monitor is given.
	 *
	 * @param inputCoverage	Input GridCoverage2D
	 * @param cellSize		Cell size
	 * @param resamplingType 샘플링 방법
	 * @param monitor		Progress listener
	 * @return	result GridCoverage2D
	 */
	public static GridCoverage2D process(GridCoverage2D inputCoverage, Double cellSize, ResampleType resamplingType, ProgressListener monitor)
	{
		Map<String, Object> map = new HashMap<>();
		map.put(CA_ResampleFactory.inputCoverage.key, inputCoverage);
		map.put(CA_ResampleFactory.cellSize.key, cellSize);
		map.put(CA_ResampleFactory.resamplingType.key, resamplingType);

		// Uses a new instance on every call, since an instance runs only once. No factory is
		// passed, so getFactory on this instance returns null.
		org.geotools.process.Process process = new CA_ResampleProcess(null);
		try
		{
			// A null map means the run failed or was cancelled. execute reports its own errors to
			// the monitor instead of throwing them.
			Map<String, Object> resultMap = process.execute(map, monitor);
			if (resultMap == null)
			{
				return null;
			}
			return (GridCoverage2D) resultMap.get(CA_ResampleFactory.RESULT.key);
		} catch (ProcessException e)
		{
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return null;
		}
	}


	@Override
	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException
	{
		// The flag is set before any argument is read, so even a failed first run blocks a second
		// one on the same instance.
		if (started)
		{
			throw new IllegalStateException("Process can only be run once");
		}
		started = true;

		// A listener is always present after this, so the progress calls below need no null
		// checks.
		if (monitor == null)
		{
			monitor = new NullProgressListener();
		}

		try
		{
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			GridCoverage2D inputCoverage = (GridCoverage2D) ParamUtil.getParam(input, CA_ResampleFactory.inputCoverage, null);
			Double cellSize = (Double) ParamUtil.getParam(input, CA_ResampleFactory.cellSize, null);
			ResampleType resamplingType = (ResampleType) ParamUtil.getParam(input, CA_ResampleFactory.resamplingType, ResampleType.NEAREST);

			// The exception thrown here is caught below. Missing inputs therefore reach the
			// monitor as exceptionOccurred and a null return, not a thrown exception.
			if (inputCoverage == null || cellSize == null)
			{
				throw new NullPointerException("inputCoverage, cellSize parameters required");
			}

			monitor.setTask(Text.text("Processing " + getClass().getSimpleName()));
			monitor.progress(25.0f);
			// Cancellation is checked only here, before resampling. The null return still runs the
			// finally block, so the monitor is disposed.
			if (monitor.isCanceled())
			{
				return null; // user has canceled this operation
			}

			GridCoverage2D resultGc = null;

			RasterResampleOp process = new RasterResampleOp();
			resultGc = process.execute(inputCoverage, cellSize, resamplingType);

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);

			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put(CA_ResampleFactory.RESULT.key, resultGc);

			monitor.complete();
			return resultMap;
		} catch (Exception eek)
		{
			monitor.exceptionOccurred(eek);
			return null;
		} finally
		{
			monitor.dispose();
		}
	}

}
