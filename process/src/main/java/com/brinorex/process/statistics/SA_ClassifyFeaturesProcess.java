/*
 * Computes class breaks for one field of a feature collection and returns them, with the field
 * name and method name, as a ClassifyProcessResult. execute reads the inputs with defaults of
 * NaturalBreaks, 5 classes and a deviation interval of 1.0. It resolves the field against the
 * schema, asks DataClassify for the classifier matching the method, and wraps the breaks array as
 * a list. Failures inside the try are reported to the listener and give null.
 */
package com.brinorex.process.statistics;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.enumeration.ClassifyMethod;
import com.brinorex.gxt.statistics.classifier.DataClassify;
import com.brinorex.process.ParamUtil;
import com.brinorex.process.ppio.ClassifyProcessPPIO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

/**
 * Wraps the classifier that methodName selects as a one-shot GeoTools process. Each instance
 * accepts exactly one execute call.
 */
public class SA_ClassifyFeaturesProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(SA_ClassifyFeaturesProcess.class);
	/**
	 * Checked before the try, so a repeated execute throws IllegalStateException directly rather
	 * than being reported to the listener.
	 */
	private boolean started = false;

	public SA_ClassifyFeaturesProcess(ProcessFactory factory) {
		super(factory);
	}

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
					SA_ClassifyFeaturesFactory.inputFeatures, null);
			String fieldName = (String) ParamUtil.getParam(input, SA_ClassifyFeaturesFactory.fieldName, null);
			// An empty field name is refused as well as a missing one. The exception is caught
			// below, so the caller gets null and the listener gets the error.
			if (inputFeatures == null || fieldName == null || fieldName.length() == 0) {
				throw new NullPointerException("inputFeatures and fieldName parameters required");
			}
			ClassifyMethod methodName = (ClassifyMethod) ParamUtil.getParam(input, SA_ClassifyFeaturesFactory.methodName,
					ClassifyMethod.NaturalBreaks);
			Integer numClasses = (Integer) ParamUtil.getParam(input, SA_ClassifyFeaturesFactory.numClasses, 5);
			Double deviationInterval = (Double) ParamUtil.getParam(input, SA_ClassifyFeaturesFactory.deviationInterval,
					1.0);

			monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			monitor.progress(25.0f);

			// Returning here still runs the finally block, so the listener is disposed.
			if (monitor.isCanceled()) {
				return null; // user has canceled this operation
			}

			// The resolved name is used both for classifying and in the result, so the result
			// reports the name actually read.
			fieldName = FeatureTypes.validateProperty(inputFeatures.getSchema(), fieldName);
			// The deviation interval is passed on whichever method is chosen; with the default
			// NaturalBreaks it is still 1.0 unless given.
			DataClassify classifier = DataClassify.getClassifier(methodName, deviationInterval);
			Double[] classBreaks = classifier.classify(inputFeatures, fieldName, numClasses);

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);

			Map<String, Object> resultMap = new HashMap<String, Object>();
			// methodName.name() stores the enum constant's name, for example "NaturalBreaks" for
			// the default. Arrays.asList gives a fixed-size list backed by the classBreaks array.
			resultMap.put(SA_ClassifyFeaturesFactory.RESULT.key, new ClassifyProcessPPIO.ClassifyProcessResult(fieldName,
					methodName.name(), Arrays.asList(classBreaks)));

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
